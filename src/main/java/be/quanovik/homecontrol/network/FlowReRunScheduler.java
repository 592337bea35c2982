/*
 * Keeps one repeating wake-up alarm that tells a callback when a foreground or background interval
 * has passed. createInstance builds the singleton and registers an inner receiver for both alarm
 * actions. doForegroundReschedule or doBackgroundReschedule replaces any earlier alarm, and stop
 * cancels it. On each alarm the receiver holds a CPU wake lock and a Wi-Fi lock for WAKELOCK_TIME,
 * then dispatches to the callback by action.
 */
package be.quanovik.homecontrol.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.log.NikoLog;

public class FlowReRunScheduler {
	private static final String TAG = "FlowReRunScheduler";
	protected final Context mContext;
	protected WifiManager mWifiManager;
	protected PowerManager mPowerManager;
	protected AlarmManager alarmManager;

	protected FlowReRunSchedulerCallback mCallback;

	protected SchedulerReceiver schedulerReceiver;

	protected static final int FOREGROUND_TIME = 60000; // 1 minute
	protected static final int BACKGROUND_TIME = 600000; // 10 minutes
	protected static final long WAKELOCK_TIME = 10000; // 10 seconds

	/**
	 * Null until createInstance runs; each call replaces it with a new scheduler that registers
	 * its own receiver.
	 */
	private static FlowReRunScheduler instance;

	private FlowReRunScheduler(Context context, FlowReRunSchedulerCallback callback) {
		mContext = context;
		mCallback = callback;
		mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		schedulerReceiver = new SchedulerReceiver();

		IntentFilter foregroundFilter = new IntentFilter(SchedulerReceiver.SCHEDULE_FOREGROUND);
		IntentFilter backgroundFilter = new IntentFilter(SchedulerReceiver.SCHEDULE_BACKGROUND);

		context.registerReceiver(schedulerReceiver, foregroundFilter);
		context.registerReceiver(schedulerReceiver, backgroundFilter);
	}

	public static FlowReRunScheduler createInstance(Context context, FlowReRunSchedulerCallback callback){
		instance = new FlowReRunScheduler(context, callback);
		return getInstance();
	}

	public static FlowReRunScheduler getInstance() {
		return instance;
	}

	public synchronized void doForegroundReschedule() {
		NikoLog.d(TAG, "doForegroundReschedule");
		reschedule(SchedulerReceiver.SCHEDULE_FOREGROUND, FOREGROUND_TIME);
	}

	public synchronized void doBackgroundReschedule() {
		NikoLog.d(TAG, "doBackgroundReschedule");
		// touch builds keep the foreground interval in the background
		reschedule(SchedulerReceiver.SCHEDULE_BACKGROUND, BuildConfig.IS_TOUCH ? FOREGROUND_TIME : BACKGROUND_TIME);
	}

	/**
	 * The only alarm this scheduler tracks. Foreground and background share it, so scheduling one
	 * kind cancels the other.
	 */
	private PendingIntent lastPendingIntent;

	/**
	 * The alarm first fires one interval from now, then repeats at that interval on the wall clock
	 * and wakes the device. Example: foreground fires at now + 60,000 ms and every 60,000 ms after
	 * that; background usually uses 600,000 ms.
	 */
	private void reschedule(String intentString, long time) {
		NikoLog.d(TAG, "reschedule: " + intentString);
		if (lastPendingIntent != null)
			alarmManager.cancel(lastPendingIntent);

		Intent intent = new Intent(intentString);
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any pending broadcast for the same
		// action with this new one.
		lastPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, time, lastPendingIntent);
	}

	/**
	 * Cancels the alarm but keeps the reference, so a repeated stop cancels again and a later
	 * reschedule still works.
	 */
	public void stop() {
		if (lastPendingIntent != null) {
			NikoLog.d(TAG, "stop()");
			alarmManager.cancel(lastPendingIntent);
		} else {
			NikoLog.d(TAG, "lastPendingIntent is null : probably not started");
		}
	}

	/**
	 * Non-static, so it uses the outer scheduler's managers and callback.
	 */
	private class SchedulerReceiver extends BroadcastReceiver {
		public static final String SCHEDULE_FOREGROUND = "be.quanovik.homecontrol.SCHEDULE_FOREGROUND";
		public static final String SCHEDULE_BACKGROUND = "be.quanovik.homecontrol.SCHEDULE_BACKGROUND";

		protected PowerManager.WakeLock wakelock;
		protected WifiManager.WifiLock mWifiLock;

		public SchedulerReceiver() {
			int wifiLockType;
			//Acquire a WifiLock that remains active even when device is in
			//sleep mode.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
				wifiLockType = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
			else
				wifiLockType = WifiManager.WIFI_MODE_FULL;

			mWifiLock = mWifiManager.createWifiLock(wifiLockType, "SchedulerReceiver");
			// Without reference counting, a single release drops the lock however many times it
			// was acquired.
			if (mWifiLock != null)
				mWifiLock.setReferenceCounted(false);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == null)
				return;

			Log.d(TAG, "Alarm received: " + intent.getAction());

			// A new lock pair is taken only when none is held, so alarms that arrive inside the
			// ten-second window reuse the current hold instead of stacking locks.
			if (wakelock == null || !wakelock.isHeld()) {
				wakelock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SchedulerReceiver");
				wakelock.acquire();

				mWifiLock.acquire();

				// The Handler binds to the thread running onReceive, which is the main thread for
				// a context-registered receiver, and releases both locks WAKELOCK_TIME ms later.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						wakelock.release();
						wakelock = null;

						mWifiLock.release();
					}
				}, WAKELOCK_TIME);
			}

			// Actions other than the two schedule actions still take the locks but reach no
			// callback.
			if (intent.getAction().equals(SCHEDULE_BACKGROUND))
				mCallback.onBackgroundReScheduleHappened();
			else if (intent.getAction().equals(SCHEDULE_FOREGROUND))
				mCallback.onForegroundReScheduleHappened();
		}
	}
}
