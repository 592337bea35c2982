/*
 * verify and apply are separate steps: a caller checks the image first and applies it only when
 * verify returned true. sIsApplyOnProgress is a static volatile flag, so other threads see at once
 * that an apply has begun.
 */
package be.quanovik.homecontrol.upgrade;

import android.content.Context;
import android.os.RecoverySystem;

import be.quanovik.homecontrol.upgrade.usb.ApplicationHelper;
import be.quanovik.homecontrol.utils.Log;

import java.io.File;
import java.io.IOException;

/**
 * Verifies an OTA image and hands it to recovery, through the platform's RecoverySystem.
 */
public class UpgradeImageManager {

	private static final String TAG = "UpgradeImageManager";

	/**
	 * Set once an image is being applied; the panel then reboots into recovery, which clears it.
	 */
	protected static volatile boolean sIsApplyOnProgress = false;

	/**
	 * Checks the image's signature against the system's OTA certificates. The listener gets the
	 * progress from 0 to 100; 100 comes only when the image verified.
	 *
	 * @return true when the image is signed by a trusted key, false otherwise
	 */
	public static boolean verify(String path, RecoverySystem.ProgressListener listener) {
		Log.d(TAG, "verify(): " + path);
		try {
			// A bad signature or a read error throws, and both give false. The listener may
			// already have seen partial progress.
			RecoverySystem.verifyPackage(new File(path), listener, null);
			return true;
		} catch (Exception e) {
			Log.w(TAG, "verify failed: ", e);
			return false;
		}
	}

	/**
	 * Reboots into recovery to install the image. The OEM updater app is disabled first, so that it
	 * does not act on the image. Returns only when the reboot did not happen.
	 *
	 * @throws IOException when recovery could not be set up or the reboot was refused
	 */
	public static void apply(Context context, String path) throws IOException {
		Log.d(TAG, "apply(): " + path);
		// Set before the updater app is disabled and before installPackage, and not cleared here,
		// so it stays true when this method throws.
		setIsApplyOnProgress(true);
		ApplicationHelper.getInstance(context).disableHampooApp();
		try {
			// On success this writes the recovery command and reboots, so control normally does
			// not come back.
			RecoverySystem.installPackage(context, new File(path));
		} catch (RuntimeException e) {
			// e.g. SecurityException without the REBOOT/RECOVERY permissions
			throw new IOException("installPackage failed", e);
		}
	}

	public static void setIsApplyOnProgress(boolean isApplyOnProgress) {
		sIsApplyOnProgress = isApplyOnProgress;
	}

	public static boolean isIsApplyOnProgress() {
		return sIsApplyOnProgress;
	}
}
