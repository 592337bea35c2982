/*
 * Drives the system upgrade as a chain of statuses: a local broadcast receiver takes each
 * UpgradeStatus, updates the progress manager and shared fields, starts the step that status
 * triggers, then notifies registered listeners. The steps run in this order: metadata
 * verification, an optional forced-upgrade prompt, image download through NikoUpgradeService, a
 * SHA-256 checksum check on a worker thread, then copy, verification and apply on a second thread,
 * unless USB mass storage is connected. Each step reports by broadcasting a new status instead of
 * returning, so the next step runs when the receiver handles that status. The current and previous
 * status, download URL and image path live on the single shared instance.
 */
package be.quanovik.homecontrol.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RecoverySystem;
import android.support.v4.content.LocalBroadcastManager;

import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.fragments.settings.UpgradeOngoingFragment;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.upgrade.api.ApiUpgradeStatus;
import be.quanovik.homecontrol.upgrade.api.UpgradeProgressStatusManager;
import be.quanovik.homecontrol.upgrade.checksum.ChecksumDownloader;
import be.quanovik.homecontrol.upgrade.checksum.ChecksumHelper;
import be.quanovik.homecontrol.upgrade.metadata.NikoDownloadHelper;
import be.quanovik.homecontrol.upgrade.metadata.verify.MetadataVerificationManager;
import be.quanovik.homecontrol.upgrade.metadata.verify.VerificationCallback;
import be.quanovik.homecontrol.upgrade.persistence.VersionSaver;
import be.quanovik.homecontrol.upgrade.pgp.PGPVerificationException;
import be.quanovik.homecontrol.upgrade.service.NikoUpgradeService;
import be.quanovik.homecontrol.upgrade.service.UpgradeStateBroadcaster;
import be.quanovik.homecontrol.upgrade.usb.UsbConnectionReceiver;
import be.quanovik.homecontrol.upgrade.usb.UsbDeviceManager;
import be.quanovik.homecontrol.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.utils.IOUtils;

public class UpgradeController {

	private static final String TAG = "UpgradeController";

	/**
	 * Shared instance created by the first getInstance call; later calls reuse it and ignore their
	 * context argument.
	 */
	protected static UpgradeController mInstance;

	/**
	 * Context from the first getInstance call, used for broadcasts, services, activities and the
	 * singletons below for as long as the instance exists.
	 */
	protected Context mContext;
	protected UpgradeScheduler mUpgradeScheduler;
	/**
	 * Holds the API-facing step, numeric progress and last error; the receiver writes it for each
	 * status, and startImageDownloading reads its step to refuse a second download.
	 */
	protected UpgradeProgressStatusManager mProgressManager;

	/**
	 * Receives media-mounted system broadcasts, registered in the constructor.
	 */
	protected UsbConnectionReceiver mUsbReceiver;

	/**
	 * Listeners are notified in insertion order after each status; duplicates are kept and
	 * notified once per entry.
	 */
	protected List<UpgradeStatusListener> mUpgradeStatusListenerList = new ArrayList<>();

	// last image verification progress step (in tens of percent) sent to the listeners
	protected int mVerifyProgressCounter = 0;
	// current and previous statuses of the upgrade process
	protected UpgradeStatus mCurrentStatus = UpgradeStatus.NOT_STARTED;
	protected UpgradeStatus mPrevStatus = mCurrentStatus;
	// path of the upgrade image that has been downloaded
	protected String mUpgradeImagePath = "";
	// tells what state is upgrade 
	protected UPGRADE_STATE mUpgradeState = UPGRADE_STATE.BACKGROUND;
	/**
	 * Image URL last passed to sendDownloadIntent; the checksum check after IMAGE_DOWNLOADED looks
	 * up its expected checksum from this value, so the download must go through sendDownloadIntent
	 * first.
	 */
	protected String mDownloadableImageUrl = "";

	/**
	 * Registers the status receiver on the local broadcast bus and the media-mount receiver on the
	 * system bus, then initialises the scheduler and fetches the progress manager.
	 */
	protected UpgradeController(Context context) {
		mContext = context;

		LocalBroadcastManager.getInstance(mContext).registerReceiver(
			mUpgradeStatusBroadcastReceiver, new IntentFilter("be.quanovik.homecontrol.upgrade.UPGRADE_STATUS_ACTION"));

		mUsbReceiver = new UsbConnectionReceiver();
		IntentFilter usbReceiverFilter = new IntentFilter();
		usbReceiverFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media-mounted intents carry a file: URI, so without the file scheme the filter would not
		// match them.
		usbReceiverFilter.addDataScheme("file");
		mContext.registerReceiver(mUsbReceiver, usbReceiverFilter);

		mUpgradeScheduler = UpgradeScheduler.getInstance(mContext);
		mUpgradeScheduler.init();
		mProgressManager = UpgradeProgressStatusManager.getInstance(mContext);
	}

	/**
	 * Records the status, performs the step it triggers, then notifies listeners and finally runs
	 * afterListenerNotification, always in that order.
	 */
	protected BroadcastReceiver mUpgradeStatusBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null || !intent.getAction().equals("be.quanovik.homecontrol.upgrade.UPGRADE_STATUS_ACTION")) {
				return;
			}

			Log.d(TAG, "UpgradeStatusBroadcastReceiver: " + intent.getAction());
			UpgradeStatus status = (UpgradeStatus) intent.getSerializableExtra("be.quanovik.homecontrol.upgrade.UPGRADE_STATUS_EXTRA_STATUS");
			Log.d(TAG, "UpgradeStatusBroadcastReceiver: " + status);

			// save previous and current action status
			mPrevStatus = mCurrentStatus;
			mCurrentStatus = status;

			// -1 marks an intent without a progress extra; it later selects the plain
			// notifyListeners overload instead of the progress one.
			int progress = intent.getIntExtra("be.quanovik.homecontrol.upgrade.UPGRADE_STATUS_EXTRA_PROGRESS", -1);

			switch (status) {
				case CHECK_UPGRADE_BUTTON_PRESSED:
					// A new manual check clears the error left by an earlier attempt.
					mProgressManager.setLastError(null);
					break;

				case REMOTE_API_UPGRADE_STARTED:
					mProgressManager.setLastError(null);
					startOngoingProgressFragmentImmediately();
					break;

				case METADATA_DOWNLOADED:
					// Verification uses the scheduler's current metadata and reports only through
					// the callback, which turns the outcome into a new broadcast status.
					MetadataVerificationManager manager =
						new MetadataVerificationManager(mContext, mUpgradeScheduler.getCurrentMetaData(),
									new VerificationCallback() {
										@Override
										public void onVerificationSuccessful() {
											Log.d(TAG, "onVerificationSuccessful()");
											UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(
												UpgradeStatus.METADATA_VERIFIED);
										}

										@Override
										public void onVerificationFailed(UpgradeStatus status, String errorMessage) {
											Log.d(TAG, "onVerificationFailed(): " + status + ": " + errorMessage);
											switch (status) {
												case METADATA_VERIFICATION_ERROR_APP_VERSION: {
													// an application version mismatch is reported as no update available
													UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(
														UpgradeStatus.METADATA_VERIFIED_NO_UPDATE_AVAILABLE);
													break;
												}
												case METADATA_VERIFICATION_ERROR_GATEWAY_VERSION:
												case METADATA_VERIFICATION_ERROR_VDS_VERSION:
												case METADATA_VERIFICATION_ERROR_NHC_VERSION:
												case METADATA_VERIFICATION_ERROR_RELEASE_TYPE: {
													// Send to UI due some of metadata verification we can not continue here - send this error to UI
													UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(
														UpgradeStatus.METADATA_VERIFICATION_ERROR);
													break;
												}
												// Any other failure is reported as the general
												// metadata verification error as well.
												default: {
													UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(
														UpgradeStatus.METADATA_VERIFICATION_ERROR);
													break;
												}
											}

										}
									});
					manager.verify();
					break;

				case METADATA_VERIFIED:
					// forced upgrades are only handled while the upgrade state is background
					if (getUpgradeState() == UPGRADE_STATE.BACKGROUND &&
						mUpgradeScheduler.getCurrentMetaData().isForce()) {

						// Non-silent forced upgrades ask the user first; silent ones broadcast
						// FORCE_UPGRADE_SILENT_MODE, which shows the progress page and starts the
						// download below.
						if (!mUpgradeScheduler.getCurrentMetaData().isSilent()) {
							UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(
								UpgradeStatus.SHOW_FORCED_UPDATE_UI);
						} else {
							UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(
								UpgradeStatus.FORCE_UPGRADE_SILENT_MODE);
						}
					}
					break;

				case FORCE_UPGRADE_SILENT_MODE:
					mProgressManager.setLastError(null);
					// The silent flag is persisted; afterListenerNotification clears it again for
					// the statuses it matches.
					VersionSaver.getInstance(mContext).setUpgradeForcedSilent(true);
					startOngoingProgressFragmentImmediately();
					// falls through to start the image download
				case FORCE_UPGRADE_UI_UPGRADE_NOW_PRESSED:
				case UPGRADE_DO_NOT_POWEROFF_WARNING_ACCEPTED:
					// Reached from silent mode, the forced-upgrade button or the accepted
					// power-off warning; startImageDownloading itself refuses when a step is
					// already in progress.
					startImageDownloading();
					break;

				case IMAGE_DOWNLOADED:
					// The downloaded image is expected under a fixed name in IMAGE_PATH; the same
					// file is the copy source once the checksum passes.
					File filePath = new File(UpgradeConstants.IMAGE_PATH, "upgrade.zip");
					checkImageCertification(filePath);
					break;

				case IMAGE_SIGNATURE_CHECK_OK:
					// Reset so each verification run throttles from zero; e.g. a first callback of
					// 12 gives 1, which beats 0 and is broadcast.
					mVerifyProgressCounter = 0;
					try {
						DownloadedImageManipulatorThread w = new DownloadedImageManipulatorThread();
						w.setSourcePath(new File(UpgradeConstants.IMAGE_PATH, "upgrade.zip"));
						w.setDestinationPath(new File(UpgradeConstants.IMAGE_PATH_COPY, "upgrade.zip"));

						// Throttling example: with the counter at 3, progress 37 gives 3 and is
						// dropped, 41 gives 4 and is broadcast as 41. Values 0 to 9 are never
						// broadcast, and 100 gives 10, so it is broadcast and then followed by
						// IMAGE_VERIFICATION_FINISHED.
						w.setProgressListener(new RecoverySystem.ProgressListener() {
							@Override
							public void onProgress(int progress) {

								Log.d(TAG, "verify progress: " + progress);
								// we need to send at most, 10 progress updates to UI, so only if verifyProgressCounter gets bigger it means we need to send a new update message to UI
								int currProgress = progress / 10;
								if (currProgress > mVerifyProgressCounter) {
									mVerifyProgressCounter = currProgress;
									UpgradeStateBroadcaster.getInstance(mContext)
										.broadcastStatusWithProgress(
											UpgradeStatus.IMAGE_VERIFICATION_PROGRESS,
											progress);
								}
								if (progress == 100) {
									UpgradeStateBroadcaster.getInstance(mContext)
										.broadcastStatus(UpgradeStatus.IMAGE_VERIFICATION_FINISHED);
								}
							}
						});
						w.start();
					} catch (Exception e) {
						Log.e(TAG, "DownloadedImageManipulatorThread exception: ", e);
						UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(
							UpgradeStatus.IMAGE_VERIFICATION_ERROR);
					}
					break;

				case UPGRADE_CHECKING_PROGRESS_CANCELED:
					// Stops the scheduler's ongoing download.
					UpgradeScheduler.getInstance(mContext).cancelDownload();
					break;

				// upgrade finished: reset the applied flag
				case UPGRADE_FINISHED_FAILED:
				case UPGRADE_FINISHED_SUCCESSFUL:
					// Both outcomes mark the reboot upgrade as handled and clear the applied flag
					// that applyAlreadyDownloadedImage sets before applying.
					UpgradeRebootReceiver.upgradeHandled();
					VersionSaver.getInstance(mContext).setUpgradeApplied(false);
					break;

				case METADATA_VERIFIED_NO_UPDATE_AVAILABLE:
				case UPGRADE_DISCLAIMER_REFUSED:
				case UPGRADE_DO_NOT_POWEROFF_WARNING_REFUSED:
				case FORCE_UPGRADE_UI_REMIND_LATER_PRESSED:
				case FORCE_UPGRADE_UI_SNOOZE_SELECTED:
				case METADATA_DOWNLOAD_FAILED:
				case METADATA_DOWNLOAD_FAILED_UNKNOWN_HOST:
				case METADATA_DOWNLOAD_FAILED_SOCKET_TIMEOUT:
				case METADATA_DOWNLOAD_FAILED_SOCKET_EXCEPTION:
				case METADATA_DECRYPTION_FAILED:
				case METADATA_NO_CERTIFICATE:
				case METADATA_PARSING_FAILED:
				case METADATA_VERIFICATION_ERROR:
				case METADATA_INVALID_CHECKSUM:
				case METADATA_LIST_NO_LATEST_DIR:
				case METADATA_LIST_NULL:
				case METADATA_LIST_PARSING_FAILED:
				case METADATA_LIST_VERSIONS_EMPTY:
				case METADATA_LIST_INVALID_CHECKSUM:
				case IMAGE_DOWNLOADED_ERROR:
				case IMAGE_COPY_ERROR:
				case IMAGE_APPLYING_ERROR:
				case IMAGE_VERIFICATION_ERROR:
				case IMAGE_DOWNLOAD_FAILED:
				case IMAGE_DOWNLOAD_ERROR_NOT_ENOUGH_SPACE:
				case IMAGE_DOWNLOAD_FAILED_SERVER_CERTIFICATE_ISSUE:
				case IMAGE_SIGNATURE_DOWNLOAD_FAILED:
				case IMAGE_SIGNATURE_CHECK_FAILED:
					// reset the step status
					mProgressManager.setCurrentProgress(0);
					// Returning the API step to STEP_0_NOT_STARTED is what lets
					// startImageDownloading run again after any of these refusals or failures; the
					// status is kept as the last error.
					mProgressManager.setCurrentApiStatus(ApiUpgradeStatus.STEP_0_NOT_STARTED);
					mProgressManager.setLastError(status);
					break;

				case IMAGE_DOWNLOAD_SERVER_VERIFICATION_STARTED:
					// Together the steps form one progress scale: the server check reports 10, and
					// each later step starts at its STEPn_BASE_VALUE.
					mProgressManager.setCurrentProgress(10);
					mProgressManager.setCurrentApiStatus(ApiUpgradeStatus.STEP_1_SERVER_VERIFICATION);
					break;
				case IMAGE_DOWNLOAD_SERVER_VERIFICATION_FINISHED:
					mProgressManager.setCurrentProgress(UpgradeProgressStatusManager.STEP2_BASE_VALUE);
					break;

				case IMAGE_COPY_STARTED: {
					// The copy step reports 10 points past its base as soon as copying starts.
					mProgressManager.setCurrentProgress(UpgradeProgressStatusManager.STEP3_BASE_VALUE + 10);
					mProgressManager.setCurrentApiStatus(ApiUpgradeStatus.STEP_3_IMAGE_COPY);
					break;
				}
				case IMAGE_COPY_FINISHED: {
					mProgressManager.setCurrentProgress(UpgradeProgressStatusManager.STEP4_BASE_VALUE);
					break;
				}

				case IMAGE_DOWNLOAD_PROGRESS: {
					// progress updates do not replace the current status, so restore the previous one
					mCurrentStatus = mPrevStatus;

					// Download percent is offset by the step 2 base, e.g. 40 percent downloaded
					// reports STEP2_BASE_VALUE + 40.
					int currProgressStep2 = UpgradeProgressStatusManager.STEP2_BASE_VALUE + progress;
					mProgressManager.setCurrentProgress(currProgressStep2);
					mProgressManager.setCurrentApiStatus(ApiUpgradeStatus.STEP_2_IMAGE_DOWNLOAD);
					break;
				}

				case IMAGE_VERIFICATION_PROGRESS: {
					// progress updates do not replace the current status, so restore the previous one
					mCurrentStatus = mPrevStatus;
					// Same offset scheme for verification, on the step 4 base.
					int currProgressStep4 = UpgradeProgressStatusManager.STEP4_BASE_VALUE + progress;
					mProgressManager.setCurrentProgress(currProgressStep4);
					mProgressManager.setCurrentApiStatus(ApiUpgradeStatus.STEP_4_IMAGE_VERIFICATION);
					break;
				}

				default:
					break;
			}

			// notify all listeners about upgrade progress
			if (progress != -1) {
				notifyListeners(status, progress);
			} else {
				notifyListeners(status);
			}

			// invoke some code after listener notification is over
			afterListenerNotification(status);

		}
	};

	/**
	 * Runs after the listeners, so they are notified before the forced-silent flag is cleared.
	 */
	protected void afterListenerNotification(UpgradeStatus status) {
		Log.d(TAG, "afterListenerNotification: " + status);

		// statuses (by ordinal) after which the forced silent flag is reset
		switch (status.ordinal()) {
			// Matching is by ordinal, so it depends on the declaration order of UpgradeStatus:
			// inserting or reordering constants changes which statuses clear the flag. Both groups
			// do the same thing.
			case 57:
			case 58:
				VersionSaver.getInstance(mContext).setUpgradeForcedSilent(false);
				break;
			case 18:
			case 17:
			case 16:
			case 15:
			case 23:
			case 36:
			case 37:
			case 25:
			case 26:
				VersionSaver.getInstance(mContext).setUpgradeForcedSilent(false);
		}
	}

	protected void startOngoingProgressFragmentImmediately() {
		Log.d(TAG, "startOngoingProgressFragmentImmediately()");

		// Opens HomeActivity with UpgradeOngoingFragment as a top-level page; NEW_TASK is needed
		// because startActivity from a non-activity context requires it.
		Intent activity = new Intent(mContext, HomeActivity.class);
		activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.putExtra("class", UpgradeOngoingFragment.class.getCanonicalName());
		activity.putExtra("flags", PageChange.FLAG_IS_TOPLEVEL);
		mContext.startActivity(activity);
	}

	protected void startImageDownloading() {
		Log.d(TAG, "startImageDownloading()");
		// Do not start the upgrade image download process if it is ongoing now
		if (mProgressManager.getCurrentApiStatus() != ApiUpgradeStatus.STEP_0_NOT_STARTED) {
			Log.w(TAG, "Upgrade is ongoing, current status: " + mProgressManager.getCurrentApiStatus() + ", skip the downloading...");
			return;
		}
		// URL is base URL + latest version directory + OS path from the current metadata, so the
		// scheduler must already hold both the metadata list and the metadata.
		String uri = UpgradeConstants.getUpdateBaseUrl() +
			mUpgradeScheduler.getCurrentMetaDataList().getLatestUpgradeVersion().getDir() +
			mUpgradeScheduler.getCurrentMetaData().getOsUri();
		sendDownloadIntent(uri);
	}

	/**
	 * Runs the checksum check on its own thread; each callback becomes a broadcast status, and
	 * IMAGE_SIGNATURE_CHECK_OK leads on to the copy step.
	 */
	protected void checkImageCertification(File f) {

		new ImageCertificateCheckerThread(f, mDownloadableImageUrl, new NikoDownloadHelper.EasyCallback() {
			@Override
			public void onStarted() {
				UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(
					UpgradeStatus.IMAGE_SIGNATURE_CHECK_STARTED);
			}

			@Override
			public void onFailed(UpgradeStatus currentState) {
				UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(
					currentState
				);
			}

			@Override
			public void onFinished() {
				UpgradeStateBroadcaster.getInstance(mContext)
					.broadcastStatus(UpgradeStatus.IMAGE_SIGNATURE_CHECK_OK);
			}
		}).start();

	}

	/**
	 * Get singleton instance of UpgradeController.
	 * Needs to be called first time with context.
	 *
	 * @param context A context
	 * @return Singleton instance of UpgradeController
	 */
	public static UpgradeController getInstance(Context context) {
		// Only the first call's context is used; it is kept in the instance for as long as the
		// instance exists.
		if (mInstance == null) {
			mInstance = new UpgradeController(context);
		}
		return mInstance;
	}

	/**
	 * Get an instance of UpgradeScheduler
	 * @return Instance of UpgradeScheduler
	 */
	public UpgradeScheduler getUpgradeScheduler() {
		return mUpgradeScheduler;
	}

	/**
	 * Sends the start action to NikoUpgradeService.
	 */
	public void startUpgradeService() {
		Intent intent = new Intent(mContext, NikoUpgradeService.class);
		intent.setAction("be.quanovik.homecontrol.upgrade.SERVICE_START_INTENT_ACTION");
		mContext.startService(intent);
	}

	/**
	 * Stores the URI before starting the service so the later checksum check uses the same URL as
	 * the image download.
	 */
	public void sendDownloadIntent(String uri) {
		mDownloadableImageUrl = uri;

		Intent intent = new Intent(mContext, NikoUpgradeService.class);
		intent.setAction("be.quanovik.homecontrol.upgrade.SERVICE_DOWNLOAD_IMAGE_ACTION");
		intent.putExtra("SERVICE_DOWNLOAD_IMAGE_EXTRA_URL", uri);

		mContext.startService(intent);
	}

	/**
	 * Detaches the status receiver before stopping the service, so statuses broadcast afterwards
	 * no longer reach this instance; failures while unregistering are swallowed.
	 */
	public void stopUpgradeService() {

		try {
			if (mUpgradeStatusBroadcastReceiver != null) {
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mUpgradeStatusBroadcastReceiver);
			}
		} catch (Exception ignored) {
		}

		Intent intent = new Intent(mContext, NikoUpgradeService.class);
		mContext.stopService(intent);
	}

	/**
	 * Plain notification, used when the intent carried no progress extra.
	 */
	protected void notifyListeners(UpgradeStatus status) {
		Log.d(TAG, "notifyListeners(): " + status);
		// A listener that adds or removes listeners from its callback would change the list during
		// this loop, which ArrayList reports with ConcurrentModificationException.
		for (UpgradeStatusListener listener : mUpgradeStatusListenerList) {
			if (listener != null) {
				Log.d(TAG, "notifyListener: " + listener.getClass() + ", status: " + status);
				listener.onUpgradeStatusChanged(status);
			}
		}
	}

	/**
	 * Used for intents with a progress extra; listeners then get only this call, not
	 * onUpgradeStatusChanged.
	 */
	protected void notifyListeners(UpgradeStatus status, int progress) {
		for (UpgradeStatusListener listener : mUpgradeStatusListenerList) {
			if (listener != null) {
				listener.onUpgradeStatusProgressChanged(status, progress);
			}
		}
	}

	public void clearUpgradeStatusListener() {
		if (mUpgradeStatusListenerList != null) {
			mUpgradeStatusListenerList.clear();
		}
	}

	/**
	 * Duplicates are not checked, so adding the same listener twice notifies it twice.
	 */
	public void addUpgradeStatusListener(UpgradeStatusListener listener) {
		Log.d(TAG, "addUpgradeStatusListener: " + listener.getClass());
		mUpgradeStatusListenerList.add(listener);
	}

	public void startUpgrade() {
		mUpgradeScheduler.upgradeNow();
	}

	/**
	 * Removes only the first matching entry, by equals.
	 */
	public void removeUpgradeStatusListener(UpgradeStatusListener listener) {
		mUpgradeStatusListenerList.remove(listener);
	}

	public void clearUpgradeStatusListenerList() {
		mUpgradeStatusListenerList.clear();
	}

	/**
	 * Progress ticks never remain as the current status, because the receiver restores the
	 * previous status for them.
	 */
	public UpgradeStatus getCurrentStatus() {
		Log.d(TAG, "getCurrentStatus(): " + mCurrentStatus);
		return mCurrentStatus;
	}

	public UpgradeStatus getPrevStatus() {
		Log.d(TAG, "getPrevStatus(): " + mPrevStatus);
		return mPrevStatus;
	}

	/**
	 * Applies the image at mUpgradeImagePath, which the copy thread sets just before verifying;
	 * called before that, the path is still empty. The current version and applied flag are saved
	 * before apply starts.
	 */
	public void applyAlreadyDownloadedImage() {
		try {
			VersionSaver.getInstance(mContext).saveCurrentVersion();
			VersionSaver.getInstance(mContext).setUpgradeApplied(true);
			UpgradeImageManager.apply(mContext, mUpgradeImagePath);
		} catch (IOException e) {
			UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(
				UpgradeStatus.IMAGE_APPLYING_ERROR);
			e.printStackTrace();
			// allow to start new upgrade in case of apply failed
			UpgradeImageManager.setIsApplyOnProgress(false);
			VersionSaver.getInstance(mContext).setUpgradeApplied(false);
		}
	}

	protected void initSSLValidator() {
		Log.d(TAG, "initSSLValidator()");
	}

	/**
	 * BACKGROUND lets a verified forced upgrade trigger its UI or silent mode; FOREGROUND
	 * suppresses that.
	 */
	public UPGRADE_STATE getUpgradeState() {
		Log.d(TAG, "getUpgradeState: " + mUpgradeState);
		return mUpgradeState;
	}

	public void setStatusToForeground() {
		Log.d(TAG, "setStatusToForeground()");
		mUpgradeState = UPGRADE_STATE.FOREGROUND;
	}

	public void setStatusToBackground() {
		Log.d(TAG, "setStatusToBackground()");
		mUpgradeState = UPGRADE_STATE.BACKGROUND;
	}

	/**
	 * Copies with 1 KB buffers and replaces dest; returns false for null arguments, a missing
	 * source, a dest that cannot be deleted or any exception, and true only after the data is
	 * flushed and synced.
	 */
	public static final boolean copyFile(File source, File dest) {
		if (source == null || dest == null) {
			return false;
		}

		if (!source.exists()) {
			return false;
		}

		if (dest.exists() && !dest.delete()) {
			return false;
		}

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			byte data[] = new byte[1024];
			int count = 0;
			bis = new BufferedInputStream(new FileInputStream(source), 1024);
			FileOutputStream fos = new FileOutputStream(dest);
			bos = new BufferedOutputStream(fos, 1024);

			while ((count = bis.read(data, 0, 1024)) != -1) {
				bos.write(data, 0, count);
			}
			bos.flush();
			// Syncing the descriptor forces the bytes to storage before the copy is verified and
			// applied.
			fos.getFD().sync();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			IOUtils.close(bis);
			IOUtils.close(bos);
		}
	}

	public enum UPGRADE_STATE {
		BACKGROUND, FOREGROUND
	}

	/**
	 * Copies the checked image to the second location, verifies the copy, then applies it,
	 * reporting each stage as a broadcast status. Both paths and the listener must be set before
	 * start().
	 */
	class DownloadedImageManipulatorThread extends Thread {
		File mSourcePath;
		File mDestinationPath;
		RecoverySystem.ProgressListener mProgressListener;

		public DownloadedImageManipulatorThread() {
			super(DownloadedImageManipulatorThread.class.getSimpleName());
		}

		@Override
		public void run() {
			// Null paths mean a setter was not called; this is reported as a copy error.
			if (mSourcePath == null || mDestinationPath == null) {
				Log.e(TAG, "path files can not be null!");
				UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(
					UpgradeStatus.IMAGE_COPY_ERROR);
				return;
			}

			Log.d(TAG, "copy: " + mSourcePath.getAbsolutePath() + "> " + mDestinationPath.getAbsolutePath());
			UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(UpgradeStatus.IMAGE_COPY_STARTED);
			try {
				if (!copyFile(mSourcePath, mDestinationPath)) {
					throw new IOException("copy failed");
				}
			} catch (Exception e) {
				Log.e(TAG, "copy exception: ", e);
				UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(
					UpgradeStatus.IMAGE_COPY_ERROR);
				return;
			}

			UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(UpgradeStatus.IMAGE_COPY_FINISHED);

			Log.d(TAG, "verify");
			// Stored on the shared instance so applyAlreadyDownloadedImage, here or later, applies
			// the verified copy rather than the downloaded original.
			mUpgradeImagePath = mDestinationPath.getAbsolutePath();
			// Verification reports progress through mProgressListener, which throttles it into
			// broadcasts.
			boolean result = UpgradeImageManager.verify(mUpgradeImagePath, mProgressListener);

			if (result) {

				try {
					// first check if usb is connected or not
					boolean isUsbConnected = UsbDeviceManager.getInstance(mContext).isUsbMassStorageConnected();
					if (isUsbConnected) {
						// if connected, report it instead of applying the image
						UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(
							UpgradeStatus.USB_STORAGE_CONNECTED);
					}
					else {
						// Applies on this thread; IOException is handled inside
						// applyAlreadyDownloadedImage, and other exceptions fall to the catch
						// below.
						applyAlreadyDownloadedImage();
					}

				} catch (Exception e) {
					UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(
						UpgradeStatus.IMAGE_APPLYING_ERROR);
					e.printStackTrace();
				}
			} else {
				UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(
					UpgradeStatus.IMAGE_VERIFICATION_ERROR);
			}
		}

		public void setSourcePath(File sourcePath) {
			mSourcePath = sourcePath;
		}

		public void setDestinationPath(File destinationPath) {
			mDestinationPath = destinationPath;
		}

		public void setProgressListener(RecoverySystem.ProgressListener progressListener) {
			mProgressListener = progressListener;
		}
	}

	/**
	 * Compares a downloaded checksum for the image URL with the SHA-256 of the downloaded file and
	 * reports through the EasyCallback; every callback call is skipped when the callback is null.
	 */
	class ImageCertificateCheckerThread extends Thread {

		protected File mDownloadedFile;
		protected String mImageUrl;
		protected NikoDownloadHelper.EasyCallback mCallback;

		public ImageCertificateCheckerThread(File downloadedFile, String imageUrl,
		                                     NikoDownloadHelper.EasyCallback callback) {
			super("ImageCertificateCheckerThread");
			mDownloadedFile = downloadedFile;
			mImageUrl = imageUrl;
			mCallback = callback;
		}

		@Override
		public void run() {
			String onlyChecksum;
			String fileChecksum;

			if (mCallback != null) {
				mCallback.onStarted();
			}

			try {
				onlyChecksum = new ChecksumDownloader(mImageUrl).getChecksum();
				Log.d(TAG, "ImageCertificateCheckerThread onlyChecksum: \"" + onlyChecksum + "\"");

				fileChecksum = ChecksumHelper.generateFileChecksum("SHA-256", mDownloadedFile.getAbsolutePath());
				Log.d(TAG, "ImageCertificateCheckerThread fileChecksum: \"" + fileChecksum + "\"");

				// A missing value on either side counts as a mismatch; the comparison is exact and
				// case-sensitive, so both sides need the same text format.
				if ((onlyChecksum == null) || (fileChecksum == null) || !fileChecksum.equals(onlyChecksum)) {
					Log.w(TAG, "ImageCertificateCheckerThread certification check failed");
					if (mCallback != null) {
						mCallback.onFailed(UpgradeStatus.IMAGE_SIGNATURE_CHECK_FAILED);
					}
					return;
				}

				Log.w(TAG, "ImageCertificateCheckerThread certification check ok");
				if (mCallback != null) {
					mCallback.onFinished();
				}

			} catch (PGPVerificationException e) {
				// PGP failures count as a failed check; the network, I/O and other exceptions
				// below count as a failed checksum download.
				Log.w(TAG, "ImageCertificateCheckerThread PGPVerificationException: ", e);
				if (mCallback != null) {
					mCallback.onFailed(UpgradeStatus.IMAGE_SIGNATURE_CHECK_FAILED);
				}

			} catch (UnknownHostException e) {
				// UnknownHostException and SocketTimeoutException are IOException subclasses, so
				// they must stay above the IOException catch.
				Log.w(TAG, "ImageCertificateCheckerThread UnknownHostException: ", e);
				if (mCallback != null) {
					mCallback.onFailed(UpgradeStatus.IMAGE_SIGNATURE_DOWNLOAD_FAILED);
				}

			} catch (SocketTimeoutException e) {
				Log.w(TAG, "ImageCertificateCheckerThread SocketTimeoutException: ", e);
				if (mCallback != null) {
					mCallback.onFailed(UpgradeStatus.IMAGE_SIGNATURE_DOWNLOAD_FAILED);
				}

			} catch (IOException e) {
				Log.w(TAG, "ImageCertificateCheckerThread IOException: ", e);
				if (mCallback != null) {
					mCallback.onFailed(UpgradeStatus.IMAGE_SIGNATURE_DOWNLOAD_FAILED);
				}

			} catch (Exception e) {
				Log.w(TAG, "ImageCertificateCheckerThread exception: ", e);
				if (mCallback != null) {
					mCallback.onFailed(UpgradeStatus.IMAGE_SIGNATURE_DOWNLOAD_FAILED);
				}
			}
		}

	}

}
