/*
 * Runs a single shared SIP client on top of AmsipTask: it registers with the gateway, places and
 * receives calls, and drives audio, screen, ringtone and the incoming-call screen from stack
 * events. Public methods only post a message code to ServiceHandler, whose background thread runs
 * the matching *Inside method, so requests are handled one at a time in posting order; arguments
 * for calls, terminations and ignores travel in fields set just before posting. Stack events
 * arrive on a second thread through MessageHandler, which routes them by registration, call or
 * subscription id. Calls live in mAmsipCalls with state 0 new, 1 provisional, 2 established and 3
 * ended, and listeners hear of each change. init() must run first, since it creates both threads
 * and queues initialization, account setup and layer start in that order; an alarm refreshes
 * registration at four fifths of its interval, and a one-second watchdog turns a stuck Connecting
 * status into Error.
 */
package com.beldanix.vbyantisip;

import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.IncomingCallActivity;
import be.quanovik.homecontrol.models.VdsButton;
import be.quanovik.homecontrol.nacs.gateway.GatewayAPI;
import be.quanovik.homecontrol.nacs.gateway.GatewayManager;
import be.quanovik.homecontrol.nacs.tasks.IdentifyCallTask;
import be.quanovik.homecontrol.nacs.utils.IdentifierUtils;
import be.quanovik.homecontrol.nacs.utils.RegistrationStatus;
import be.quanovik.homecontrol.network.ConnectivityLogger;
import be.quanovik.homecontrol.utils.BusProvider;
import be.quanovik.homecontrol.utils.Logger;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import com.beldanix.amsip.AmsipAccount;
import com.beldanix.amsip.AmsipBroadcastReceiver;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AmsipWakeLock;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;
import com.beldanix.amsip.SessionAnswer;
import com.squareup.otto.Produce;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Installed as the uncaught-exception handler of both handler threads, so a crash on either ends
 * in uncaughtException below.
 */
public class AmSipManager implements Thread.UncaughtExceptionHandler {

    /**
     * Tick limit for the Connecting watchdog: connectingTimer fires every 1000 ms, so 60 ticks
     * still in Connecting, about one minute, turn the status into Error.
     */
    private final static int MAX_CONNECTING_COUNT_SEC = 60;
    /**
     * Notification id cancelled through AmsipService when an incoming call is acknowledged, or
     * closed after being established.
     */
    public static final int VOIPBYANTISIP_INCOMING_CALL_ID=2;
    /**
     * Action shared by the refresh alarm's PendingIntent and the IntentFilter of the inner
     * receiver; both sides must use the same string for the alarm to reach it.
     */
    public final static String AMSIP_ALARM_WAKEUP = "com.vbyantisip.AMSIP_ALARM_WAKEUP";
    private static final String TAG = "AmSipManager";
    /**
     * Milliseconds the identify callback sleeps before launching IncomingCallActivity.
     */
    private static final int DELAY_INCOMING_CALL = 1;

    protected Context mContext=null;
    
    /**
     * Call and registration observers; add, remove and every notify lock on this list itself, so a
     * notification pass never interleaves with an add or remove. initInside and destroyInside
     * clear it.
     */
    private final List<IAmsipServiceListener> mListeners = new ArrayList<IAmsipServiceListener>();
    protected AmsipTask mAmsipTask;
    
    /**
     * Known calls, null until initInside creates it and again after destroyInside. An entry stays
     * here through state 3 until a RELEASED event or StopAmsipLayerInside drops it; states are 0
     * new, 1 provisional response seen, 2 established, 3 ended.
     */
    protected List<AmsipCall> mAmsipCalls = null;
    
    /**
     * Limit on calls with cid > 0 and state <= 2; at 1, any such call makes a new outgoing call
     * return -998 and a new incoming INVITE get 486.
     */
    protected int mMaxConcurentCall = 1;
    /**
     * Rebuilt by configureAccountInside from the gateway address and client id; its register
     * interval sets both the refresh interval and the alarm timing.
     */
    protected AmsipAccount mAccount;

    protected SharedPreferences mConfiguration = null;
    protected LockManager mLockManager = null;
    protected SensorManager mSensorManager = null;
    protected PowerManager mPowerManager = null;

    /**
     * Alarm-driven registration refresh: each onReceive refreshes the registration if one exists
     * and then arms the next alarm, so the chain keeps itself going until CancelAlarm. As an inner
     * class it reads registration_id and mAccount of the manager.
     */
    public class AmsipAlarmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, "AmsipAlarmBroadcastReceiver onReceive");
            // registration_id is 0 before the layer starts and after it stops; the refresh is
            // skipped then, but the alarm below is still re-armed.
            if (registration_id > 0) {
                mAmsipTask.amregisterrefresh(registration_id, mAccount.getRegisterInterval());
            }
            // With the 900 s interval set in configureAccountInside this passes delay 720 and
            // window 180 (integer division), so the next refresh falls between 540 s and 720 s
            // from now, well inside the 900 s interval.
            mAmsipAlarmBroadcastReceiver.SetAlarm(mContext,  
                    mAccount.getRegisterInterval()*4/5, mAccount.getRegisterInterval()/5);
        }

        /**
         * delay_sec is the latest firing time and window_sec the span before it in which the
         * system may deliver. The PendingIntent uses request code 0 and the same action each time,
         * so it matches the previous one and AlarmManager replaces the earlier alarm instead of
         * adding another.
         */
        public void SetAlarm(Context context, int delay_sec, int window_sec)
        {
            AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(AMSIP_ALARM_WAKEUP);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
            long now = System.currentTimeMillis();
            // From KitKat, setWindow lets the system batch the wake-up: with 720 and 180 the
            // window starts at now + 540000 ms and lasts 180000 ms. Older releases get an exact
            // alarm at now + delay_sec seconds.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // the window ends at delay_sec
                am.setWindow(AlarmManager.RTC_WAKEUP, now + (delay_sec - window_sec)*1000, window_sec*1000, pi);
            }
            else
            {
                am.set(AlarmManager.RTC_WAKEUP, now + delay_sec*1000, pi);
            }
            Log.i(TAG, "AmsipAlarm SetAlarm");
        }

        /**
         * Rebuilds a PendingIntent equal to the one SetAlarm used (same action, request code 0),
         * which is what lets cancel find and remove that alarm.
         */
        public void CancelAlarm(Context context)
        {
            Intent intent = new Intent(AMSIP_ALARM_WAKEUP);
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
            Log.i(TAG, "AmsipAlarm CancelAlarm");
        }
    }
    
    /**
     * Registered dynamically in the constructor and again in initInside; unregistered in
     * destroyInside.
     */
    protected AmsipAlarmBroadcastReceiver mAmsipAlarmBroadcastReceiver = null;

    // Private fields
    protected static AmSipManager mInstance;
    
    /**
     * Handle returned by startRegistration; a value > 0 is required for refresh and stop, and
     * StopAmsipLayerInside resets it to 0.
     */
    protected int registration_id = 0;
    /**
     * Written only through setStatus, so status listeners see each change.
     */
    protected RegistrationStatus mRegistered = RegistrationStatus.Unknown;

    /**
     * Handed to mAmsipTask.start, so stack events are delivered on threadTask.
     */
    protected Handler messageHandler;

    protected AlarmManager mAlarmManager;
    /**
     * PendingIntent of the one-shot 15 s registration check; built by
     * scheduleRegistrationNotificationSender and cancelled by
     * unscheduleRegistrationNotificationSender.
     */
    protected PendingIntent mRegistrationNotificationAlarmPendingIntent;
    
    private static final String AMSIP_REGISTER_STATUS_NOTIFICATION = "com.beldanix.vbyantisip.AMSIP_REGISTER_STATUS_NOTIFICATION";

    /**
     * Delay, from scheduling, after which the current registration status is pushed to
     * AmsipService, unless a successful registration, a stop or destroy cancels the alarm first.
     */
    private static final long NOTIFICATION_CHECK_ALARM_INTERVAL = 15000; // in milliseconds

    /**
     * Runs on threadManager; each *Inside method runs here one message at a time, in the order the
     * public wrappers posted them.
     */
    protected ServiceHandler mServiceHandler;
    private HandlerThread threadManager;
    private HandlerThread threadTask;

    /**
     * Level passed to each amreset call.
     */
    private static final int AMSIP_DEBUG_LEVEL = 6;

    protected AmSipTaskConfigurator mSipTaskConfigurator;

    private TimerTask timerTask;

    private Timer timer;

    /**
     * Stores the application context rather than the passed one, so the long-lived singleton holds
     * no Activity. Creating the instance registers the refresh receiver and starts the 5 s poke
     * timer but creates no handler threads; until init() runs, sendMessageToHandler drops every
     * request.
     */
    protected AmSipManager(Context context) {
        NikoLog.d(Topic.NETWORK, "AmSipManager","new AmSipManager()");
        mContext = context.getApplicationContext();
        mAccount = new AmsipAccount();
        mLockManager = LockManager.getInstance(mContext);
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mConfiguration = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        mPowerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);

        mAmsipAlarmBroadcastReceiver = new AmsipAlarmBroadcastReceiver();
        registerAmSipAlarmWakeUpReceiver();
        startTimer();
    }

    /**
     * Posts only the message code; arguments travel in fields. With no ServiceHandler yet (init()
     * not run) the request is logged and dropped. If the handler thread has died, as after an
     * uncaught exception, both threads are quit and nulled first, because initHandlers only
     * rebuilds a thread whose field is null; the message then goes to the new handler, since the
     * field is read again after the rebuild.
     */
    protected void sendMessageToHandler(int message) {
        NikoLog.d(Topic.NETWORK, "AmSipManager", "sendMessageToHandler: " + message);
        if (mServiceHandler != null) {
            if (!mServiceHandler.getLooper().getThread().isAlive()) {
                if (threadManager != null) {
                    threadManager.quit();
                    threadManager = null;
                }
                if (threadTask != null) {
                    threadTask.quit();
                    threadTask = null;
                }
                initHandlers();
            }
            Message msg = mServiceHandler.obtainMessage();
            msg.what = message;
            mServiceHandler.sendMessage(msg);
        }
    }

    /**
     * Lazy singleton; the context is used only by the first call, and later arguments are ignored.
     */
    public static AmSipManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AmSipManager(context);
        }
        return mInstance;
    }

    /**
     * Creates each thread only when its field is null, so repeated calls keep existing threads.
     * getLooper blocks until the new thread has prepared its looper, so both handlers are ready
     * when this returns. synchronized keeps init and a rebuild from sendMessageToHandler from
     * creating a thread twice.
     */
    private synchronized void initHandlers() {
        if (threadManager == null) {
            threadManager = new HandlerThread("AmSipManagerHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
            threadManager.setUncaughtExceptionHandler(this);
            threadManager.start();

            mServiceHandler = new ServiceHandler(threadManager.getLooper());
        }

        if (threadTask == null) {
            threadTask = new HandlerThread("AmSipTaskHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
            threadTask.setUncaughtExceptionHandler(this);
            threadTask.start();

            messageHandler = new MessageHandler(threadTask.getLooper());
        }
    }

    /**
     * Subscribes the inner receiver to AMSIP_ALARM_WAKEUP so broadcasts from SetAlarm reach it.
     */
    protected void registerAmSipAlarmWakeUpReceiver() {
        NikoLog.d(Topic.NETWORK, "AmSipManager","registerReceiver()");
        IntentFilter intFilt = new IntentFilter(AMSIP_ALARM_WAKEUP);
        mContext.registerReceiver(mAmsipAlarmBroadcastReceiver, intFilt);
    }

    /**
     * Queues configureAccountInside on the service thread; the other public wrappers below follow
     * the same pattern.
     */
    protected void configureAccount() {
        NikoLog.d(Topic.NETWORK, "AmSipManager","configureAccount()");
        sendMessageToHandler(MESSAGE_CONFIGURE_ACCOUNT);
    }

    /**
     * Builds the SIP account: the domain is the gateway address, and the client id serves as both
     * user id and password. The fixed 900 s register interval feeds the refresh alarm, and echo
     * cancellation comes from the key_echocancellation preference, default true. The result of
     * isDefined on the last line is not used here; callers check it themselves.
     */
    protected void configureAccountInside() {
        NikoLog.d(Topic.NETWORK, "AmSipManager","configureAccount() param");

        final String serverHost = GatewayAPI.getInstance(mContext).getGatewayAddress();
        mAccount.setDomain(serverHost);
        String value = IdentifierUtils.getClientId(mContext);
        mAccount.setUserid(value);
        mAccount.setPasswd(value);
        mAccount.setIdentity(null);
        mAccount.setOutboundProxy(null);
        mAccount.setTransport("udp");
        mAccount.setRegisterInterval(900);
        mAccount.setEchoCancellation(mConfiguration.getBoolean("key_echocancellation", true));
        mAccount.isDefined();
    }

    public void showInitStateNotification() {
        NikoLog.d(Topic.NETWORK, "AmSipManager","showInitStateNotification()");
        sendMessageToHandler(MESSAGE_SHOW_INIT_NOTIFICATION);
    }

    /**
     * Reports -2 with the SIP error text and sets Error when the account is incomplete; otherwise
     * reports -1 with the starting text, starts the Connecting watchdog and takes the wake lock,
     * which StopAmsipLayerInside releases.
     */
    protected void showInitStateNotificationInside() {
        NikoLog.d(Topic.NETWORK, "AmSipManager","showInitStateNotification() param");
        if (!mAccount.isDefined()) {
            notifyServiceAppStatus(-2, -1,
                    mContext.getString(R.string.nacs_sip_error), true);
            setStatus(RegistrationStatus.Error);
            Logger.log("SIPStatus", "Error");
        } else {
            notifyServiceAppStatus(-1, -1,
                    mContext.getString(R.string.nacs_sip_starting), true);
            setAndMonitorConnectingStatus();
            Logger.log("SIPStatus", "Connecting");
            LockManager.getInstance(mContext).acquireWakeLock();
        }
    }

    /**
     * Forwards to the running AmsipService; if none is running the status is dropped.
     * init_notification is only logged.
     */
    protected void notifyServiceAppStatus(int statusType, int statusCode, String statusValue, boolean init_notification) {
        NikoLog.d(Topic.NETWORK, "AmSipManager","notifyServiceAppStatus(): " + statusType + ", " + statusCode + ", " + statusValue + ", " + init_notification);
        AmsipService service = AmsipService.getService();
        if (service != null)
            service.notifyAppStatus(statusType, statusCode, statusValue);
        else
            NikoLog.w(Topic.NETWORK, "AmSipManager", "mService is null, notification was not sent!");
    }

    /**
     * Runs on a new thread, so the caller does not block while initHandlers waits for both
     * loopers. The four requests are queued in order on one looper, so initInside creates the
     * configurator and AmsipTask before StartAmsipLayerInside uses them, and the account is
     * configured before its state is checked.
     */
    public void init() {
        NikoLog.d(Topic.NETWORK, "AmSipManager","init()");

        new Thread(new Runnable() {
            public void run() {
                initHandlers();
                sendMessageToHandler(MESSAGE_INIT);
                configureAccount();
                showInitStateNotification();
                StartAmsipLayer();
            }
        }).start();
    }

    /**
     * Registers on the event bus, where getStatus acts as producer, and sets up audio, ear-piece
     * preferences, the configurator and the AmsipTask. Listeners added before this point are
     * cleared, while an existing call list is kept.
     */
    protected void initInside() {
        NikoLog.d(Topic.NETWORK, "AmSipManager","init() param");
        // register on the event bus
        BusProvider.getBus().register(this);

        SipAudioManager.getInstance(mContext).init();

        initEarPieceMode();

        mListeners.clear();
        if (mAmsipCalls == null) mAmsipCalls = new ArrayList<AmsipCall>();

        mSipTaskConfigurator = AmSipTaskConfigurator.getInstance(AmSipManager.this);

        AmsipWakeLock.configureAmsipWakeLock(mContext);

        mSipTaskConfigurator.init();
        mAmsipTask = AmsipTask.getAmsipTask();

        // The constructor has already registered the receiver; unregistering first leaves exactly
        // one registration, and catching IllegalArgumentException covers the case where it is not
        // registered, such as after destroyInside.
        try {
            mContext.unregisterReceiver(mAmsipAlarmBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            NikoLog.d(TAG, "mAmsipAlarmBroadcastReceiver was not registered");
        }
        registerAmSipAlarmWakeUpReceiver();
    }

    /**
     * Runs its check once: key_haveearpiecemode_set marks it done. A proximity sensor counts as a
     * smartphone and leaves key_haveearpiecemode as it is. Without one, the hidden PowerManager
     * method getSupportedWakeLockFlags and field PROXIMITY_SCREEN_OFF_WAKE_LOCK are read by
     * reflection; if the mask lacks that bit, or reflection throws, key_haveearpiecemode is stored
     * as false.
     */
    protected void initEarPieceMode() {
        NikoLog.d(Topic.NETWORK, "AmSipManager","initEarPieceMode()");
        // ear piece mode
        Boolean earpiecemode_set = mConfiguration.getBoolean("key_haveearpiecemode_set", false);
        if (!earpiecemode_set) {
            SharedPreferences.Editor editor = mConfiguration.edit();
            editor.putBoolean("key_haveearpiecemode_set", true);
            if (mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) {
                Log.i("AmsipService","smartphone detected");
            } else {
                try {
                    int wakeLockFlags = ((Integer) mPowerManager.getClass().getDeclaredMethod(
                            "getSupportedWakeLockFlags").invoke(mPowerManager));
                    Log.i("AmsipService", ">>> Flags supported : " + wakeLockFlags);
                    int PROXIMITY_SCREEN_OFF_WAKE_LOCK = (Integer) PowerManager.class.getDeclaredField(
                            "PROXIMITY_SCREEN_OFF_WAKE_LOCK").get(null);
                    // Bit test: if the supported mask does not contain the proximity flag bit, the
                    // AND is 0 and ear-piece mode is turned off.
                    if ((wakeLockFlags & PROXIMITY_SCREEN_OFF_WAKE_LOCK) != 0x0 ) {
                        Log.i("AmsipService", "smartphone detected");
                    } else {
                        editor.putBoolean("key_haveearpiecemode", false);
                        Log.i("AmsipService", "smartphone not detected");
                    }
                } catch (Exception e) {
                    editor.putBoolean("key_haveearpiecemode", false);
                    Log.i("AmsipService", "smartphone not detected");
                }
            }
            // commit writes synchronously, so the flags are stored before init continues.
            editor.commit();
        }
    }

    /**
     * call may be null: MessageHandler forwards event code -1 this way.
     */
    protected void notifyListenersNewAmsipCallEvent(AmsipCall call)
    {
        NikoLog.d(Topic.NETWORK, "AmSipManager","notifyListenersNewAmsipCallEvent()");
        synchronized (mListeners)
        {
            for (IAmsipServiceListener mListener : mListeners) {
                mListener.onNewAmsipCallEvent(call);
            }
        }
    }
    
    /**
     * Replays every call already known to the new listener inside the same lock, so it cannot miss
     * a call added in between. It reads mAmsipCalls, so it needs initInside to have run.
     */
    public void addListener(IAmsipServiceListener listener)
    {
        NikoLog.d(Topic.NETWORK, "AmSipManager","addListener()");
        synchronized (mListeners) {
            Log.i(TAG, "mListeners -> addListener");
            mListeners.add(listener);
            
            for (AmsipCall call : mAmsipCalls)
            {
                listener.onNewAmsipCallEvent(call);
            }
            Log.i(TAG, "mListeners <- addListener");
        }
    }
    
    public void removeListener(IAmsipServiceListener listener)
    {
        NikoLog.d(Topic.NETWORK, "AmSipManager","removeListener()");
        synchronized (mListeners) {
            Log.i(TAG, "mListeners -> removeListener");
            mListeners.remove(listener);
            Log.i(TAG, "mListeners <- removeListener");
        }
    }

    /**
     * Argument hand-off for MESSAGE_INITIATE_OUTGOING_CALL; the handler reads the value current
     * when the message is processed.
     */
    private String mInitiateOutgoingCallString;

    /**
     * Returns 0 at once; the result of initiateOutgoingCallInside, including its error codes, is
     * discarded by ServiceHandler.
     */
    public int initiateOutgoingCall(String string) {
        NikoLog.d(Topic.NETWORK, "AmSipManager","initiateOutgoingCall()");

        mInitiateOutgoingCallString = string;
        sendMessageToHandler(MESSAGE_INITIATE_OUTGOING_CALL);

        return 0;
    }

    /**
     * Returns -999 for an undefined account, -998 when mMaxConcurentCall is reached, otherwise the
     * amsessionstart result; a positive result is the new call's cid, and the call is then
     * recorded and announced.
     */
    protected int initiateOutgoingCallInside(String string) {
        NikoLog.d(Topic.NETWORK, "AmSipManager","initiateOutgoingCall() param");

        int rc;
        if (!mAccount.isDefined()) {
            return -999;
        }

        int mCurrentAmsipCalls = 0;

        for (AmsipCall call : mAmsipCalls) {
            if (call.cid > 0) {
                if (call.mState <= 2) {
                    ++mCurrentAmsipCalls;
                }
            }
        }

        if (mCurrentAmsipCalls >= mMaxConcurentCall) {
            return -998;
        }

        // A bare user part becomes a SIP URI on the account domain, e.g. "1234" gives "sip:1234@"
        // followed by the domain. Strings already starting with sip:, sips:, tel: or a quote, or
        // ending in >, are used unchanged.
        String url = string.trim();
        String remoteUri;
        if (!url.startsWith("sip:")
                && !url.startsWith("sips:")
                && !url.startsWith("tel:")
                && !url.startsWith("\"")
                && !url.endsWith(">")) {
            remoteUri = String.format("sip:%s@%s", url, mAccount.getDomain());
        } else {
            remoteUri = url;
        }

        // cid stays 0 until amsessionstart returns, and the call enters mAmsipCalls only on
        // success.
        AmsipCall call = new AmsipCall();
        call.tid = 0;
        call.cid = 0;
        call.did = 0;
        call.mState = 0;
        call.mRemoteUri = remoteUri;

        // Without an outbound proxy no route is passed; otherwise the proxy is sent as a loose
        // route, <sip:proxy;lr>. configureAccountInside sets the proxy to null, so the first
        // branch is the one taken.
        if (mAccount.getOutboundProxy() == null
                || mAccount.getOutboundProxy().length() == 0) {
            rc = mAmsipTask.amsessionstart(mAccount.getIdentity(), remoteUri,
                    "sip:" + mAccount.getDomain(), null);
        } else {
            rc = mAmsipTask.amsessionstart(mAccount.getIdentity(), remoteUri,
                    "sip:" + mAccount.getDomain(),
                    "<sip:" + mAccount.getOutboundProxy() + ";lr>");
        }

        // rc <= 0 means the stack refused the session; the call is dropped without notifying
        // anyone.
        if (rc > 0) {
            call.cid = rc;
            mAmsipCalls.add(call);
            notifyListenersNewAmsipCallEvent(call);
            LockManager.getInstance(mContext).turnKeepScreenActiveOn();
        }

        return rc;
    }

    /**
     * Argument hand-off for MESSAGE_TERMINATE_CALL, read when the message is processed.
     */
    private SessionAnswer mTerminateCallCode;

    public void terminateCall(SessionAnswer code) {
        NikoLog.d(Topic.NETWORK, "AmSipManager","terminateCall(): " + code);
        mTerminateCallCode = code;
        sendMessageToHandler(MESSAGE_TERMINATE_CALL);
    }

    /**
     * Sends the answer code from SessionAnswer for its cid and did; the local call state is not
     * touched here and changes when the stack reports the result.
     */
    public void terminateCallInside(SessionAnswer code) {
        NikoLog.d(Topic.NETWORK, "AmSipManager","terminateCall() param: " + code);
        mAmsipTask.amsessionanswer(
                code.getCid(),
                code.getDid(),
                code.getCode(),
                code.getEnable_audio());
    }

    /**
     * Argument hand-off for MESSAGE_IGNORE_CALL, read when the message is processed.
     */
    private AmsipCall mIgnoreCall;

    public void ignoreCall(AmsipCall call) {
        NikoLog.d(Topic.NETWORK, "AmSipManager", "ignoreCall()");
        mIgnoreCall = call;
        sendMessageToHandler(MESSAGE_IGNORE_CALL);
    }

    /**
     * Ends a call locally only: no SIP response is sent and the call stays in mAmsipCalls.
     * end_date, in wall-clock milliseconds, is stamped only if the call was established.
     */
    protected void ignoreCallInside(AmsipCall call) {
        NikoLog.d(Topic.NETWORK, "AmSipManager","ignoreCall() param");
        if (call.mState == 2)
            call.end_date = new GregorianCalendar().getTime().getTime();

        call.mState = 3;

        // check all connected calls
        int nbCalls = 0;
        // Cleanup rule shared with CLOSED, RELEASED and BYE: while another established call
        // exists, in-call audio stays and only the player stops; with no established and no
        // ringing call (cid > 0, state < 2) left, audio returns to normal mode and the
        // keep-screen-on flag is dropped. The ignored call is already 3, so it is not counted.
        for (AmsipCall tmpCall : mAmsipCalls) {
            if (tmpCall.cid > 0 && tmpCall.mState == 2) {
                ++nbCalls;
            }
        }

        if (nbCalls >= 1) {
            SipAudioManager.getInstance(mContext).stopPlayer();
        } else {
            // check all ringing calls
            nbCalls = 0;
            for (AmsipCall tmpCall : mAmsipCalls) {
                if (tmpCall.cid > 0 && tmpCall.mState < 2) {
                    ++nbCalls;
                }
            }

            if (nbCalls == 0) {
                SipAudioManager.getInstance(mContext).setAudioNormalMode();

                LockManager.getInstance(mContext).turnKeepScreenActiveOff();

                SipAudioManager.getInstance(mContext).stopPlayer();
            }
        }

        notifyListenersStatusAmsipCallEvent(call);
    }

    /**
     * Handles one stack event for a call, on threadTask. message.obj carries the native event
     * handle as a Long, and the call is found by cid. Only INVITE creates a call; the branches
     * after that test message.what independently, not as an else chain. The -1 and 0 results are
     * not used by MessageHandler.
     */
    private int onAmsipCallEvent(final Message message) {
        NikoLog.d(Topic.NETWORK, "AmSipManager","onAmsipCallEvent()");

        // Branches below call AmsipService.getService() directly, so events are dropped while it
        // is not running.
        if (AmsipService.getService() == null) {
            NikoLog.e(Topic.NETWORK, "AmSipManager", "onAmsipCallEvent() : AmsipService.getService() == null");
            return -1;
        }

        long ev = 0;
        int tid = 0;
        int cid = 0;
        int did = 0;
        int rc;

        // Negative codes carry no event handle; ev stays 0 and the method returns.
        if (message.what >= 0) {
            ev = (long)message.obj;
        }

        if (ev == 0) return -1;

        tid = mAmsipTask.ameventgettid(ev);
        cid = mAmsipTask.ameventgetcid(ev);
        did = mAmsipTask.ameventgetdid(ev);

        // retrieve current call
        AmsipCall call = null;
        // The cid > 0 test keeps a call that has not yet received its id from matching.
        for (AmsipCall lcall : mAmsipCalls) {
            if (lcall.cid > 0 && lcall.cid == cid) {
                call = lcall;
                break;
            }
        }

        Logger.log("onAmsipCallEvent: " + message.what + " (" + tid + ", " + cid + ", " + did + ")");
        Logger.log((call == null ? "No current call" : "Got current call, state " + call.mState));

        // Unknown cid: an INVITE creates a call, and any other event is ignored.
        if (call == null) {
            if (message.what == AmsipTask.EXOSIP_CALL_INVITE) {
                Logger.log("SIPlifecycle", "onAmsipCallEvent: EXOSIP_CALL_INVITE");

                // check if a call can fit
                int mCurrentAmsipCalls = 0;
                for (AmsipCall calll : mAmsipCalls) {
                    if (calll.cid > 0 && calll.mState <= 2) {
                        ++mCurrentAmsipCalls;
                    }
                }

                // Same capacity rule as for outgoing calls; the caller gets 486 Busy Here and
                // nothing is recorded.
                if (mCurrentAmsipCalls >= mMaxConcurentCall) {
                    // send busy here - Decline
                    mAmsipTask.amsessionanswer(tid, did, 486, 0);
                    SipAudioManager.getInstance(mContext).vibrate(-1);
                    return 0;
                }

                Log.i(TAG, "NEW CALL: " + mAmsipTask.ameventgetrequestheader(ev, "from", 0) + "\n");

                final AmsipCall newCall = new AmsipCall();
                newCall.tid = tid;
                newCall.cid = cid;
                newCall.did = did;
                newCall.mState = 0;
                newCall.mIncomingCall = true;
                newCall.mRemoteUri = mAmsipTask.ameventgetrequestheader(ev, "from", 0);

                // 180 Ringing is sent next, before the call is recorded and before listeners and
                // local ringing start.
                Logger.log("Incoming call from " + newCall.mRemoteUri);

                // Send ringing response
                mAmsipTask.amsessionanswer(tid, did, 180, 0);

                mAmsipCalls.add(newCall);

                // Send notification for new incoming call
                synchronized (mListeners) {
                    // New-call and status callbacks are sent under one lock hold, so each listener
                    // gets both before any add or remove.
                    for (IAmsipServiceListener listener : mListeners)
                        listener.onNewAmsipCallEvent(newCall);
                    for (IAmsipServiceListener listener : mListeners)
                        listener.onStatusAmsipCallEvent(newCall);
                }

                // Caller token: the From header up to the first space with quotes removed, e.g.
                // "abc_12" <sip:abc_12@host> gives abc_12.
                final String phone = newCall.mRemoteUri.split(" ")[0].replaceAll("\"", "");

                // Target id: from X-Original-To, the part before @ and then after the first colon,
                // e.g. sip:abc_001@host gives abc_001. Without the header it is the caller token's
                // prefix before the first underscore plus _001, e.g. abc_12 gives abc_001.
                String extraTo = mAmsipTask.ameventgetrequestheader(ev, "X-Original-To", 0);
                if (extraTo != null) {
                    String[] string = extraTo.split("@");
                    if (string.length > 0) {
                        extraTo = string[0];
                        string = extraTo.split(":");
                        if (string.length > 1)
                            extraTo = string[1];
                    }
                }else{
                    extraTo = phone.split("_")[0]+"_001";
                }


                // IdentifyCallTask resolves the two ids to a VdsButton; the callback then rings by
                // ringer mode (silent: nothing; vibrate: vibration unless a touch build; normal:
                // the button's ringtone plus vibration unless a touch build), keeps the screen on
                // and opens IncomingCallActivity with the button.
                new IdentifyCallTask(mContext) {
                    @Override
                    protected void onPostExecute(final VdsButton button) {
                        int ringerMode = SipAudioManager.getInstance(mContext).getRingerMode();

                        switch (ringerMode) {
                            case AudioManager.RINGER_MODE_SILENT:
                                break;
                            case AudioManager.RINGER_MODE_VIBRATE:
                                if (!BuildConfig.IS_TOUCH) {
                                    SipAudioManager.getInstance(mContext).vibrate(0);
                                }
                                break;
                            case AudioManager.RINGER_MODE_NORMAL:
                                SipAudioManager.getInstance(mContext).playRingtone(button.getRingtone(mContext).fileRes);
                                if (!BuildConfig.IS_TOUCH) {
                                    SipAudioManager.getInstance(mContext).vibrate(0);
                                }
                                break;
                        }

                        NikoLog.d(TAG, "Keep screen active on");
                        LockManager.getInstance(mContext).turnKeepScreenActiveOn();

                        Intent intent = new Intent();
                        // mContext is the application context, and starting an activity from a
                        // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(mContext, IncomingCallActivity.class);
                        intent.putExtra("button", button);

                        NikoLog.d(TAG, "Incoming call");
                        // Any exception from the sleep or from starting the activity is only
                        // logged; ringing that already started keeps going.
                        try {
                            Thread.sleep(DELAY_INCOMING_CALL);

                            // With custom animation
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                NikoLog.d(TAG, "Start call: With custom animation");
                                ActivityOptions options = ActivityOptions.makeCustomAnimation(mContext, android.R.anim.fade_in, android.R.anim.fade_out);
                                mContext.startActivity(intent, options.toBundle());
                            }
                            // Without custom animation
                            else {
                                NikoLog.d(TAG, "Start call: Without custom animation");
                                mContext.startActivity(intent);
                            }
                        } catch (final Exception e) {
                            Log.i(TAG, "I would really be interested in a bug report // this is not supposed to happen: " + e);
                        }
                    }
                }.execute(phone, extraTo);

                // INVITE handling ends here; the state branches below only apply to calls already
                // known.
                return 0;
            } else {
                return 0;
            }
        }

        // Re-INVITE on an established call: a non-negative video RTP direction marks video as
        // started.
        if (message.what == AmsipTask.EXOSIP_CALL_REINVITE) {
            Log.i(TAG, "CALL: REINVITE\n");
            if (call.mState == 2) {
                rc = mAmsipTask.ammessagegetrequestvideortpdirection(ev);
                if (rc >= 0) {
                    call.mVideoStarted = true;
                }
            }
        }

        // ACK completes the answer of an incoming call, so its incoming-call notification is
        // removed.
        if (message.what == AmsipTask.EXOSIP_CALL_ACK) {
            // Cancel notification for incoming call
            if (call.isIncomingCall()) {
                AmsipService.getService().cancelNotification(VOIPBYANTISIP_INCOMING_CALL_ID);
            }
        }

        // CLOSED ends the call but leaves it in mAmsipCalls until RELEASED. An incoming call never
        // established is labelled missed; an established incoming call has its notification
        // removed. Cleanup follows the rule in ignoreCallInside and also clears the audio ready
        // flags.
        if (message.what == AmsipTask.EXOSIP_CALL_CLOSED) {
            Logger.log("Call closed");
            Logger.log("SIPlifecycle", "onAmsipCallEvent: EXOSIP_CALL_CLOSED");
            Log.i(TAG, "CALL: CLOSED\n");

            call.cid = cid;
            call.did = did;

            if (call.mState < 2 && call.isIncomingCall()) {
                call.description = (String) AmsipService.getService().getText(R.string.missed_call);
            } else if (call.isIncomingCall()) {
                AmsipService.getService().cancelNotification(VOIPBYANTISIP_INCOMING_CALL_ID);
            }

            if (call.mState == 2)
                call.end_date = new GregorianCalendar().getTime().getTime();

            call.mState = 3;

            // check all connected calls
            int nbCalls = 0;
            for (AmsipCall tmpCall : mAmsipCalls) {
                if (tmpCall.cid > 0 && tmpCall.mState == 2) {
                    ++nbCalls;
                }
            }
            if (nbCalls >= 1) {
                SipAudioManager.getInstance(mContext).stopPlayer();
            } else {
                // check all ringing calls
                nbCalls = 0;
                for (AmsipCall tmpCall : mAmsipCalls) {
                    if (tmpCall.cid > 0 && tmpCall.mState < 2) {
                        ++nbCalls;
                    }
                }

                if (nbCalls == 0) {
                    SipAudioManager.getInstance(mContext).setAudioNormalMode();

                    LockManager.getInstance(mContext).turnKeepScreenActiveOff();

                    SipAudioManager.getInstance(mContext).stopPlayer();

                    AudioInput.beready = false;
                    AudioOutput.beready = false;
                }
            }
            notifyListenersStatusAmsipCallEvent(call);
            return 0;
        }

        // RELEASED removes the call from the list before counting, so it never counts itself, and
        // listeners get onRemoveAmsipCallEvent instead of a status update.
        if (message.what == AmsipTask.EXOSIP_CALL_RELEASED) {
            Logger.log("Call released");
            Logger.log("SIPlifecycle", "onAmsipCallEvent: EXOSIP_CALL_RELEASED");
            Log.i(TAG, "CALL: RELEASED\n");

            call.cid = cid;
            call.did = did;

            if (call.mState == 2) {
                call.end_date = new GregorianCalendar().getTime().getTime();
            }

            call.mState = 3;

            mAmsipCalls.remove(call);

            // Notify listeners of CALL RELEASED event
            synchronized (mListeners) {
                for (IAmsipServiceListener listener : mListeners)
                    listener.onRemoveAmsipCallEvent(call);
            }

            int nbCalls = 0;
            for (AmsipCall tmpCall : mAmsipCalls) {
                if (tmpCall.cid > 0 && tmpCall.mState == 2) {
                    ++nbCalls;
                }
            }

            if (nbCalls >= 1) {
                SipAudioManager.getInstance(mContext).stopPlayer();
            } else {
                // check all ringing calls
                nbCalls = 0;
                for (AmsipCall tmpCall : mAmsipCalls) {
                    if (tmpCall.cid > 0 && tmpCall.mState < 2) {
                        ++nbCalls;
                    }
                }

                if (nbCalls == 0) {
                    SipAudioManager.getInstance(mContext).setAudioNormalMode();

                    LockManager.getInstance(mContext).turnKeepScreenActiveOff();

                    SipAudioManager.getInstance(mContext).stopPlayer();

                    AudioInput.beready = false;
                    AudioOutput.beready = false;
                }
            }
            return 0;
        }

        // Provisional responses move state 0 to 1 only above 100, so 100 Trying leaves it at 0 and
        // 180 Ringing sets 1. A response carrying a body (content-type present) stops local
        // playback and marks audio ready.
        if (message.what == AmsipTask.EXOSIP_CALL_PROCEEDING || message.what == AmsipTask.EXOSIP_CALL_RINGING) { // provisional responses
            call.cid = cid;
            call.did = did;

            String reason = mAmsipTask.ameventgetreason(ev);
            int statuscode = mAmsipTask.ameventgetstatuscode(ev);
            String callid = mAmsipTask.ameventgetrequestheader(ev, "to", 0);

            if (call.mState == 0 && statuscode > 100) {
                call.mState = 1;
            }

            Log.i(TAG, "CALL: " + callid + " " + statuscode + " " + reason + "\n");

            if (call.mState < 2) {
                notifyListenersStatusAmsipCallEvent(call);

                if (mAmsipTask.ameventgetresponseheader(ev, "content-type", 0) != null) {
                    Log.i(TAG, "Content-Type detected in provisionnal response\n");
                    SipAudioManager.getInstance(mContext).stopPlayer();
                    AudioInput.beready = true;
                    AudioOutput.beready = true;
                }
            }
        }

        // Only the first answer of a call not yet established stamps established_date
        // (elapsedRealtime), sets state 2 and switches audio to in-call with the speaker off; a
        // repeated answer skips this. The ready flags are set in either case.
        if (message.what == AmsipTask.EXOSIP_CALL_ANSWERED) {
            Logger.log("Call answered");
            Logger.log("SIPlifecycle", "onAmsipCallEvent: EXOSIP_CALL_ANSWERED");
            call.cid = cid;
            call.did = did;
            String reason = mAmsipTask.ameventgetreason(ev);
            int statuscode = mAmsipTask.ameventgetstatuscode(ev);
            String callid = mAmsipTask.ameventgetrequestheader(ev, "to", 0);
            Log.i(TAG, "CALL: " + callid + " " + statuscode + " " + reason + "\n");

            if (call.mState < 2) {
                call.established_date = SystemClock.elapsedRealtime();
                call.mState = 2;

                notifyListenersStatusAmsipCallEvent(call);

                SipAudioManager.getInstance(mContext).stopPlayer();

                SipAudioManager.getInstance(mContext).setAudioInCallMode();

                SipAudioManager.getInstance(mContext).setSpeakerModeOff();
            }

            // Force setting AudioInput and AudioOutput to be ready
            AudioInput.beready = true;
            AudioOutput.beready = true;
        }

        // Failures and timeouts: a status <= 0 becomes 408 and a missing reason Timeout - No
        // Answer, e.g. a no-answer event with status 0 gives the description 408 Timeout - No
        // Answer. The description is only set while the call is not yet established.
        if (message.what == AmsipTask.EXOSIP_CALL_NOANSWER
                || message.what == AmsipTask.EXOSIP_CALL_REDIRECTED
                || message.what == AmsipTask.EXOSIP_CALL_REQUESTFAILURE
                || message.what == AmsipTask.EXOSIP_CALL_SERVERFAILURE
                || message.what == AmsipTask.EXOSIP_CALL_GLOBALFAILURE) { // failures and timeouts
            call.cid = cid;
            call.did = did;

            String reason = mAmsipTask.ameventgetreason(ev);
            int statuscode = mAmsipTask.ameventgetstatuscode(ev);
            String callid = mAmsipTask.ameventgetrequestheader(ev, "to", 0);
            if (statuscode <= 0) statuscode = 408;
            if (reason == null) reason = "Timeout - No Answer";

            Logger.log("Reason: " + statuscode + " - " + reason);

            if (call.mState < 2) {
                call.description = statuscode + " " + reason;
            }

            Log.i(TAG, "CALL: " + callid + " " + statuscode + " " + reason + "\n");

            // 401, 407 and 422 keep the call pending, since in SIP they are answered by a new
            // request with credentials or a larger session interval; any other failure before
            // establishment ends the call and stops playback.
            if (call.mState < 2
                    && statuscode != 422 // RESPONSE_CODE_SESSION_INTERVAL_TOO_SMALL
                    && statuscode != 401 // SIP_UNAUTHORIZED
                    && statuscode != 407 // SIP_PROXY_AUTHENTICATION_REQUIRED
            ) {
                call.mState = 3;
                notifyListenersStatusAmsipCallEvent(call);
                SipAudioManager.getInstance(mContext).stopPlayer();
            }
        }

        // In-dialog requests are answered 200 whatever their method; a BYE also ends the call with
        // the same cleanup as CLOSED.
        if (message.what == AmsipTask.EXOSIP_CALL_MESSAGE_NEW) { // request within the call

            Log.i(TAG, "REQUEST: " + mAmsipTask.ameventgetrequestheader(ev, "from", 0) + "\n");

            mAmsipTask.amsessionanswerrequest(tid, did, 200);
            String method = mAmsipTask.ameventgetmethod(ev);

            if (method.equalsIgnoreCase("BYE")) {
                if (call.mState == 2)
                    call.end_date = new GregorianCalendar().getTime().getTime();

                call.mState = 3;

                // check all connected calls
                int nbCalls = 0;
                for (AmsipCall tmpCall : mAmsipCalls) {
                    if (tmpCall.cid > 0 && tmpCall.mState == 2) {
                        ++nbCalls;
                    }
                }
                if (nbCalls >= 1) {
                    SipAudioManager.getInstance(mContext).stopPlayer();
                } else {
                    // check all ringing calls
                    nbCalls = 0;
                    for (AmsipCall tmpCall : mAmsipCalls) {
                        if (tmpCall.cid > 0 && tmpCall.mState < 2) {
                            ++nbCalls;
                        }
                    }

                    if (nbCalls == 0) {
                        SipAudioManager.getInstance(mContext).setAudioNormalMode();

                        LockManager.getInstance(mContext).turnKeepScreenActiveOff();

                        SipAudioManager.getInstance(mContext).stopPlayer();

                        AudioInput.beready = false;
                        AudioOutput.beready = false;
                    }
                }
            }
        }

        return 0;
    }

    protected void notifyListenersStatusAmsipCallEvent(AmsipCall call) {
        NikoLog.d(Topic.NETWORK, "AmSipManager","notifyListenersStatusAmsipCallEvent()");
        synchronized (mListeners)
        {
            for (IAmsipServiceListener listener : mListeners) {
                listener.onStatusAmsipCallEvent(call);
            }
        }
    }

    /**
     * Handles REGISTER results on threadTask. Success sets Connected, reports to AmsipService,
     * cancels the 15 s status check, notifies listeners and re-arms the refresh alarm from now.
     * Failure sets Error and notifies listeners, and on 408 it reloads the gateway info. Other
     * codes that carry a registration id are ignored.
     */
    private int onAmsipRegistrationEvent(Message message)
    {
        NikoLog.d(Topic.NETWORK, "AmSipManager","onAmsipRegistrationEvent()");
        
        long ev=0;
        if (message.what >= 0) 
        {
            ev = (long)message.obj;
        }
        
        int rid = mAmsipTask.ameventgetrid(ev);
        
        switch (message.what)
        {
            case AmsipTask.EXOSIP_REGISTRATION_SUCCESS:
                Logger.log("SIPlifecycle", "onAmsipRegistrationEvent: EXOSIP_REGISTRATION_SUCCESS");
                Logger.log("Registration on sipserver done");
                ConnectivityLogger.logLine("LOCAL_LOGIN", "REGISTRATION_SUCCESS");
                setStatus(RegistrationStatus.Connected);
                Logger.log("SIPStatus", "Connected");
                String reasonp = mAmsipTask.ameventgetreason(ev);
                int statuscode = mAmsipTask.ameventgetstatuscode(ev);
                String from = mAmsipTask.ameventgetrequestheader(ev, "from", 0);
                Log.i(TAG, "REGISTRATION (SUCCESS): " + from + " " + statuscode + " " + reasonp + "\n");
                notifyServiceAppStatus(message.what, statuscode, reasonp, false);
                unscheduleRegistrationNotificationSender();
                notifyListenersRegistrationEvent(reasonp, statuscode, from, rid);

                // CancelAlarm then SetAlarm restarts the refresh countdown from this success, e.g.
                // 720 s with a 180 s window for the 900 s interval.
                mAmsipAlarmBroadcastReceiver.CancelAlarm(mContext);
                mAmsipAlarmBroadcastReceiver.SetAlarm(mContext,  
                        mAccount.getRegisterInterval()*4/5, mAccount.getRegisterInterval()/5);

                break;

            case AmsipTask.EXOSIP_REGISTRATION_FAILURE:
                Logger.log("SIPlifecycle", "onAmsipRegistrationEvent: EXOSIP_REGISTRATION_FAILURE");

                ConnectivityLogger.logLine("LOCAL_LOGIN", "REGISTRATION_FAIL");
                ConnectivityLogger.logLineToGoogleAnalytics("LOCAL_LOGIN", "REGISTRATION_FAIL", "APP_STATE_NHC_CONNECTED");

                setStatus(RegistrationStatus.Error);
                Logger.log("SIPStatus", "Error");
                // reasonp, statuscode and from were declared in the SUCCESS case; switch cases
                // share one scope, so they are reused here by assignment.
                reasonp = mAmsipTask.ameventgetreason(ev);
                statuscode = mAmsipTask.ameventgetstatuscode(ev);
                // A failure without a status, a timeout, is treated as 408, which also triggers
                // the gateway reload below.
                if (statuscode == 0) statuscode = 408;
                if (reasonp == null) reasonp = "Timeout";
                Logger.log("Registration failure: " + statuscode + " - " + reasonp);
                if (statuscode == 408) {
                    Logger.log("AmsipService poke");
                    GatewayManager.getInstance(mContext).reloadGatewayInfo(true);
                }
                from = mAmsipTask.ameventgetrequestheader(ev, "from", 0);
                Log.i(TAG, "REGISTRATION (FAILURE): " + from + " " + statuscode + " " + reasonp + "\n");
                notifyListenersRegistrationEvent(reasonp, statuscode, from, rid);
                break;
        }
        return 0;
    }

    /**
     * Any status other than Connected is reported as type 1, code 401 with the status name, e.g.
     * Connecting gives "Unauthorized, status: Connecting"; Connected gives 0, 200, OK.
     */
    protected void showRegistrationStatusNotification () {
        NikoLog.d(Topic.NETWORK, "AmSipManager","showRegistrationStatusNotification()");
        if ( mRegistered != RegistrationStatus.Connected) {
            notifyServiceAppStatus(1, 401,
            "Unauthorized, status: " + mRegistered, false);
        } else {
            notifyServiceAppStatus(0, 200, "OK", false);
        }
    }

    private void notifyListenersRegistrationEvent(String reason, int statuscode, String from, int rid)
    {
        NikoLog.d(Topic.NETWORK, "AmSipManager","notifyListenersRegistrationEvent()");
        synchronized (mListeners)
        {
            for (IAmsipServiceListener listener : mListeners) {
                listener.onRegistrationEvent(rid, from, statuscode, reason);
            }
        }
    }

    /**
     * Subscription events are only logged; MessageHandler still releases the event afterwards.
     */
    private int onIncomingSubscriptionEvent(Message message)
    {
        NikoLog.d(Topic.NETWORK, "AmSipManager","onIncomingSubscriptionEvent()");
        return 0;
    }
    
    private int onOutgoingSubscriptionEvent(Message message)
    {
        NikoLog.d(Topic.NETWORK, "AmSipManager","onOutgoingSubscriptionEvent()");
        
        return 0;
    }

    /**
     * Queues destroyInside.
     */
    public void destroy() {
        NikoLog.d(Topic.NETWORK, "AmSipManager", "destroy()");
        sendMessageToHandler(MESSAGE_DESTROY);
    }

    /**
     * Tears down on the service thread: status Disconnected, audio released, status check
     * cancelled, refresh receiver unregistered, calls and listeners dropped, configurator
     * destroyed, pending messages removed and both loopers quit. mAmsipCalls becomes null, so call
     * handling needs init() again; once the quit thread has ended, the next sendMessageToHandler
     * rebuilds the threads.
     */
    protected synchronized void destroyInside() {
        NikoLog.d(Topic.NETWORK, "AmSipManager", this +"destroy() param");
    		setStatus(RegistrationStatus.Disconnected);
        Logger.log("SIPStatus", "Disconnected");

        SipAudioManager.getInstance(mContext).destroy();

        unscheduleRegistrationNotificationSender();

        try {
            mContext.unregisterReceiver(mAmsipAlarmBroadcastReceiver);
        } catch (Exception e) {
            NikoLog.w(Topic.NETWORK, "AmSipManager", "mAmsipAlarmBroadcastReceiver unregister failed : " + e);
        }

        if (mAmsipCalls != null) {
            mAmsipCalls.clear();
            mAmsipCalls = null;
        }

        if (mListeners != null) {
            synchronized (mListeners) {
                mListeners.clear();
            }
        }

        if (mSipTaskConfigurator != null) {
            mSipTaskConfigurator.destroy();
        }

        // null removes every pending callback and message, so queued requests do not run after
        // teardown.
        if (mServiceHandler != null) {
            mServiceHandler.removeCallbacksAndMessages(null);
        }

        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }

        if (threadTask != null) {
            threadTask.quit();
        }
        // This runs on threadManager itself; quitting its own looper takes effect after the
        // current message returns, so the rest of this method still runs.
        if (threadManager != null) {
            threadManager.quit();
        }

        // Nulled so initHandlers creates fresh threads on the next rebuild.
        threadTask = null;
        threadManager = null;

        // unregister ui event bus
        BusProvider.getBus().unregister(this);

        NikoLog.d(Topic.NETWORK, "AmSipManager", this + " -destroy()");
    }

    public void setSpeakerModeOn() {
        NikoLog.d(Topic.NETWORK, "AmSipManager", "setSpeakerModeOn()");
        sendMessageToHandler(MESSAGE_SPEAKERMODE_ON);
    }

    /**
     * Switches the stack and the audio manager to the speaker, then re-applies the APM settings
     * after the route change.
     */
    protected void setSpeakerModeOnInside() {
        NikoLog.d(Topic.NETWORK, "AmSipManager", "setSpeakerModeOn() param");

        mSipTaskConfigurator.configureSpeakerModeOn();
        SipAudioManager.getInstance(mContext).setSpeakerModeOn();
        mSipTaskConfigurator.configureApmSettings();
    }

    public void setSpeakerModeOff() {
        NikoLog.d(Topic.NETWORK, "AmSipManager", "setSpeakerModeOff()");
        sendMessageToHandler(MESSAGE_SPEAKERMODE_OFF);
    }

    /**
     * Mirror of setSpeakerModeOnInside for the ear piece, with the APM settings again applied
     * last.
     */
    protected void setSpeakerModeOffInside() {
        NikoLog.d(Topic.NETWORK, "AmSipManager", "setSpeakerModeOff() param ");

        mSipTaskConfigurator.configureSpeakerModeOff();
        SipAudioManager.getInstance(mContext).setSpeakerModeOff();
        mSipTaskConfigurator.configureApmSettings();
    }

    public void updateSettings() {
        NikoLog.d(Topic.NETWORK, "AmSipManager", "updateSettings()");
        sendMessageToHandler(MESSAGE_UPDATE_SETTINGS);
    }

    /**
     * Reloads echo cancellation into the account, then re-applies the speaker configuration, the
     * APM settings and the audio mode override; configureSpeakerModeOn is called here whatever the
     * current speaker state.
     */
    protected void updateSettingsInside() {
        NikoLog.d(Topic.NETWORK, "AmSipManager", "updateSettings() param");
        mAccount.setEchoCancellation(mConfiguration.getBoolean("key_echocancellation", true));

        mSipTaskConfigurator.configureSpeakerModeOn();
        mSipTaskConfigurator.configureApmSettings();
        SipAudioManager.getInstance(mContext).overrideAudioMode();
    }

    /**
     * Queues StopAmsipLayerInside and returns 0; its own result is not reported back.
     */
    public int StopAmsipLayer()
    {
    	NikoLog.d(Topic.NETWORK, "AmSipManager",this+"StopAmsipLayer()");

        sendMessageToHandler(MESSAGE_STOP_LAYER);

    	return 0;
    }

    /**
     * Stops the SIP layer on the service thread and returns -1 when there is no AmsipTask (init
     * not processed) or amreset fails, else 0. Calls with an established dialog are stopped, the
     * registration removed, the task stopped and the wake lock released, and each remaining call
     * is reported removed with state 3 before the list is cleared.
     */
    protected int StopAmsipLayerInside() {
        NikoLog.d(Topic.NETWORK, "AmSipManager", this+"StopAmsipLayer() param");

        if (mAmsipTask == null) {
            return -1;
        }
        // When the stack thread is not running there is nothing to stop call by call.
        if (mAmsipTask.thread_started) {
            Iterator<AmsipCall> iterator = mAmsipCalls.iterator();
            while (iterator.hasNext()) {
                AmsipCall call = iterator.next();
                if (call.cid > 0 && call.did > 0) {
                    call.stop();
                }
            }
        }

        // Only a live registration handle can be stopped; registration_id is cleared further down.
        if (registration_id > 0) {
            mAmsipTask.amregisterstop(registration_id);
        }

        mAmsipTask.stop();

        unscheduleRegistrationNotificationSender();
        setStatus(RegistrationStatus.Disconnected);
        Logger.log("SIPStatus", "Disconnected");

        // Releases the wake lock taken when the layer started.
        LockManager.getInstance(mContext).releaseWakeLock();

        registration_id = 0;
        if (mAmsipCalls != null) {
            Iterator<AmsipCall> iterator = mAmsipCalls.iterator();
            while (iterator.hasNext()) {
                AmsipCall call = iterator.next();
                call.did = 0;
                call.mState = 3;
                synchronized (mListeners) {
                    for (IAmsipServiceListener listener : mListeners) {
                        listener.onRemoveAmsipCallEvent(call);
                    }
                }
            }
            mAmsipCalls.clear();
        } else
            NikoLog.d(Topic.NETWORK, "AmSipManager", "mAmsipCalls is null");

        SipAudioManager.getInstance(mContext).stopPlayer();

        SipAudioManager.getInstance(mContext).setAudioNormalMode();

        LockManager.getInstance(mContext).turnKeepScreenActiveOff();

        AudioInput.beready = false;
        AudioOutput.beready = false;

        // Ends the refresh alarm chain; without this the inner receiver would keep re-arming
        // itself.
        mAmsipAlarmBroadcastReceiver.CancelAlarm(mContext);

        // Leaves the stack reset for the next start, which resets it again before configuring.
        if (mAmsipTask.amreset(AMSIP_DEBUG_LEVEL) != 0) {
            Log.e(TAG, "amreset failed\n");
            return -1;
        }

        return 0;
    }

    public int StartAmsipLayer() {
        NikoLog.d(Topic.NETWORK, "AmSipManager",this+"StartAmsipLayer()");

        sendMessageToHandler(MESSAGE_START_LAYER);

        return 0;
    }

    /**
     * Starts the layer: rebuilds the account and needs initInside done (configurator present), or
     * returns -999 with Error. Reset, configuration, network start, registration, the 15 s status
     * check, event delivery to messageHandler and the refresh alarm then follow in that order.
     * Returns the registration id; on an amreset or network failure it returns -1 with the status
     * still Connecting, which the watchdog turns into Error after about a minute.
     */
    protected int StartAmsipLayerInside() {
        NikoLog.d(Topic.NETWORK, "AmSipManager",this+"StartAmsipLayer() param");
        configureAccountInside();
        if (!mAccount.isDefined() || mSipTaskConfigurator == null) {
            notifyServiceAppStatus(-2, -1,
                    mContext.getString(R.string.nacs_sip_error), false);
            setStatus(RegistrationStatus.Error);
            Logger.log("SIPStatus", "Error");
            return -999;
        } else {
            notifyServiceAppStatus(-1, -1,
                    mContext.getString(R.string.nacs_sip_starting), false);
            setAndMonitorConnectingStatus();
            Logger.log("SIPStatus", "Connecting");
            LockManager.getInstance(mContext).acquireWakeLock();
        }

        if (mAmsipTask.amreset(AMSIP_DEBUG_LEVEL) != 0) {
            Log.e(TAG, "amreset failed\n");
            return -1;
        }

        // These configuration steps run between amreset and startNetwork; the network and
        // credential steps read mAccount as just rebuilt above.
        mSipTaskConfigurator.configureCodecs();
        mSipTaskConfigurator.configureUpDownRate();
        mSipTaskConfigurator.configureUserAgent();
        mSipTaskConfigurator.configureAudioRate();
        mSipTaskConfigurator.configureApmSettings();
        mSipTaskConfigurator.configureNetworkStuffs(mAccount);
        mSipTaskConfigurator.configureUsernamePassword(mAccount);
        mSipTaskConfigurator.configureEncryption();

        if (mSipTaskConfigurator.startNetwork(mAccount) < 0) {
            Log.e(TAG, "amnetworkstart failed\n");
            notifyServiceAppStatus(-2, -1,
                    mContext.getString(R.string.nm_network_error), false);
            return -1;
        }

        registration_id = mSipTaskConfigurator.startRegistration(mAccount);
        ConnectivityLogger.logLine("LOCAL_LOGIN", "REGISTER ON SIP SERVER");
        scheduleRegistrationNotificationSender();

        // MessageHandler drops messages while thread_started is false, so events are handled once
        // the task is running.
        mAmsipTask.start(messageHandler);

        // First refresh alarm: 720 s at the latest with a 180 s window, for the 900 s interval.
        mAmsipAlarmBroadcastReceiver.SetAlarm(mContext, mAccount.getRegisterInterval() * 4 / 5, mAccount.getRegisterInterval() / 5);
        return registration_id;
    }

    public void registerrefresh() {
        NikoLog.d(Topic.NETWORK, "AmSipManager","registerrefresh()");
        sendMessageToHandler(MESSAGE_REGISTER_REFRESH);
    }

    /**
     * With a live registration, re-arms the 15 s status check and refreshes with the account
     * interval; with id 0 it only logs an error.
     */
    protected void registerrefreshInside() {
        NikoLog.d(Topic.NETWORK, "AmSipManager","registerrefresh() param");
        if (registration_id > 0) {
            scheduleRegistrationNotificationSender();
            mAmsipTask.amregisterrefresh(registration_id, mAccount.getRegisterInterval());
        } else {
            NikoLog.e(TAG, "registration id is not > 0, id = " + registration_id);
        }
    }

    /**
     * Registers the one-shot status receiver and arms an RTC alarm 15 s ahead; RTC does not wake a
     * sleeping device, so the check may run later. The same action and request code 0 give an
     * equal PendingIntent, so rescheduling replaces the pending alarm.
     */
    protected void scheduleRegistrationNotificationSender() {
        NikoLog.d(Topic.NETWORK, "AmSipManager","scheduleRegistrationNotificationSender()");

        if (mContext != null) {
            mContext.registerReceiver(mNotificationAlarmReceiver, new IntentFilter(AMSIP_REGISTER_STATUS_NOTIFICATION));
            Intent intent = new Intent(AMSIP_REGISTER_STATUS_NOTIFICATION);
            mRegistrationNotificationAlarmPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);

            if (mAlarmManager != null) {
                long nextTimeCheck = System.currentTimeMillis() + NOTIFICATION_CHECK_ALARM_INTERVAL;
                mAlarmManager.set(AlarmManager.RTC, nextTimeCheck, mRegistrationNotificationAlarmPendingIntent);
            }
        }
    }

    /**
     * Cancels the pending status check and unregisters its receiver; the exception thrown when the
     * receiver is not registered is swallowed in unregisterRegisterStatusAlarmReceiver.
     */
    protected void unscheduleRegistrationNotificationSender() {
        NikoLog.d(Topic.NETWORK, "AmSipManager","unscheduleRegistrationNotificationSender()");
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mRegistrationNotificationAlarmPendingIntent);
        }

        unregisterRegisterStatusAlarmReceiver();
    }

    protected void unregisterRegisterStatusAlarmReceiver() {
        NikoLog.d(Topic.NETWORK, "AmSipManager","unregisterRegisterStatusAlarmReceiver()");
        if (mContext != null) {
            try {
                mContext.unregisterReceiver(mNotificationAlarmReceiver);
            } catch (Exception e) {
                NikoLog.d(TAG, "mNotificationAlarmReceiver unregister exception ");
            }
        }
    }

    /**
     * Null until initInside has run.
     */
    public AmsipTask getAmsipTask() { 
        NikoLog.d(Topic.NETWORK, "AmSipManager","getAmsipTask()");
        return mAmsipTask; 
    }

    /**
     * Calls the stack directly on the caller's thread, bypassing the service queue and the cleanup
     * of StopAmsipLayerInside.
     */
    public void stop() {
        NikoLog.d(Topic.NETWORK, "AmSipManager","stop()");
        mAmsipTask.stop();
    }

    /**
     * Retrieves the current registration status
     * @return current registration state
     */
    @Produce public RegistrationStatus getStatus() {
        // Otto calls this @Produce method when a subscriber registers, so new subscribers get the
        // current status at once.
        NikoLog.d(Topic.NETWORK, "AmSipManager", "getStatus(): " + mRegistered.name());
        return mRegistered;
    }

    /**
     * Sets the current registration status
     * @param status registration state to set
     */
    public void setStatus(RegistrationStatus status) {
        NikoLog.d(Topic.NETWORK, "AmSipManager", "setStatus(): " + status);
        mRegistered = status;
        // Listeners run synchronously on whichever thread sets the status: the service thread, the
        // event thread or the connectingTimer thread. The static list is iterated directly, so a
        // listener that adds or removes listeners from onStatusChanged makes the iterator throw
        // ConcurrentModificationException.
        if( onStatusChangedListeners != null) {
            Iterator<OnStatusChangedListener> iterator = onStatusChangedListeners.iterator();
            while (iterator.hasNext()) {
                OnStatusChangedListener listener = iterator.next();
                listener.onStatusChanged(status);
            }
        }
    }

    /**
     * Static, so it is shared by all instances and outlives destroy; duplicates are allowed, and a
     * listener added twice is called twice.
     */
    private static ArrayList<OnStatusChangedListener> onStatusChangedListeners = new ArrayList<OnStatusChangedListener>();

    public static boolean addOnStatusChangedListeners(
            OnStatusChangedListener onStatusChangedListener) {
        return onStatusChangedListeners.add(onStatusChangedListener);
    }

    public static boolean removeOnStatusChangedListeners(
            OnStatusChangedListener onStatusChangedListener) {
        return onStatusChangedListeners.remove(onStatusChangedListener);
    }

    /**
     * Receives stack events on threadTask and routes each by its ids in the fixed order
     * registration, call, incoming subscription, outgoing subscription; the first positive id
     * wins, so an event with both rid and cid goes to registration handling. Each routed event is
     * released after its handler, and standalone MESSAGE requests are answered 200.
     */
    class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
            NikoLog.d("AmSipManager","new MessageHandler()");
        }

        @Override
        public void handleMessage(final Message message) {
            NikoLog.d(Topic.NETWORK, "AmSipManager","MessageHandler handleMessage(): " + message);
            long ev = 0;

            if (mAmsipTask == null) {
                return;
            }

            // Events are dropped while the stack thread is not running, as after stop.
            if (!mAmsipTask.thread_started)
                return;

            // Code -1 carries no event; it is passed on as a null call to onNewAmsipCallEvent.
            if (message.what == -1) {
                notifyListenersNewAmsipCallEvent(null);
                return;
            }

            if (message.what >= 0) {
                ev = (long)message.obj;
            }

            // message.obj holds the native event handle; 0 means there is nothing to look up.
            if (ev == 0) return;

            Log.i(TAG, "AmsipEvent received (?" + message.what + " " + message.arg1 + " " + message.arg2 + ")\n");

            int cid = mAmsipTask.ameventgetcid(ev);
            int rid = mAmsipTask.ameventgetrid(ev);
            int nid = mAmsipTask.ameventgetnid(ev);
            int sid = mAmsipTask.ameventgetsid(ev);

            if (rid > 0) {
                onAmsipRegistrationEvent(message);
                mAmsipTask.ameventrelease(ev);
                return;
            }

            if (cid > 0) {
                onAmsipCallEvent(message);
                mAmsipTask.ameventrelease(ev);
                return;
            }

            if (nid > 0) {
                onIncomingSubscriptionEvent(message);
                mAmsipTask.ameventrelease(ev);
                return;
            }

            if (sid > 0) {
                onOutgoingSubscriptionEvent(message);
                mAmsipTask.ameventrelease(ev);
                return;
            }

            // answer standalone messages with 200
            if (message.what == AmsipTask.EXOSIP_MESSAGE_NEW) {
                int tid = mAmsipTask.ameventgettid(ev);
                mAmsipTask.ammessageanswer(tid, 200);
            }

            mAmsipTask.ameventrelease(ev);
        }
    }

    /**
     * Executes one *Inside method per request on threadManager; arguments that the wrappers stored
     * in fields are read here, at handling time. mLastMessage records the code of the last message
     * handled.
     */
    private final class ServiceHandler extends Handler {
        protected int mLastMessage = -1;

        public ServiceHandler(Looper looper) {
            super(looper);
            NikoLog.d("AmSipManager","new ServiceHandler()");
        }

        @Override
        public void handleMessage(Message message) {
            NikoLog.d("AmSipManager", "ServiceHandler handleMessage: " + message.what);
            switch (message.what) {
                case MESSAGE_INIT: {
                    initInside();
                    break;
                }

                case MESSAGE_CONFIGURE_ACCOUNT: {
                    configureAccountInside();
                    break;
                }

                case MESSAGE_SHOW_INIT_NOTIFICATION: {
                    showInitStateNotificationInside();
                    break;
                }

                case MESSAGE_DESTROY: {
                    destroyInside();
                    break;
                }

                case MESSAGE_SPEAKERMODE_OFF: {
                    setSpeakerModeOffInside();
                    break;
                }

                case MESSAGE_SPEAKERMODE_ON: {
                    setSpeakerModeOnInside();
                    break;
                }

                case MESSAGE_START_LAYER: {
                    StartAmsipLayerInside();
                    break;
                }

                case MESSAGE_STOP_LAYER: {
                    StopAmsipLayerInside();
                    break;
                }

                case MESSAGE_INITIATE_OUTGOING_CALL: {
                    initiateOutgoingCallInside(mInitiateOutgoingCallString);
                    break;
                }

                case MESSAGE_UPDATE_SETTINGS: {
                    updateSettingsInside();
                    break;
                }

                case MESSAGE_REGISTER_REFRESH: {
                    registerrefreshInside();
                    break;
                }

                case MESSAGE_IGNORE_CALL: {
                    ignoreCallInside(mIgnoreCall);
                    break;
                }

                case MESSAGE_TERMINATE_CALL: {
                    terminateCallInside(mTerminateCallCode);
                    break;
                }

                default: {
                    break;
                }
            }
            mLastMessage = message.what;
        }
    }

    /**
     * Request codes of ServiceHandler; they only need to be distinct from each other.
     */
    private static final int MESSAGE_INIT = 1000;
    private static final int MESSAGE_CONFIGURE_ACCOUNT = 2000;
    private static final int MESSAGE_SHOW_INIT_NOTIFICATION = 3000;
    private static final int MESSAGE_DESTROY = 4000;
    private static final int MESSAGE_SPEAKERMODE_OFF = 5000;
    private static final int MESSAGE_SPEAKERMODE_ON = 6000;
    private static final int MESSAGE_START_LAYER = 7000;
    private static final int MESSAGE_STOP_LAYER = 8000;
    private static final int MESSAGE_INITIATE_OUTGOING_CALL = 9000;
    private static final int MESSAGE_UPDATE_SETTINGS = 10000;
    private static final int MESSAGE_REGISTER_REFRESH = 11000;
    private static final int MESSAGE_IGNORE_CALL = 12000;
    private static final int MESSAGE_TERMINATE_CALL = 13000;

    /**
     * Receives every setStatus change, on the thread that made it.
     */
    public interface OnStatusChangedListener {
        public void onStatusChanged(RegistrationStatus newStatus);
    }

    /**
     * Called when either handler thread dies from an exception: pending work on both handlers is
     * dropped, then the service is told to restart and stopped. The dead looper is what makes the
     * next sendMessageToHandler rebuild the threads.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        NikoLog.e(Topic.NETWORK, "AmSipManager", "uncaughtException: " + ex);
        ex.printStackTrace();

        mServiceHandler.removeCallbacksAndMessages(null);
        messageHandler.removeCallbacksAndMessages(null);

        restartAmSipService();

        NikoLog.e(Topic.NETWORK, "AmSipManager", "reinit done");
    }

    /**
     * One-shot: on the status action it posts the registration status and unregisters itself, so a
     * new check needs scheduleRegistrationNotificationSender again.
     */
    private BroadcastReceiver mNotificationAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && AMSIP_REGISTER_STATUS_NOTIFICATION.equals(intent.getAction())) {
                NikoLog.d(TAG, "AMSIP_REGISTER_STATUS_NOTIFICATION received");
                showRegistrationStatusNotification();
                unregisterRegisterStatusAlarmReceiver();
            }
        }
    };

    /**
     * Calls AmsipService.shouldRestart first, then asks the system to stop AmsipService.
     */
    protected void restartAmSipService()
    {
        NikoLog.d(Topic.NETWORK, "AmSipManager","restartAmSipService()");
        AmsipService.shouldRestart();

        mContext.stopService(new Intent(mContext, AmsipService.class));
    }

    /**
     * Started once, from the constructor; the task runs on the Timer's own background thread, not
     * on either handler thread.
     */
    private void startTimer() {
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 5000ms the TimerTask will run every 5000ms
        timer.schedule(timerTask, 5000, 5000);
    }

    /**
     * The Intent names AmsipBroadcastReceiver by class, so the broadcast goes straight to that
     * receiver in this app.
     */
    private void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // poke the amsip broadcast receiver
                mContext.sendBroadcast(new Intent(mContext, AmsipBroadcastReceiver.class));
            }
        };
    }

    /**
     * One Timer and one counter serve every watchdog run; the count is reset when a new watch
     * starts.
     */
    private Timer connectingTimer = new Timer();
    private int connectingCount = 0;
    /**
     * Starts a watchdog unless the status is already Connecting, so repeated calls while
     * connecting add no second task. Each second the task adds one while the status stays
     * Connecting and cancels itself on any other status; at 60 it sets Error, e.g. a registration
     * that never answers turns into Error about 60 s after the start.
     */
    private void setAndMonitorConnectingStatus() {
        RegistrationStatus status = getStatus();
        if( status != RegistrationStatus.Connecting ) {
            connectingCount = 0;
            connectingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    RegistrationStatus status1 = getStatus();
                    if (status1 == RegistrationStatus.Connecting) {
                        ++connectingCount;
                    } else {
                        cancel();
                        return;
                    }
                    if (connectingCount >= MAX_CONNECTING_COUNT_SEC) {
                        NikoLog.w(TAG, "connectingTimer(): Failed to establish connection to AMSIP, setting status to 'ERROR'");
                        setStatus(RegistrationStatus.Error);
                        cancel();
                    }
                }
            }, 1000, 1000);
            // Set after scheduling; the first tick comes 1 s later, so it already sees Connecting.
            setStatus(RegistrationStatus.Connecting);
        }
    }
}
