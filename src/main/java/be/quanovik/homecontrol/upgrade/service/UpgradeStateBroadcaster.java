/*
 * Sends upgrade status updates as in-process broadcasts through LocalBroadcastManager, so only
 * receivers inside this app get them. Each call builds a fresh intent with UPGRADE_STATUS_ACTION
 * and the status as an extra, and broadcastStatusWithProgress adds the percentage under its own
 * key.
 */
package be.quanovik.homecontrol.upgrade.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import be.quanovik.homecontrol.upgrade.UpgradeStatus;

public class UpgradeStateBroadcaster {
	private LocalBroadcastManager mBroadcaster;
	
	private static UpgradeStateBroadcaster mInstance;
	protected UpgradeStateBroadcaster(Context context) {
		mBroadcaster = LocalBroadcastManager.getInstance(context);
	}

	/**
	 * Creates one shared instance from the first context passed in. Later calls ignore their
	 * context argument and return that same instance.
	 */
	public static UpgradeStateBroadcaster getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new UpgradeStateBroadcaster(context);
		}
		
		return mInstance;
	}
	
	public void broadcastStatus(UpgradeStatus status) {
		Intent intent = new Intent();
		intent.setAction(NikoUpgradeServiceIntent.UPGRADE_STATUS_ACTION);
		intent.putExtra(NikoUpgradeServiceIntent.UPGRADE_STATUS_EXTRA_STATUS, status);
		
		mBroadcaster.sendBroadcast(intent);
	}
	
	public void broadcastStatusWithProgress(UpgradeStatus status, int progress) {
		Intent intent = new Intent();
		intent.setAction(NikoUpgradeServiceIntent.UPGRADE_STATUS_ACTION);
		intent.putExtra(NikoUpgradeServiceIntent.UPGRADE_STATUS_EXTRA_STATUS, status);
		intent.putExtra(NikoUpgradeServiceIntent.UPGRADE_STATUS_EXTRA_PROGRESS, progress);
		
		mBroadcaster.sendBroadcast(intent);
	}
}
