/*
 * Downloads an upgrade image through the system DownloadManager and reports each stage as an
 * UpgradeStatus through UpgradeStateBroadcaster. A download intent deletes the old file, then a
 * background thread opens an authenticated stream to the URL, and only if that succeeds is the
 * request enqueued, with the completion and low-storage receivers registered just before. A
 * progress thread polls the download every five seconds, broadcasting percentages, checking free
 * space once and giving up after repeated pauses. Completion, failure and cancellation meet in
 * handleDownloadCompletedEvent, which stops polling, unregisters both receivers and reads the
 * final status for the shared mDownloadID.
 */
package be.quanovik.homecontrol.upgrade.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.util.Base64;

import be.quanovik.homecontrol.upgrade.FreeSpaceChecker;
import be.quanovik.homecontrol.upgrade.UpgradeConstants;
import be.quanovik.homecontrol.upgrade.UpgradeController;
import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.upgrade.metadata.NikoDownloadHelper;
import be.quanovik.homecontrol.utils.Log;

import java.io.File;

public class NikoUpgradeService extends BaseNikoUpgradeService {
	// ------------------------------------- //
	// --- constants & member variables ---- //
	// ------------------------------------- //
	private static final String TAG = "NikoUpgradeService";
	protected static final String DOWNLOAD_PATH = UpgradeConstants.IMAGE_PATH + "upgrade.zip";
	
	protected DownloadManager mDownloadManager;
	/**
	 * Id returned by enqueue. The completion handler, cancelCurrentDownload and the progress
	 * thread all query or remove by it, so it only refers to a real download after
	 * startDownloading has enqueued one.
	 */
	protected long mDownloadID = 0;
	protected DownloadManagerProgressThread mProgressThread;
	/**
	 * Set by the low-storage receiver or by the free-space check, and reset before each enqueue.
	 * When true, handleDownloadCompletedEvent reports not-enough-space instead of reading the
	 * download status.
	 */
	protected boolean mDownloadWasCancelledByLowStorage = false;

	// -------------------------------------- //
	// -- Receivers/Listeners for download -- //
	// -------------------------------------- //
		
	protected BroadcastReceiver mDeviceStorageLowReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "mDeviceStorageLowReceiver onReceive(): " + intent.getAction());
			
			// The flag is set before cancelling so that whichever path later reaches
			// handleDownloadCompletedEvent, including the progress thread finding the removed row
			// gone, reports a space error.
			setDownloadWasCancelledByLowStorage(true);
			cancelCurrentDownload();
		}
	};
	
	protected BroadcastReceiver mDownloadCompletedReceiver = new BroadcastReceiver() {
		// -------------------------------------- //
		// ---- member variables/constants ------ //
		// -------------------------------------- //
		// a second DOWNLOAD_COMPLETE broadcast for this receiver is ignored
		private boolean isDownloadComplete = false;

		// -------------------------------------- //
		// --------- receiver lifecycle --------- //
		// -------------------------------------- //			
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "DownloadCompletedReceiver onReceive(): " + intent.getAction());
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
				if (isDownloadComplete == false) {
					isDownloadComplete = true;
					handleDownloadCompletedEvent(context);
				} else {
					Log.d(TAG, "DownloadCompletedReceiver : Received DOWNLOAD_COMPLETED for second time - ignoring it.");
				}
			}
		}
	};

	/**
	 * Single end point for a download: it stops the progress thread, unregisters both receivers,
	 * then broadcasts one final status. The low-storage flag takes precedence over the
	 * DownloadManager status. Otherwise the row for mDownloadID is queried, and only
	 * STATUS_SUCCESSFUL yields IMAGE_DOWNLOADED. A missing row, as after remove, or any other
	 * status yields IMAGE_DOWNLOADED_ERROR.
	 */
	protected void handleDownloadCompletedEvent(Context context) {
		Log.d(TAG, "handleDownloadCompletedEvent()");
		// Done first so polling ends and no further receiver callbacks arrive, whatever status is
		// reported below.
		stopAndCleanProgress();
		
		if (mDownloadWasCancelledByLowStorage) {
			UpgradeStateBroadcaster.getInstance(context).broadcastStatus(UpgradeStatus.IMAGE_DOWNLOAD_ERROR_NOT_ENOUGH_SPACE);
			return;
		}
		
		if(mDownloadManager == null) {
			UpgradeStateBroadcaster.getInstance(context).broadcastStatus(UpgradeStatus.IMAGE_DOWNLOADED_ERROR);
			return;
		}
		
//		check if download was successful
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(mDownloadID);

		Cursor cursor = mDownloadManager.query(query);
		Log.d(TAG, "DownloadCompletedReceiver check cursor...");
		if ((cursor!=null) && cursor.moveToFirst()) {
			int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)); 
			Log.d(TAG, "DownloadCompletedReceiver check cursor status...");
			if (status == DownloadManager.STATUS_SUCCESSFUL) {
				UpgradeStateBroadcaster.getInstance(context).broadcastStatus(UpgradeStatus.IMAGE_DOWNLOADED);
			} else {
				UpgradeStateBroadcaster.getInstance(context).broadcastStatus(UpgradeStatus.IMAGE_DOWNLOADED_ERROR);
			}
			cursor.close();
		}
		else {
			UpgradeStateBroadcaster.getInstance(context).broadcastStatus(UpgradeStatus.IMAGE_DOWNLOADED_ERROR);
		}
	}

	// ------------------------------------- //
	// --------- IntentService ------------- //
	// ------------------------------------- //
	public NikoUpgradeService() {
		super("NikoUpgradeService");
	}

	public NikoUpgradeService(String name) {
		super(name);
	}

	// ------------------------------------- //
	// --------- service lifecycle --------- //
	// ------------------------------------- //
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Fetched on every start command, before the intent is handed to the base class, so
		// mDownloadManager is set by the time onHandleIntent runs.
		initDownloadManager();
		return super.onStartCommand(intent, flags, startId);
	}
	
	protected void initDownloadManager() {
		mDownloadManager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			Log.d(TAG, "onHandleIntent(): " + intent.getAction());
			
			// handle various actions that we might get
			if (intent.getAction().equals(NikoUpgradeServiceIntent.SERVICE_START_INTENT_ACTION)) {
				// Only obtains the controller instance with this service as context; nothing else
				// happens for this action.
				UpgradeController.getInstance(this);
			} else if (intent.getAction().equals(NikoUpgradeServiceIntent.SERVICE_STOP_INTENT_ACTION)) {
				stopSelf();
			} else if (intent.getAction().equals(NikoUpgradeServiceIntent.SERVICE_DOWNLOAD_IMAGE_ACTION)) {
				final String imageUrl = intent.getStringExtra(NikoUpgradeServiceIntent.SERVICE_DOWNLOAD_IMAGE_EXTRA_URL);
				if (imageUrl!=null) {
					// The old file is removed first because every request writes to the same fixed
					// path.
					cleanDownloadFolder();
					sendUrlToDownloadManager(imageUrl);
				}
			}
		}
	}

	// ----------------------------------------- //
	// --------- certificate verification ------ //
	// ----------------------------------------- //
	protected void verifyImageServerCertificate(final String url, final NikoDownloadHelper.EasyCallback callback) {
		Log.d(TAG, "verifyImageServerCertificate(): " + url);
		new Thread("VerifyImageServerCertificateThread") {
			@Override
			public void run() {
				// called in background thread!
				if (callback != null) {
					callback.onStarted();
				}
				try {
					NikoDownloadHelper.getAuthenticatedInputStreamForUrl(url).close();
				} catch (Exception e) { // catches exceptions for opening and closing the InputStream
					if (callback != null) {
						callback.onFailed(UpgradeStatus.IMAGE_DOWNLOAD_FAILED_SERVER_CERTIFICATE_ISSUE);
					}
					Log.e(TAG, "Image SSL issue: " + e.getMessage());
					return;
				}
				try {
					Thread.sleep(3000); // short pause before reporting the verification as finished
				} catch (InterruptedException e) {} // sleep was interrupted, no problem here

				if (callback != null) {
					callback.onFinished();
				}
			}
		}
		.start();
	}
	
	// ---------------------------------- //
	// -------- download handling ------- //
	// ---------------------------------- //
	protected void sendUrlToDownloadManager(final String url) {
		Log.d(TAG, "sendUrlToDownloadManager(): " + url);
		verifyImageServerCertificate(url, new NikoDownloadHelper.EasyCallback() {
			
			@Override
			public void onStarted() {
				UpgradeStateBroadcaster.getInstance(getApplicationContext()).broadcastStatus(UpgradeStatus.IMAGE_DOWNLOAD_SERVER_VERIFICATION_STARTED);
			}
			
			@Override
			public void onFailed(UpgradeStatus status) {
				UpgradeStateBroadcaster.getInstance(getApplicationContext()).broadcastStatus(status);
			}
			
			@Override
			public void onFinished() {
				UpgradeStateBroadcaster.getInstance(getApplicationContext()).broadcastStatus(UpgradeStatus.IMAGE_DOWNLOAD_SERVER_VERIFICATION_FINISHED);
				// server verified, start the actual download
				startDownloading(url);
			}
		});
	}
	
	/**
	 * Registers the completion receiver before enqueueing so an early completion is not missed. It
	 * then registers the low-storage receiver, resets the flag, enqueues, and starts a fresh
	 * progress thread for the new id. Any exception while building or enqueueing the request, such
	 * as from parsing the URL, is broadcast as IMAGE_DOWNLOADED_ERROR.
	 */
	protected void startDownloading(String url) {
		Log.d(TAG, "startDownloading(): " + url);
		// now when the download completes, the BroadcastReceiver that we created is automatically invoked
		// @see mDownloadCompletedReceiver
		getApplicationContext().registerReceiver(mDownloadCompletedReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		
		// now use download manager to start the actual download
		try {
			Uri uri = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setTitle("Downloading upgrade...");
			request.setDestinationUri(Uri.parse("file://" + DOWNLOAD_PATH));
			// The request carries an HTTP Basic Authorization header built by Base64-encoding a
			// fixed string.
			String basicAuth = "Basic " + Base64.encodeToString("USERNAME:PASSWORD".getBytes(), Base64.DEFAULT);
			request.addRequestHeader("Authorization",basicAuth);
			
			//		Set up error handling
			getApplicationContext().registerReceiver(mDeviceStorageLowReceiver, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW));
			// Reset after the receiver is registered and before enqueue, so a flag left from an
			// earlier download cannot mark this one as a space error.
			setDownloadWasCancelledByLowStorage(false);
			
			mDownloadID = mDownloadManager.enqueue(request);
			Log.d(TAG, "downloadID : "+ mDownloadID);
			// An older poller that is still alive is interrupted. In its loop this only cuts the
			// current sleep short; the new thread polls the new id.
			if (mProgressThread!=null && mProgressThread.isAlive()){
				mProgressThread.interrupt();
			}
			// start thread to monitor download progress
			mProgressThread = new DownloadManagerProgressThread(mDownloadManager, mDownloadID);
			mProgressThread.start();
		} catch (Exception e) {
			Log.e(TAG, "sendUrlToDownloadManager() exception: ", e);
			UpgradeStateBroadcaster.getInstance(getApplicationContext()).broadcastStatus(UpgradeStatus.IMAGE_DOWNLOADED_ERROR);
		}
	}
	protected void setDownloadWasCancelledByLowStorage(boolean wasCancelledByLowStorage) {
		Log.d(TAG, "setDownloadWasCancelledByLowStorage() : " + wasCancelledByLowStorage);
		mDownloadWasCancelledByLowStorage  = wasCancelledByLowStorage;
	}

	/**
	 * Unregistering a receiver that is not registered throws, and the exception is swallowed. This
	 * lets these helpers be called from several end paths, in any order and more than once.
	 */
	protected void unregisterDownloadReceiver() {
		if (mDownloadCompletedReceiver!=null) {
			try{
				getApplicationContext().unregisterReceiver(mDownloadCompletedReceiver);
			} catch (Exception e) {}
		}
	}
	protected void unregisterLowStorageReceiver(){
		if (mDeviceStorageLowReceiver!=null) {
			try{
				getApplicationContext().unregisterReceiver(mDeviceStorageLowReceiver);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Removes the download by mDownloadID and returns the count from DownloadManager.remove, or -1
	 * when the manager was never obtained.
	 */
	protected int cancelCurrentDownload() {
		Log.d(TAG, "cancelCurrentDownload()");
		return (mDownloadManager != null) ? mDownloadManager.remove(mDownloadID) : -1 ;
	}

	/**
	 * Used when the download stays paused too long. It reports IMAGE_DOWNLOAD_FAILED and drops
	 * both receivers without going through handleDownloadCompletedEvent.
	 */
	protected void handleWrongUrlInDownloadManager() {
		Log.d(TAG, "handleWrongUrlInDownloadManager()");
		UpgradeStateBroadcaster.getInstance(getApplicationContext()).broadcastStatus(UpgradeStatus.IMAGE_DOWNLOAD_FAILED);
		unregisterDownloadReceiver();
		unregisterLowStorageReceiver();
	}

	/**
	 * stopProgress only clears the thread's loop flag, so the thread leaves its loop after its
	 * current sleep of up to five seconds.
	 */
	protected void stopAndCleanProgress() {
		Log.d(TAG, "stopAndCleanProgress()");

		if (mProgressThread != null && mProgressThread.isAlive()) {
			mProgressThread.stopProgress();
		}
		unregisterDownloadReceiver();
		unregisterLowStorageReceiver();
	}

	/**
	 * Polls the DownloadManager row for one id, because DownloadManager broadcasts only on
	 * completion. Each pass reads bytes so far, total size and status, acts on the status, then
	 * sleeps five seconds. mDownloading ends the loop and is cleared by each terminal case or by
	 * stopProgress.
	 */
	class DownloadManagerProgressThread extends Thread {
		// ---------------------------------- //
		// ---- member variables/constants --- //
		// ---------------------------------- //
		long mDownloadId;
		boolean mDownloading = true;
		
		boolean mIsSizeValidated = false;
		
		/**
		 * Pauses are counted per poll and never reset. Ten paused polls, about fifty seconds and
		 * not necessarily in a row, end the download as a wrong URL.
		 */
		static final int MAX_PAUSE_COUNTER = 10;
		int pauseCounter = 0;
		
		// ---------------------------------- //
		// ---------- construction ---------- //
		// ---------------------------------- //
		DownloadManagerProgressThread(
				DownloadManager downloadManager,
				long downloadId) {
			// This assigns the outer class's mDownloadManager, since the thread declares no field
			// of that name.
			mDownloadManager = downloadManager;
			mDownloadId = downloadId;
		}

		// ---------------------------------- //
		// ------------ run ----------------- //
		// ---------------------------------- //
		@Override
		public void run() {
			mDownloading = true;
			pauseCounter = 0;
			
			//while loop to allow subsequent query of the download status until the download is completed
			//the download manager will only broadcast an intent when the download is completed
			//so the query method needs to be called regularly
			while (mDownloading) {
				DownloadManager.Query q = new DownloadManager.Query();
				q.setFilterById(mDownloadId);
				
				Cursor cursor = mDownloadManager.query(q);
				
				// No row means the download is gone, as after remove, and
				// handleDownloadCompletedEvent then reports either a space error or a download
				// error.
				if (cursor == null || !cursor.moveToFirst()) {
					mDownloading = false;
					Log.d(TAG, "cursor is null, download failed");
					handleDownloadCompletedEvent(getApplicationContext());
					// continue skips the sleep and re-tests mDownloading, which is now false, so
					// the loop ends at once.
					continue;
				}

				long bytes_downloaded;
				long bytes_total;
				int status;
				try {
					bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)); 
					cursor.close();
				} catch (CursorIndexOutOfBoundsException e) {
					Log.w(TAG, "DownloadManagerProgressThread exception: " + e);
					mDownloading = false;
					handleDownloadCompletedEvent(getApplicationContext());
					continue;
				}
				
				Log.d(TAG, "status: " + statusMessage(status));

				switch (status) {
				case DownloadManager.STATUS_FAILED:
					mDownloading = false;
					handleDownloadCompletedEvent(getApplicationContext());
					break;
				case DownloadManager.STATUS_PAUSED:
					pauseCounter++;
					if (pauseCounter >= MAX_PAUSE_COUNTER) {
						mDownloading = false;
						// The loop ends here, so removing the row afterwards does not lead this
						// thread into its missing-row path.
						handleWrongUrlInDownloadManager();
						cancelCurrentDownload();
					}
					break;
				case DownloadManager.STATUS_PENDING:
					break;
				case DownloadManager.STATUS_RUNNING:
					// Free space is checked once, on the first running poll, when the total size
					// is reported.
					if (!mIsSizeValidated) {
						mIsSizeValidated = true;
						
						Log.d(TAG, "downloadable size: " + bytes_total);
						long freeSpace = FreeSpaceChecker.getFreeSpace(UpgradeConstants.IMAGE_PATH);
						Log.d(TAG, "free space: " + freeSpace);
						
						// For example, 200,000,000 bytes to download with 150,000,000 free cancels
						// the download. Equal values also cancel, because the comparison is <=.
						if (freeSpace <= bytes_total) {
							Log.d(TAG, "not enough space, cancelling...");
							setDownloadWasCancelledByLowStorage(true);
							cancelCurrentDownload();
							mDownloading = false;
							stopAndCleanProgress();
							// This break leaves the switch, skipping the progress broadcast for
							// this poll.
							break;
						}
					}
					
					// The percentage is truncated toward zero. For example, 37,500,000 of
					// 150,000,000 bytes gives 25.
					int progress = (int)((double) bytes_downloaded / (double) bytes_total * 100d);
					Log.d(TAG, "download progress: " + progress);
					UpgradeStateBroadcaster.getInstance(getApplicationContext()).broadcastStatusWithProgress(UpgradeStatus.IMAGE_DOWNLOAD_PROGRESS, progress);
					break;
				case DownloadManager.STATUS_SUCCESSFUL:
					// completion is reported by mDownloadCompletedReceiver
					mDownloading = false;
					break;
				default:
					break;
				}
				try {
					// poll the download state every 5 seconds
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void stopProgress() {
			mDownloading = false;
		}

		/**
		 * Used for log text only. Unknown status codes keep the default message.
		 */
		private String statusMessage(int status) {
			String statusString = "Download is nowhere in sight";
			switch (status) {
			case DownloadManager.STATUS_FAILED:
				statusString = "Download failed!";
				break;
			case DownloadManager.STATUS_PAUSED:
				statusString = "Download paused!";
				break;
			case DownloadManager.STATUS_PENDING:
				statusString = "Download pending!";
				break;
			case DownloadManager.STATUS_RUNNING:
				statusString = "Download in progress!";
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				statusString = "Download complete!";
				break;
			default:
				break;
			}
			return statusString;
		}
	}

	
	/**
	 * dirFile is the upgrade.zip file itself, not a directory. The result of delete is not
	 * checked.
	 */
	public void cleanDownloadFolder() {
		Log.d(TAG, "cleanDownloadFolder()");
		File dirFile = new File(DOWNLOAD_PATH);
		if (dirFile.exists()) {
			dirFile.delete();
			Log.d(TAG, "File exists, now it is deleted");
		}
	}
}
