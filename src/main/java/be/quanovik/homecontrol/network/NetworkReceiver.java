/*
 * For any broadcast with an action, makes sure the network manager exists. The GARBAGE_COLLECTION
 * action then requests garbage collection; every other action rebuilds a ConnectionInfo and hands
 * it to the manager.
 */
package be.quanovik.homecontrol.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.quanovik.homecontrol.utils.Log;

public class NetworkReceiver extends BroadcastReceiver {

	public static final String RSSI_CHANGED_ACTION = "android.net.wifi.RSSI_CHANGED";
	public static final String SCAN_RESULTS_AVAILABLE_ACTION = "android.net.wifi.SCAN_RESULTS";
	public static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Initialises the manager here if needed, because getInstance() is dereferenced below.
		if (NikoNetworkManager.getInstance() == null)
			NikoNetworkManager.init(context);
		if (intent.getAction() != null){
			if (intent.getAction().equals("GARBAGE_COLLECTION")) {
				Log.d("GARBAGE_COLLECTION", "GARBAGE_COLLECTION");
				System.gc();
			} else {
				ConnectionInfo connectionInfo = ConnectionInfoHelper.create(context);
				NikoNetworkManager.getInstance().setConnectionInfo(connectionInfo);
			}
		}
	}
}
