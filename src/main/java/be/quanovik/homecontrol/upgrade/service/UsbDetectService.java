/*
 * Handles each incoming intent only by logging its action; a null intent is ignored.
 */
package be.quanovik.homecontrol.upgrade.service;

import android.content.Intent;

import be.quanovik.homecontrol.utils.Log;

public class UsbDetectService extends BaseNikoUpgradeService {
	public UsbDetectService(String name) {
		super(name);
	}

	private static final String TAG = "UsbDetectService";
	
	public UsbDetectService() {
		super("UsbDetectService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			Log.d(TAG, "onHandleIntent(): " + intent.getAction());
		}
	}
}
