package be.quanovik.homecontrol.upgrade;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import be.quanovik.homecontrol.nacs.utils.IdentifierUtils;
import be.quanovik.homecontrol.upgrade.metadata.MetaDataDownloaderThread;
import be.quanovik.homecontrol.upgrade.metadata.MetaDataListDownloaderThread;
import be.quanovik.homecontrol.upgrade.metadata.MetadataDownloaderCallback;
import be.quanovik.homecontrol.upgrade.metadata.MetadataListDownloaderCallback;
import be.quanovik.homecontrol.upgrade.metadata.UpgradeMetadata;
import be.quanovik.homecontrol.upgrade.metadata.UpgradeMetadataList;
import be.quanovik.homecontrol.upgrade.service.UpgradeStateBroadcaster;
import be.quanovik.homecontrol.utils.Log;

import java.util.Date;
import java.util.Random;

/**
 * Upgrade system:
 *
 * MetaDataListDownloaderThread status:
 * | -- onDownloadFailed(UpgradeStatus status)
 * | -- onDownloadSuccess(UpgradeMetadataList metaDataList)
 *
 * MetaDataDownloaderThread status:
 * | -- onDownloadFailed(UpgradeStatus status)
 * | -- onDownloadSuccess(UpgradeMetadata metaData)
 *
 */

public class UpgradeScheduler implements MetadataDownloaderCallback {

    private static final String TAG = "UpgradeScheduler";

    /**
     * Intent broadcasted when the upgrade alarm is triggered
     */
    public final static String UPGRADE_PERIODIC_ALARM_INTENT = "be.quanovik.homecontrol.upgrade.UpgradeScheduler.UPGRADE_PERIODIC_ALARM_INTENT";

    public final static long SNOOZE_ONE_HOUR = 1000*3600; // 3600000 ms
    public final static long SNOOZE_ONE_DAY = 24*SNOOZE_ONE_HOUR;
    public final static long SNOOZE_ONE_WEEK = 7*SNOOZE_ONE_DAY;

    /**
     * Default snooze period: 24 hours
     */
    public final static long SNOOZE_DEFAULT = SNOOZE_ONE_DAY;

    /**
     * Default periodic alarm interval: 24 hours
     */
    protected final static long DEFAULT_ALARM_INTERVAL = SNOOZE_ONE_DAY;


    /**
     * Periodic alarm interval in milliseconds
     */
    protected static long ALARM_INTERVAL = DEFAULT_ALARM_INTERVAL;

    /**
     * Random generator
     */
    protected Random mRandomGenerator;

    /**
     * Max and min limits for randomizing alarm interval start time.
     */
    protected static int RANDOM_MINUTES_MIN = 1;
    protected static int RANDOM_MINUTES_MAX = 60;

    protected static UpgradeScheduler mInstance;

    /**
     * Download thread to retrieve upgrade configuration.
     */
    protected MetaDataDownloaderThread mDownloaderThread;

    /**
     * Download thread to retrieve list of available meta data filenames
     */
    protected MetaDataListDownloaderThread mListDownloaderThread;

    /**
     * Last downloaded meta data list
     */
    protected UpgradeMetadataList mCurrentMetaDataList;

    /**
     * Last downloaded meta data
     */
    protected UpgradeMetadata mCurrentMetaData;

    /**
     * Pending intent for the periodic alarm
     */
    protected PendingIntent mPendingAlarmIntent;

    /**
     * Alarm intent
     */
    protected Intent mAlarmIntent;

    /**
     * Alarm manager
     */
    protected AlarmManager mAlarmManager;

    /**
     * Application context
     */
    protected Context mContext;

    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(UPGRADE_PERIODIC_ALARM_INTENT)) {
                    Log.d(TAG, "alarm received: UPGRADE_PERIODIC_ALARM_INTENT()");

                    if (mListDownloaderThread != null)
                        mListDownloaderThread.interrupt();
                    // Broadcast before the list download starts. This status is listed as not
                    // allowed to wake the device.
                    UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(UpgradeStatus.PERIODIC_ALARM_SCHEDULED);

                    mListDownloaderThread = new MetaDataListDownloaderThread(new MetadataListDownloaderCallback() {
                        @Override
                        public void onDownloadFailed(UpgradeStatus status) {
                            // Reads the field, so a failure is dropped whenever the thread held
                            // there has been interrupted, such as by cancelDownload.
                            if (mListDownloaderThread.isInterrupted())
                                return;
                            UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(status);
                        }

                        @Override
                        public void onDownloadSuccess(UpgradeMetadataList metaDataList) {
                            // Stored before the checks, so getCurrentMetaDataList can return null
                            // after a null list.
                            mCurrentMetaDataList = metaDataList;
                            if (metaDataList == null) {
                                UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(UpgradeStatus.METADATA_LIST_NULL);
                                return;
                            }
                            if (metaDataList.getLatestUpgradeVersion() == null) {
                                UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(UpgradeStatus.METADATA_LIST_NO_LATEST_DIR);
                                return;
                            }

                            // Any earlier metadata download is interrupted before a new one
                            // starts, and results return to this scheduler's callbacks.
                            if (mDownloaderThread != null)
                                mDownloaderThread.interrupt();
                            mDownloaderThread = new MetaDataDownloaderThread(metaDataList.getLatestUpgradeVersion().getDir(), UpgradeScheduler.this);
                            mDownloaderThread.start();
                        }
                    });
                    mListDownloaderThread.start();
                }
            }
        }
    };

    /**
     * Constructor
     * @param context: application context
     */
    protected UpgradeScheduler(Context context) {
        mContext = context;

        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mAlarmIntent = new Intent(UpgradeScheduler.UPGRADE_PERIODIC_ALARM_INTENT);
        // Request code 0 with the same action gives the same PendingIntent each time, so
        // cancelAlarm and later init calls act on this one alarm.
        mPendingAlarmIntent = PendingIntent.getBroadcast(mContext, 0, mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRandomGenerator = new Random();

        // Seeding must come before the first getRandomMinuteInMillis call, or the startup offset
        // would come from the unseeded generator.
        setRandomSeed();
        // Example: a random 30 minutes gives 86,400,000 + 1,800,000 = 88,200,000 ms between
        // checks.
        setAlarmInterval(DEFAULT_ALARM_INTERVAL + getRandomMinuteInMillis());
        // Alarms reach this scheduler only while the receiver stays registered on the given
        // context.
        registerAlarmReceiver();
    }

    /**
     * Seed the random generator with the last two bytes of the MAC address
     */
    protected void setRandomSeed() {
        Log.d(TAG, "setRandomSeed()");
        // init random generator
        String mac = IdentifierUtils.getMacAddress(mContext);
        Log.d(TAG, "MAC: " + mac);
        String[] macSplit = null;
        if (mac != null)
            macSplit = mac.split(":");
        if (macSplit == null || macSplit.length != 6)
            return;

        // The seed is the last two MAC octets read as one hex number. For example, "a1" and "b2"
        // give 0xa1b2 = 41394. Each device therefore keeps the same sequence of offsets, and
        // devices with different addresses tend to differ.
        String hexString = macSplit[4] + macSplit[5];
        // Without a six-part address, or when parseLong throws on non-hex text, the generator
        // keeps its default seed and the exception is dropped.
        try {
            long seed = Long.parseLong(hexString, 16);
            mRandomGenerator.setSeed(seed);
            Log.d(TAG, "seed: " + "hex:"+hexString + ", dec: " + seed);
        }
        catch(Exception e) {
        }
    }


    protected int getRandomMinute() {
        // Returns 1 to 59 inclusive. nextInt(59) yields 0..58 and 1 is added, so
        // RANDOM_MINUTES_MAX itself is never returned.
        int randomMin = RANDOM_MINUTES_MIN + mRandomGenerator.nextInt(RANDOM_MINUTES_MAX - RANDOM_MINUTES_MIN);
        Log.d(TAG, "randomMin: " + randomMin);
        return randomMin;
    }

    protected long getRandomMinuteInMillis() {
        // Stays within int range, at most 59 * 60,000 = 3,540,000 ms.
        return getRandomMinute() * 60*1000;
    }

    /**
     * Get singleton instance
     * @param context: application context
     * @return UpgradeScheduler instance
     */
    public static UpgradeScheduler getInstance(Context context) {
        // The context from the first call is kept for the instance's whole life, and contexts
        // passed later are ignored.
        if (mInstance == null)
            mInstance = new UpgradeScheduler(context);
        return mInstance;
    }


    /**
     * Init alarm settings.
     */
    public void init() {
        init(false);
    }

    /**
     * Init alarm settings
     * @param forceUpgradeNow: immediate alarm trigger if true
     */
    public void init(boolean forceUpgradeNow) {
        Log.d(TAG, "init() withoutIntervalDelay: " + forceUpgradeNow);

        long delayMillisec = forceUpgradeNow ? 0 : ALARM_INTERVAL;
        long firstScheduledTimeInMillis = System.currentTimeMillis() + delayMillisec;

        Log.d(TAG, "first scheduled time: " + firstScheduledTimeInMillis);
        Log.d(TAG, "first scheduled time in date: " + new Date(firstScheduledTimeInMillis));
        Log.d(TAG, "init() delay: " + delayMillisec);

        // RTC does not wake the device, so the alarm is delivered once the device is awake, and
        // inexact repeating lets the system shift deliveries. ALARM_INTERVAL is both the first
        // delay and the repeat period.
        mAlarmManager.setInexactRepeating(AlarmManager.RTC, firstScheduledTimeInMillis, ALARM_INTERVAL, mPendingAlarmIntent);
        Log.d(TAG, "alarm registered");
    }


    /**
     * Register alarm receiver that listen for periodic alarms
     */
    private void registerAlarmReceiver() {
        Log.d(TAG, "registerAlarmReceiver()");
        if (mContext != null && mBroadcastReceiver != null) {
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(UPGRADE_PERIODIC_ALARM_INTENT));
            Log.d(TAG, "registerAlarmReceiver() ok");
        }
    }

    /**
     * Unregister alarm receiver
     */
    private void unregisterReceiver() {
        Log.d(TAG, "unregisterReceiver()");
        if (mContext != null && mBroadcastReceiver != null)
            mContext.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Cancel (stop) scheduled alarm
     */
    protected void cancelAlarm() {
        Log.d(TAG, "cancelAlarm()");
        if (mPendingAlarmIntent != null)
            mAlarmManager.cancel(mPendingAlarmIntent);
    }

    /**
     * Set alarm interval in milliseconds
     * @param interval: interval in milliseconds
     */
    protected void setAlarmInterval(long interval) {
        Log.d(TAG, "setAlarmInterval(): " + interval);
        // Static, so the value is shared by every instance and read by the next init call.
        // Changing it alone does not move an alarm already set.
        ALARM_INTERVAL = interval;
    }

    /**
     * Snooze upgrade check for time interval.
     * @param interval: time in milliseconds
     */
    public void snoozeAlarm(long interval) {
        Log.d(TAG, "snoozeAlarm(): " + interval);

        // schedule new time
        cancelAlarm();
        // Must be set before init, which uses it for both the first delay and the repeat period of
        // the new alarm. The reset that follows only affects later init calls.
        setAlarmInterval(interval);
        init();

        // restore default random interval for subsequent intervals
        setAlarmInterval(DEFAULT_ALARM_INTERVAL + getRandomMinuteInMillis());
    }

    /**
     * Schedule an immediate upgrade check
     */
    public void upgradeNow() {
        // The interval is reset before init(true), so the immediate check is followed by repeats
        // at the default interval plus a fresh random offset.
        Log.d(TAG, "upgradeNow()");

        // schedule immediate upgrade check
        cancelAlarm();

        // restore default random interval for subsequent intervals
        setAlarmInterval(DEFAULT_ALARM_INTERVAL + getRandomMinuteInMillis());

        // init upgrade scheduler with immediate run
        init(true);
    }


    /* =====================================
     * Callbacks from upgrade configuration download worker threads:
     */

    /**
     * Meta data download failed.
     * @param status: upgrade failure status.
     */
    public void onDownloadFailed(UpgradeStatus status) {
        UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(status);
    }

    /**
     * Meta data downloaded successful.
     * @param data: UpgradeMetadata instance
     */
    public void onDownloadSuccess(UpgradeMetadata data) {
        // Stored before broadcasting so a listener reacting to METADATA_DOWNLOADED can read it
        // through getCurrentMetaData.
        mCurrentMetaData = data;
        UpgradeStateBroadcaster.getInstance(mContext).broadcastStatus(UpgradeStatus.METADATA_DOWNLOADED);
    }
    /* ===================================== */



    /* =====================================
     * Getters
     */

    /**
     * Get UpgradeMetadata
     * @return UpgradeMetadata instance
     */
    public UpgradeMetadata getCurrentMetaData() {
        return mCurrentMetaData;
    }

    /**
     * Get UpgradeMetadataList
     * @return UpgradeMetadataList instance
     */
    public UpgradeMetadataList getCurrentMetaDataList() {
        return mCurrentMetaDataList;
    }

    /**
     * Cancel ongoing meta data downloads.
     *
     */
    public void cancelDownload() {
        // Only requests interruption. The scheduled alarm stays set and starts new downloads when
        // it next fires.
        if (mDownloaderThread != null)
            mDownloaderThread.interrupt();
        if (mListDownloaderThread != null)
            mListDownloaderThread.interrupt();
    }
    /* ===================================== */


}
