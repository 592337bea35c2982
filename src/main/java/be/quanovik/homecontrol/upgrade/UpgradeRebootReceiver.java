/*
 * onReceive works out the result once per boot and keeps it in statics. broadcastUpgradeStatus can
 * then be called again later to repeat that result until upgradeHandled clears the flag. The
 * statics live in this process only, so a new process starts again with a failed status and
 * nothing to handle.
 */
package be.quanovik.homecontrol.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import be.quanovik.homecontrol.upgrade.persistence.VersionSaver;
import be.quanovik.homecontrol.upgrade.service.UpgradeStateBroadcaster;
import be.quanovik.homecontrol.utils.Log;

/**
 * Receives BOOT_COMPLETED. When an image was applied before the reboot, it tells whether the
 * upgrade succeeded: it did when the installed version differs from the one saved before applying.
 * The result is broadcast at once and kept until the UpgradeController has handled it, because the
 * home activity may start (and register its listener) only after this broadcast.
 */
public class UpgradeRebootReceiver extends BroadcastReceiver {

	private static final String TAG = "UpgradeRebootReceiver";

	/**
	 * True while an upgrade result waits to be handled.
	 */
	public static boolean UPGRADE_SHOULD_HANDLE = false;

	/**
	 * The default failed status is what broadcastUpgradeStatus sends if it is called before
	 * onReceive has set a result.
	 */
	protected static UpgradeStatus sUpgradeStatus = UpgradeStatus.UPGRADE_FINISHED_FAILED;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action, or a null intent, is ignored.
		if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			return;
		}
		VersionSaver versionSaver = VersionSaver.getInstance(context.getApplicationContext());
		// Without a recorded apply, this boot is a normal one and nothing is broadcast.
		if (!versionSaver.wasUpgradeApplied()) {
			return;
		}

		PackageInfo current = versionSaver.getCurrentPackageInfo();
		// Example: saved code 12 with name "1.2", current code 13 with name "1.3", counts as
		// upgraded; the same code and name counts as failed. String.valueOf turns a null name into
		// "null", so a null name does not throw. A missing package info counts as failed.
		boolean upgraded = current != null
				&& (current.versionCode != versionSaver.getLastSavedVersionCode()
				|| !String.valueOf(current.versionName).equals(String.valueOf(versionSaver.getLastSavedVersionName())));
		Log.d(TAG, "upgrade applied before reboot, upgraded: " + upgraded);

		sUpgradeStatus = upgraded ? UpgradeStatus.UPGRADE_FINISHED_SUCCESSFUL : UpgradeStatus.UPGRADE_FINISHED_FAILED;
		// Set before the broadcast, so a receiver reacting to it already sees a result waiting.
		UPGRADE_SHOULD_HANDLE = true;
		broadcastUpgradeStatus(context.getApplicationContext());
	}

	/**
	 * Broadcasts the result of the last upgrade: UPGRADE_FINISHED_SUCCESSFUL or _FAILED.
	 */
	public static void broadcastUpgradeStatus(Context context) {
		UpgradeStateBroadcaster.getInstance(context).broadcastStatus(sUpgradeStatus);
	}

	/**
	 * The result has been handled; it is not broadcast again.
	 */
	public static void upgradeHandled() {
		UPGRADE_SHOULD_HANDLE = false;
	}
}
