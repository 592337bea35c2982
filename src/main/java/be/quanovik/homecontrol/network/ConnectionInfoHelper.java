/*
 * Builds a ConnectionInfo from the system's active network. Mobile networks take the SIM
 * operator's name, Wi-Fi quality comes from signal strength through calculateSignalLevel, and
 * other connected types get full quality.
 */
package be.quanovik.homecontrol.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import be.quanovik.homecontrol.R;

public class ConnectionInfoHelper {
	private static final int MAX_RSSI = -60;
	private static final int MIN_RSSI = -90;
	public static ConnectionInfo create(Context context){
		ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		NetworkInfo networkInfo = connMan.getActiveNetworkInfo();
		// A missing or disconnected network falls through to a NONE snapshot with the localized
		// no-network name and quality 0.
		if (networkInfo != null && networkInfo.isConnected()) {
			String name = networkInfo.getExtraInfo();
			int quality = ConnectionInfo.MAX_QUALITY;
			if (networkInfo.getType() ==  ConnectivityManager.TYPE_MOBILE){ //mobile
				name = telMan.getSimOperatorName();
			}
			if (networkInfo.getType() ==  ConnectivityManager.TYPE_WIFI){ //wifi
				int dBm = wifiManager.getConnectionInfo().getRssi();
				quality = dBmToQuality(dBm);
			}
			return new ConnectionInfo(networkInfo.getType(), name == null ? "": name, quality);
		}
		return new ConnectionInfo(ConnectionInfo.NONE, context.getResources().getString(R.string.no_network),0);
	}
	public static int dBmToQuality(int dBm){
		return calculateSignalLevel(dBm, ConnectionInfo.WIFI_SIGNAL_LEVELS);
	}
	/**
	 * Clamps at MIN_RSSI and MAX_RSSI, and interpolates linearly with truncation between them.
	 * Example with 6 levels: -75 dBm gives 15 * 5 / 30 = 2.5, which truncates to 2; -95 gives 0;
	 * -55 gives 5.
	 */
	public static int calculateSignalLevel(int rssi, int numLevels) {
		if (rssi <= MIN_RSSI) {
			return 0;
		} else if (rssi >= MAX_RSSI) {
			return numLevels -1;
		} else {
			float inputRange = (MAX_RSSI - MIN_RSSI);
			float outputRange = (numLevels-1);
			return (int)((float)(rssi - MIN_RSSI) * outputRange / inputRange);
		}
	}
}
