/*
 * Keeps one shared instance that holds the currently selected home control system, stores its IP
 * address and serial in the NHC SharedPreferences, and runs system discovery. startDiscovering
 * cancels any running DiscoveringAsyncTask, remembers the caller's listener and starts a new task
 * with the manager itself as listener. Every discovery result therefore updates the manager's
 * state first and is then forwarded to the caller. The coco-incompatibility flag is mirrored into
 * NikoNetworkManager. It is set when discovery reports the incompatibility and cleared whenever
 * the network manager reports changed connection info.
 */
package be.quanovik.homecontrol.commandservice.service;

import android.content.Context;
import android.content.SharedPreferences;

import be.quanovik.homecontrol.Application;
import be.quanovik.homecontrol.commandservice.asynctasks.local.DiscoveringAsyncTask;
import be.quanovik.homecontrol.models.HomeControlSystem;
import be.quanovik.homecontrol.network.ConnectionInfo;
import be.quanovik.homecontrol.network.ConnectionInfoChangeListener;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.support.BasicHistoryElement;
import be.quanovik.homecontrol.support.History;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.Logger;
import be.quanovik.homecontrol.utils.ResourceUtils;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import mobi.zennotix.api.utils.Utils;

public class NhcManager implements DiscoveringAsyncTask.OnDiscoveringListener {
    private static final String TAG = "NhcManager";
    /**
     * Created lazily by getInstance; only the Context passed on that first call is kept, and later
     * arguments are ignored.
     */
    protected static NhcManager mInstance;

    protected final SharedPreferences mSharedPreferencesNhc;

    protected DiscoveringAsyncTask mDiscoveringAsyncTask;
    /**
     * Listener from the latest startDiscovering call; it is never cleared, so it stays the
     * forwarding target until the next startDiscovering.
     */
    protected DiscoveringAsyncTask.OnDiscoveringListener mDiscoveringListener;

    protected HomeControlSystem mCurrentHomeControlSystem;
    protected Context mContext;
    protected boolean mCocoIncompatible;

    public static NhcManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NhcManager(context);
        }

        return mInstance;
    }

    protected NhcManager(Context context) {
        mContext = context;

        mSharedPreferencesNhc = ResourceUtils.getNhcSharedPreferences(mContext);

        mCocoIncompatible = false;

        // Registered once for the lifetime of the singleton; only connection info changes matter
        // here, and wifi quality changes are ignored.
        NikoNetworkManager.getInstance().registerConnectionInfoChangeListener(new ConnectionInfoChangeListener() {

            @Override
            public void onWifiQualityChange(final ConnectionInfo pConnectionInfo) {
            }

            @Override
            public void onConnectionInfoChange(final ConnectionInfo pConnectionInfo) {
                // reset cocoincompatibility whenever the connection info changes
                setCocoIncompatible(false);
            }
        });

    }

    protected void setNhcSerial(String serial) {
        SharedPreferences.Editor editor = mSharedPreferencesNhc.edit();
        // A null serial is stored as "", so getNhcSerial returns "" both when nothing was ever
        // stored and after clearing.
        editor.putString("nhc_serial", serial == null ? "" : serial);
        editor.commit();
    }

    public String getNhcSerial() {
        return mSharedPreferencesNhc.getString("nhc_serial", "");
    }

    protected void setNhcIpAddress(String pIP) {
        // Read before the write with a null default, so the very first write counts as a change; a
        // change only logs a message, and only while Application.sInCall is false.
        String oldIP = mSharedPreferencesNhc.getString("nhc_ip", null);
        SharedPreferences.Editor editor = mSharedPreferencesNhc.edit();
        editor.putString("nhc_ip", pIP == null ? "" : pIP);
        editor.commit();

        if (oldIP == null || ! oldIP.equals(pIP)) {
            if (! Application.sInCall) {
                Logger.log("New ip poke");

            }
        }
    }

    public HomeControlSystem getCurrentHomeControlSystem() {
        return mCurrentHomeControlSystem;
    }

    /**
     * Persists the IP and serial together with the in-memory system. A system without an IP
     * address stores its IP as "". Null clears both stored values to "".
     */
    public void setCurrentHomeControlSystem(HomeControlSystem pCurrentHomeControlSystem) {
        mCurrentHomeControlSystem = pCurrentHomeControlSystem;

        if (mCurrentHomeControlSystem != null) {
            setNhcIpAddress(mCurrentHomeControlSystem.getIpAddress() == null ? null : mCurrentHomeControlSystem.getIpAddress().getHostAddress());
            setNhcSerial(mCurrentHomeControlSystem.getSerial());
        }
        else {
            setNhcIpAddress(null);
            setNhcSerial(null);
        }
    }

    public void startDiscovering(final DiscoveringAsyncTask.OnDiscoveringListener pListener) {
        Log.d(TAG, "startDiscovering");
        if (mDiscoveringAsyncTask != null) {
            stopDiscovering();
        }

        mDiscoveringListener = pListener;
        // The manager, not pListener, is the task's listener, so the stored IP, serial and flag
        // are updated before the caller hears of a result.
        mDiscoveringAsyncTask = new DiscoveringAsyncTask(this);
        Utils.executeParallel(mDiscoveringAsyncTask);
    }

    @Override
    public void onDiscovered(HomeControlSystem homeControlSystem) {
        Log.d(LocalCommandService.class.getSimpleName(), "onDiscovered: " + (homeControlSystem != null ? homeControlSystem.toString() : "null"));
        // The task has finished, so its reference is dropped and a later stopDiscovering does not
        // try to cancel it.
        mDiscoveringAsyncTask = null;

        if (homeControlSystem != null && homeControlSystem.getIpAddress() != null) {
            History.getInstance().onEventOccurs(new BasicHistoryElement("Discovered NHC with IP " + homeControlSystem.getIpAddress().getHostAddress()));
        }

        // A system without a usable IP is only logged, not rejected; it still becomes the current
        // system below.
        if (homeControlSystem != null && (homeControlSystem.getIpAddress() == null || homeControlSystem.getIpAddress().getHostAddress() == null)) {
            Log.e("Niko", "IP Address == null");
            Log.e("Niko", homeControlSystem.toString());
        }

        // Stored before forwarding, so the caller's listener already sees the new values through
        // getCurrentHomeControlSystem and getNhcSerial.
        setCurrentHomeControlSystem(homeControlSystem);

        if (mDiscoveringListener != null) {
            mDiscoveringListener.onDiscovered(homeControlSystem);
        }
    }

    @Override
    public void onDiscoveringFailed() {
        Log.d(LocalCommandService.class.getSimpleName(), "onDiscoveringFailed");
        // A failure clears the current system and sets both stored values to "".
        setCurrentHomeControlSystem(null);

        if (mDiscoveringListener != null) {
            mDiscoveringListener.onDiscoveringFailed();
        }
    }

    @Override
    public void onDiscoveryTimeout() {
        // A timeout is only forwarded; the current system and stored values keep their previous
        // content.
        if (mDiscoveringListener != null) {
            mDiscoveringListener.onDiscoveryTimeout();
        }
    }

    @Override
    public void onCocoIncompatibility() {
        if (mDiscoveringListener != null) {
            mDiscoveringListener.onCocoIncompatibility();
        }

        // Set after forwarding, so inside the listener's callback getCocoIncompatible still
        // returns the previous value.
        setCocoIncompatible(true);
    }

    public void stopDiscovering() {
        NikoLog.d(Topic.NETWORK, "NhcManager", "stopDiscovering()");
        if (mDiscoveringAsyncTask != null) {
            // cancel(true) may interrupt the running task; mDiscoveringListener stays set.
            mDiscoveringAsyncTask.cancel(true);
            mDiscoveringAsyncTask = null;
        }
    }

    public void setCocoIncompatible(boolean pCoCoIncompatible) {
        mCocoIncompatible = pCoCoIncompatible;
        // Each change is pushed to NikoNetworkManager so both hold the same value.
        NikoNetworkManager.getInstance().setCocoIncompatible(mCocoIncompatible);
    }

    public boolean getCocoIncompatible() {
        return mCocoIncompatible;
    }
}
