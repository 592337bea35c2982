/*
 * Listens for upgrade status changes and flushes queued analytics hits through
 * GAServiceManager.dispatch() for every status named in its switch. A single instance is created
 * lazily and keeps the Context from its first caller. For failure statuses it resolves the status
 * message to a GAnalyticsVariable VALUE constant and logs that constant's numeric code. Progress
 * updates trigger nothing.
 */
package be.quanovik.homecontrol.upgrade.analytics;

import android.content.Context;

import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.upgrade.UpgradeStatusListener;
import be.quanovik.homecontrol.utils.Log;

import com.google.analytics.tracking.android.GAServiceManager;

public class GAnalytics implements UpgradeStatusListener {
	
	private static final String TAG = "GAnalytics";
	/**
	 * The single instance, created on the first getInstance call.
	 */
	protected static GAnalytics mInstance;

	protected Context mContext;

	protected GAnalytics(Context context) {
		Log.d(TAG, "new GAnalytics()");
		mContext = context;
	}
	
	/**
	 * Only the first caller's context is stored; context arguments on later calls are ignored.
	 */
	public static GAnalytics getInstance(Context context){
		if (mInstance == null){
			mInstance = new GAnalytics(context);
		}
		
		return mInstance;
	}

	@Override
	public void onUpgradeStatusProgressChanged(UpgradeStatus upgradeStatus,	int progress) {

	}

	@Override
	public void onUpgradeStatusChanged(UpgradeStatus status) {
		Log.d(TAG, "status: " + status.name());
		// Starts true so every listed case flushes; only the default branch turns it off.
		boolean dispatchNow = true;
		// Filled only for failure statuses and used here only in the debug log.
		GAnalyticsVariable.UpgradeInstallFailed.VALUE upgradeInstallFailedValue = null;
		GAnalyticsVariable.UpgradeVerificationFailed.VALUE upgradeVerificationFailedValue = null;
		switch(status){
			case CHECK_UPGRADE_BUTTON_PRESSED:
				break;
			case PERIODIC_ALARM_SCHEDULED:
				break;
			case METADATA_DOWNLOAD_FAILED:
			case METADATA_DOWNLOAD_FAILED_SOCKET_EXCEPTION:
			case METADATA_DOWNLOAD_FAILED_UNKNOWN_HOST:
			case METADATA_DOWNLOAD_FAILED_SOCKET_TIMEOUT:
			case METADATA_DECRYPTION_FAILED:
			case METADATA_INVALID_CHECKSUM:
			case METADATA_LIST_INVALID_CHECKSUM:
				// Enum.valueOf needs getMessage() to match a constant name exactly; any other
				// string throws IllegalArgumentException, and null throws NullPointerException.
				upgradeVerificationFailedValue = GAnalyticsVariable.UpgradeVerificationFailed.VALUE.valueOf(status.getMessage());
				Log.d(TAG, "fail status: " + upgradeVerificationFailedValue + ": " + upgradeVerificationFailedValue.getValue());
				break;
			// USB storage being connected is classed as a verification failure, resolved through
			// the same enum as the metadata failures.
			case USB_STORAGE_CONNECTED:
				upgradeVerificationFailedValue = GAnalyticsVariable.UpgradeVerificationFailed.VALUE.valueOf(status.getMessage());
				Log.d(TAG, "fail status: " + upgradeVerificationFailedValue + ": " + upgradeVerificationFailedValue.getValue());
				break;
			case IMAGE_VERIFICATION_ERROR:
			case IMAGE_DOWNLOADED_ERROR:
			case IMAGE_DOWNLOAD_FAILED:
			case IMAGE_SIGNATURE_DOWNLOAD_FAILED:
			case IMAGE_SIGNATURE_CHECK_FAILED:
			case IMAGE_DOWNLOAD_ERROR_NOT_ENOUGH_SPACE:
			case IMAGE_DOWNLOAD_FAILED_SERVER_CERTIFICATE_ISSUE:
				// Image download and verification failures resolve through the install-failure
				// enum instead.
				upgradeInstallFailedValue = GAnalyticsVariable.UpgradeInstallFailed.VALUE.valueOf(status.getMessage());
				Log.d(TAG, "fail status: " + upgradeInstallFailedValue + ": " + upgradeInstallFailedValue.getValue());
				break;
			case FORCE_UPGRADE_SILENT_MODE:
				break;
			case FORCE_UPGRADE_UI_UPGRADE_NOW_PRESSED:
				break;
			case UPGRADE_DO_NOT_POWEROFF_WARNING_ACCEPTED:
				break;
			case UPGRADE_FINISHED_SUCCESSFUL:
				break;
			case UPGRADE_FINISHED_FAILED:
				break;
			// Any status not named above leaves queued hits waiting instead of forcing a dispatch.
			default:
				dispatchNow = false;
				break;
		}
		if (dispatchNow){
			GAServiceManager.getInstance().dispatch();
		}
	}
}
