/*
 * Keeps a single app-wide switch for the gateway connection and two notification preferences, all
 * stored in the shared preferences that ResourceUtils supplies. The switch is read from storage
 * when the instance is built and again by syncNacsEnabledState. That method then acts on it on a
 * background thread: when enabled, it points GatewayManager at the current home control system's
 * IP address and reloads gateway info; when disabled, it disconnects. setNacsEnabled only stores
 * the switch and does nothing else until a sync runs. Callers get the instance through from.
 */
package be.quanovik.homecontrol.nacs;

import android.content.Context;

import be.quanovik.homecontrol.commandservice.service.NhcManager;
import be.quanovik.homecontrol.nacs.gateway.GatewayManager;
import be.quanovik.homecontrol.utils.Logger;
import be.quanovik.homecontrol.utils.ResourceUtils;
import be.quanovik.homecontrol.utils.log.NikoLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NacsManager {
    private static final String TAG = "NacsManager";

    /**
     * Created on the first call to from and reused after that.
     */
    private static NacsManager sInstance;

    /**
     * Mirrors the "nacs_enabled" preference; setNacsEnabled writes it and loadNacsEnabledState
     * overwrites it from storage.
     */
    private boolean mEnabled;
    private Context mContext;

    /**
     * One thread, so the enable and disable tasks from successive syncs run one at a time, in the
     * order they were submitted.
     */
    static final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    public NacsManager setNacsEnabled(boolean enabled) {
        return setNacsEnabled(enabled, false);
    }

    /**
     * With question set to true, it also records that the user answered the enable prompt, so
     * shouldAskUserToEnable returns false from then on; commit writes synchronously.
     */
    public NacsManager setNacsEnabled(boolean enabled, boolean question) {
        mEnabled = enabled;
        saveNacsEnabledState();
        if (question) {
            NikoLog.d(TAG, "store nhc preference: nacs_enabled_answered on " + true);
            ResourceUtils.getNacsSharedPreferences(mContext)
                         .edit()
                         .putBoolean("nacs_enable_answered", true)
                         .commit();
        }
        return this;
    }

    public NacsManager syncNacsEnabledState() {
        NikoLog.d(TAG, "syncNacsEnabledState()");
        loadNacsEnabledState();
        // The task reads mEnabled when it runs, not when it is submitted, so a setNacsEnabled call
        // that lands before it runs changes which branch it takes.
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                if (mEnabled) {
                    enableNacs();
                } else {
                    disableNacs();
                }
            }
        });
        return this;
    }

    public NacsManager enableDisconnectedNotification(boolean enable) {
        ResourceUtils.getNacsSharedPreferences(mContext)
                     .edit()
                     .putBoolean("nacs_disconnected_notification_enabled", enable)
                     .commit();
        return this;
    }

    /**
     * Defaults to true when the preference was never stored; the connected variant below does the
     * same.
     */
    public boolean isDisconnectedNotificationEnabled() {
        boolean enabled = ResourceUtils.getNacsSharedPreferences(mContext)
                                       .getBoolean("nacs_disconnected_notification_enabled", true);
        NikoLog.d(TAG, "load nhc preference: nacs_disconnected_notification_enabled on " + enabled);
        return enabled;
    }

    public NacsManager enableConnectedNotification(boolean enable) {
        ResourceUtils.getNacsSharedPreferences(mContext)
                     .edit()
                     .putBoolean("nacs_connected_notification_enabled", enable)
                     .commit();
        return this;
    }

    public boolean isConnectedNotificationEnabled() {
        boolean enabled = ResourceUtils.getNacsSharedPreferences(mContext)
                                       .getBoolean("nacs_connected_notification_enabled", true);
        NikoLog.d(TAG, "load nhc preference: nacs_connected_notification_enabled on " + enabled);
        return enabled;
    }

    public boolean isNacsEnabled() {
        NikoLog.d(TAG, "isNacsEnabled(): " + mEnabled);
        return mEnabled;
    }

    /**
     * Returns true until setNacsEnabled has been called with question set to true.
     */
    public boolean shouldAskUserToEnable() {
        boolean questionAnswered = ResourceUtils.getNacsSharedPreferences(mContext)
                                                .getBoolean("nacs_enable_answered", false);
        NikoLog.d(TAG, "shouldAskUserToEnable(): " + !questionAnswered);
        return !questionAnswered;
    }

    public static NacsManager from(Context context) {
        if (sInstance == null) {
            // Keeps the application context rather than the one passed in, so the instance is not
            // tied to the caller's lifetime.
            sInstance = new NacsManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private NacsManager(Context context) {
        mContext = context;
        loadNacsEnabledState();
    }

    private void saveNacsEnabledState() {
        NikoLog.d(TAG, "store nhc preference: nacs_enabled on " + mEnabled);
        ResourceUtils.getNacsSharedPreferences(mContext)
                     .edit()
                     .putBoolean("nacs_enabled", mEnabled)
                     .commit();
    }

    private void loadNacsEnabledState() {
        // Defaults to true, so the feature counts as enabled unless it was explicitly turned off.
        mEnabled = ResourceUtils.getNacsSharedPreferences(mContext)
                                .getBoolean("nacs_enabled", true);
        NikoLog.d(TAG, "load nhc preference: nacs_enabled on " + mEnabled);
    }

    private void enableNacs() {
        Logger.log(TAG, "enableNacs()");
        // Needs NhcManager to have a current home control system with an IP address; the gateway
        // address must be set before reloadGatewayInfo runs.
        GatewayManager.getInstance(mContext).setGatewayAddress(
                NhcManager.getInstance(mContext).getCurrentHomeControlSystem().getIpAddress().getHostAddress());
        GatewayManager.getInstance(mContext).reloadGatewayInfo(true);
    }

    private void disableNacs() {
        NikoLog.d(TAG, "disableNacs()");
        GatewayManager.getInstance(mContext).disconnectFromGateway();
    }

}
