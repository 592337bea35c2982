/*
 * Reacts to a discovered home controller gateway, but only when NACS access control is enabled.
 * onGatewayFound first records whether GatewayAPI already holds a VDS list and asks Android to
 * keep wifi awake. It then stores the event, forwards it to NikoNetworkManager and the event bus,
 * and either refreshes an existing SIP registration or starts a VDS list reload. startAmSip starts
 * the AmsipService separately, and disconnectFromGateway clears the address and API state. All
 * state lives in one shared instance, built from the context given to the first getInstance call.
 */
package be.quanovik.homecontrol.nacs.gateway;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import be.quanovik.homecontrol.nacs.NacsManager;
import be.quanovik.homecontrol.nacs.tasks.ReloadVdsListTask;
import be.quanovik.homecontrol.nacs.utils.RegistrationStatus;
import be.quanovik.homecontrol.network.ConnectivityLogger;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.BusProvider;
import be.quanovik.homecontrol.utils.Logger;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import com.beldanix.vbyantisip.AmsipService;

public class GatewayManager {

    private static final String TAG = "GatewayManager";

    /**
     * Set once by getInstance and never replaced, so every caller shares one instance and its
     * context.
     */
    protected static GatewayManager mInstance;

    protected Context mContext;

    /**
     * Last event passed to postNewGatewayResolverEvent; null until the first gateway is found, and
     * kept across disconnectFromGateway.
     */
    protected GatewayFinderEvent mLatestGatewayFinderEvent;

    /**
     * Whether GatewayAPI returned a VDS list at the last onGatewayFound; false at first and after
     * disconnectFromGateway.
     */
    private boolean hasVDSList;

    protected GatewayManager(Context context) {
        mContext = context;
    }

    /**
     * Singleton pattern
     *
     * @param context
     * @return singleton object
     */
    public static GatewayManager getInstance(Context context) {
        // Only the first call creates the instance, so the context passed to later calls is
        // ignored.
        if (mInstance == null) {
            mInstance = new GatewayManager(context);
        }
        return mInstance;
    }


    /**
     * Called when a gateway is found.
     *
     * @param ip NHC IP address
     * @param gatewayName Gateway Name
     */
    public void onGatewayFound(String ip, String gatewayName) {
        // With access control off, nothing is recorded or posted and the previous event stays the
        // latest.
        boolean enabled = NacsManager.from(mContext).isNacsEnabled();
        if (!enabled) {
            ConnectivityLogger.logLine("LOCAL_LOGIN", "ACCESS_CONTROL_DISABLED");
            return;
        }
        hasVDSList = GatewayAPI.getInstance(mContext).vdsList() != null;
        Logger.log("Found the gateway at " + ip + " with dns " + gatewayName);

        setNeverSleepPolicy();

        // Must be read before postNewGatewayResolverEvent overwrites the latest event. It is false
        // on the first find, when no event exists yet; with a previous address A, a new ip B gives
        // true and A again gives false.
        boolean addressChanged = (mLatestGatewayFinderEvent != null) &&
                !ip.equals(mLatestGatewayFinderEvent.address);

        GatewayFinderEvent gatewayFinderEvent = new GatewayFinderEvent(ip, gatewayName);
        postNewGatewayResolverEvent(gatewayFinderEvent);
        ConnectivityLogger.logLine("LOCAL_LOGIN", "ACCESS_CONTROL_ENABLED");
        ConnectivityLogger.logLineToGoogleAnalytics("LOCAL_LOGIN", "ACCESS_CONTROL_ENABLED", "APP_STATE_NHC_CONNECTED");
        reloadGatewayInfo(addressChanged);
    }

    /**
     * Tells android that the wifi should never go to sleep, so the connection
     * does not drop while the screen is off.
     */
    protected void setNeverSleepPolicy() {
        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            // Writing system settings can be refused by the platform; any exception is only
            // printed, so the found gateway is still processed.
            Settings.System.putInt(contentResolver, Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start AmSip
     */
    public void startAmSip() {
        boolean nacsEnabled = NacsManager.from(mContext).isNacsEnabled();
        if (!nacsEnabled) {
            NikoLog.d(TAG, "Nacs is not enabled");
            return;
        }
        Logger.log("Starting AmSip");
        ConnectivityLogger.logLine("LOCAL_LOGIN", "REGISTER ON SIP SERVER");
        // From Android O on, apps may not freely start background services, so the foreground
        // variant is used there, which obliges the service to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(new Intent(mContext, AmsipService.class));
        } else {
            mContext.startService(new Intent(mContext, AmsipService.class));
        }
    }

    /**
     * Post the event and and notify of its existence
     *
     * @param gatewayFinderEvent Event
     */
    protected void postNewGatewayResolverEvent(GatewayFinderEvent gatewayFinderEvent) {
        // Stored first so that listeners reacting to the notifications below already see this
        // event as the latest.
        mLatestGatewayFinderEvent = gatewayFinderEvent;
        NikoNetworkManager.getInstance().onGatewayFound(gatewayFinderEvent);
        BusProvider.getBus().post(gatewayFinderEvent);
    }

    public void reloadGatewayInfo(boolean addressChanged) {
        // A live service already registered with the SIP server only needs a registration refresh;
        // in every other case, including no service at all, the VDS list is reloaded instead.
        if (AmsipService.getService() != null && (AmsipService.getService().getStatus() == RegistrationStatus.Connected)) {
            boolean enabled = NacsManager.from(mContext).isNacsEnabled();
            if (enabled) {
                ConnectivityLogger.logLine("LOCAL_LOGIN", "ALREADY_REGISTERED, REFRESHING");
                // Runs off the calling thread; the service is fetched again because it may have
                // stopped between the check above and the background run.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (AmsipService.getService() != null) {
                            AmsipService.getService().registerrefresh();
                        }
                        return null;
                    }
                }.execute();
            } else {
                ConnectivityLogger.logLine("LOCAL_LOGIN", "ACCESS_CONTROL_DISABLED");
            }
        } else {
            // The task's static flag prevents a second reload while one is still in progress.
            if (!ReloadVdsListTask.RUNNING) {
                NikoLog.d(Topic.NETWORK, TAG, "ReloadVdsListTask start");
                GatewayAPI api = GatewayAPI.getInstance(mContext);
                ReloadVdsListTask reloadVdsListTask = new ReloadVdsListTask(mContext);
                reloadVdsListTask.execute(api);
            } else {
                NikoLog.d(Topic.NETWORK, TAG, "ReloadVdsListTask already running");
            }
        }
    }

    /**
     * Disconnect from the gateway, set the address to null and reset the API
     */
    public void disconnectFromGateway() {
        NikoLog.d(Topic.NETWORK, TAG, "disconnectFromGateway()");
        // Only the address, the flag and the API are reset; mLatestGatewayFinderEvent remains, so
        // the next find compares against the address seen before disconnecting.
        setGatewayAddress(null);
        hasVDSList = false;
        GatewayAPI.getInstance(mContext).reset();
    }

    /**
     * Sets the address of the gateway.
     *
     * @param gatewayAddress Address
     */
    public void setGatewayAddress(String gatewayAddress) {
        GatewayAPI.getInstance(mContext).setGatewayAddress(mContext, gatewayAddress);
    }

    /**
     * Checks on a background thread whether the gateway is available
     */
    public void checkGatewayAvailable(final GatewayAPI.GatewayAvailableListener listener) {
        new Thread() {
            @Override
            public void run() {
                // The listener is called on this worker thread, so any UI work in it must be
                // posted to the main thread.
                boolean gatewayFound = GatewayAPI.getInstance(mContext).isGatewayAvailable();
                listener.onGatewayAvailable(gatewayFound);
            }
        }.start();
    }

    public boolean hasVDSList() {
        return hasVDSList;
    }
}
