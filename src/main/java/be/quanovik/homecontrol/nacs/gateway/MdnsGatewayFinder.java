/*
 * Discovers local network services with multicast DNS through JmDNS and announces this app as an
 * _nikoids._tcp service carrying the device MAC address. startup tears down announcing, listening
 * and the JmDNS instance, then rebuilds them in reverse order, so every network change starts from
 * a fresh instance. A type listener adds one service listener per discovered type and forwards
 * each added, removed or resolved service to the History singleton. A name starting with FP and
 * exactly 14 characters long is also stored as the gateway name. A wifi multicast lock is held
 * while JmDNS runs, and a failed create is retried every second.
 */
package be.quanovik.homecontrol.nacs.gateway;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import be.quanovik.homecontrol.nacs.utils.IdentifierUtils;
import be.quanovik.homecontrol.support.History;
import be.quanovik.homecontrol.utils.Logger;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

public class MdnsGatewayFinder implements IGatewayFinder {

    private static final String TAG = "MdnsGatewayFinder";
    private static final String mName = "_http._tcp.local.";

    /**
     * Listeners added per service type, kept so that stopListening can remove each one from JmDNS
     * under the type it was added for.
     */
    protected HashMap<String, ArrayList<ServiceListener>> mServiceListenerList = new HashMap<String, ArrayList<ServiceListener>>();
    private GatewayFinderListener mGatewayFinderListener;

    private Context mContext;
    private WifiManager.MulticastLock mMulticastLock;
    private JmDNS mJmDNS;
    /**
     * Bound to the main looper; a retry posted here starts its own thread, so the JmDNS creation
     * does not run on the main thread.
     */
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper());
    /**
     * Points to History while listening; stopListening sets it to null, so callbacks that still
     * arrive stop forwarding.
     */
    protected ServiceDiscoveryListener mServiceDiscoveryListener;
    protected ServiceTypeListener mServiceTypeListener;

    @Override
    public void setGatewayFinderListener(GatewayFinderListener listener) {
        this.mGatewayFinderListener = listener;
    }

    @Override
    public void onNetworkAvailable(Context context) {
        startup(context);
    }

    /**
     * Teardown runs first because each stop step works on the current mJmDNS; mContext is assigned
     * only after everything has been started.
     */
    public void startup(final Context context) {
        stopAnnouncing();
        stopListening();
        stopJmDns();
        startJmDns(context);
        startListening();
        startAnnouncing(context);
        mContext = context;
    }

    @Override
    public void onNetworkUnavailable(Context context) {
        // Only the JmDNS instance and the lock are released here; the listener and announcement
        // teardown happens at the start of the next startup.
        stopJmDns();
    }

    @Override
    public void poke(Context context) {

    }

    @Override
    public void onDestroy() {
        // Runs on a new thread because closing JmDNS involves network I/O and can block the
        // caller.
        new Thread() {
            @Override
            public void run() {
                stopListening();
                stopJmDns();
            }
        }.start();
    }

    //***************************************************************************************
    // Private methods
    //***************************************************************************************
    private void startJmDns(final Context context) {
        NikoLog.d(Topic.NETWORK, TAG,"Starting jmDns service");
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A new lock is acquired only when none is held, so repeated starts do not pile up
        // acquisitions; with reference counting, each acquire needs the one release done in
        // stopJmDns. Android drops incoming multicast packets on wifi unless such a lock is held.
        if ((mMulticastLock == null || !mMulticastLock.isHeld()) && wifi != null) {
            mMulticastLock = wifi.createMulticastLock("nacslock");
            mMulticastLock.setReferenceCounted(true);
            mMulticastLock.acquire();
        }
        try {
            // Binds JmDNS to the device address from IdentifierUtils; if this throws, mJmDNS keeps
            // whatever value it had before.
            mJmDNS = JmDNS.create(IdentifierUtils.getInetAddress(context, true));
        } catch (Exception e) {
                NikoLog.e(Topic.NETWORK, TAG,"Couldn't create JmDNS: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            e.printStackTrace();
            // Retry after one second
            mRetryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread() {
                        @Override
                        public void run() {
                            // The retry repeats every second until creation succeeds or stopJmDns
                            // removes the pending callback. It recreates only JmDNS, not listening
                            // or announcing, and uses the application context so no shorter-lived
                            // context is held across retries.
                            startJmDns(context.getApplicationContext());
                        }
                    }.start();
                }
            }, 1000);
        }
    }

    private void stopJmDns() {
        NikoLog.d(Topic.NETWORK, TAG,"Stopping jmDns service");
        // Cancels a retry still queued by a failed start, so a stopped finder is not recreated a
        // second later.
        mRetryHandler.removeCallbacksAndMessages(null);
        // A failing close is ignored, so the lock below is still released.
        if (mJmDNS != null) try {
            mJmDNS.close();
        } catch (IOException e) {
        }
        if (mMulticastLock != null) {
            try {
                mMulticastLock.release();
                // Cleared only after a successful release, so a failed release leaves the field
                // set, and the next start does not acquire a second lock while this one is held.
                mMulticastLock = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startListening() {
        Logger.log("Starting jmDns listening");
        mServiceDiscoveryListener = History.getInstance();
        try {
            mServiceTypeListener = new ServiceTypeListener() {
                @Override
                public void subTypeForServiceTypeAdded(ServiceEvent serviceEvent) {
                    NikoLog.d(Topic.NETWORK, TAG,"subTypeForServiceTypeAdded: "+serviceEvent.getType());
                }

                @Override
                public void serviceTypeAdded(ServiceEvent serviceEvent) {
                    NikoLog.d(Topic.NETWORK, TAG,"serviceTypeAdded: "+serviceEvent.getType());
                    addServiceListenerToJmDNS(serviceEvent.getType(), new ServiceListener() {
                        @Override
                        public void serviceAdded(ServiceEvent serviceEvent) {
                            NikoLog.d(Topic.NETWORK, TAG,"serviceAdded: type: "+serviceEvent.getType()+", "+serviceEvent.getName());
                            if (mServiceDiscoveryListener != null) {
                                // Names of this shape are taken as the gateway name, e.g. FP
                                // followed by twelve more characters; any other name is only
                                // forwarded. This reads mContext, which is set at the end of
                                // startup.
                                if (serviceEvent.getName().startsWith("FP") && serviceEvent.getName().length() == 14) {
                                    GatewayAPI api = GatewayAPI.getInstance(mContext);
                                    api.setGatewayName(serviceEvent.getName());
                                }
                                mServiceDiscoveryListener.serviceAdded(serviceEvent.getType(), serviceEvent.getName());
                            }
                        }

                        @Override
                        public void serviceRemoved(ServiceEvent serviceEvent) {
                            NikoLog.d(Topic.NETWORK, TAG,"serviceRemoved: type: "+serviceEvent.getType()+", "+serviceEvent.getName());
                            if (mServiceDiscoveryListener != null) {
                                mServiceDiscoveryListener.serviceRemoved(serviceEvent.getType(), serviceEvent.getName());
                            }
                        }

                        @Override
                        public void serviceResolved(ServiceEvent serviceEvent) {
                            if (mServiceDiscoveryListener != null) {
                                mServiceDiscoveryListener.serviceResolved(serviceEvent.getType(), serviceEvent.getName());
                            }
                        }
                    });
                }
            };
            // If no JmDNS instance exists, this throws and the failure is only logged, so no
            // service types are discovered until the next startup.
            mJmDNS.addServiceTypeListener(mServiceTypeListener);

        } catch (Exception e) {
            Logger.log("Couldn't start JmDNS listening: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    protected void addServiceListenerToJmDNS(final String type, ServiceListener serviceListener) {
        NikoLog.d(Topic.NETWORK, TAG,"addServiceListenerToJmDNS: " + type);
        // A null type or listener is ignored; a type seen again gets one more listener appended
        // rather than replacing the earlier one.
        if (type != null && serviceListener != null) {
            if(mServiceListenerList.get(type) == null){
                ArrayList serviceListenerArrayList = new ArrayList();
                mServiceListenerList.put(type, serviceListenerArrayList);
            }
            ArrayList serviceListenerArrayList = mServiceListenerList.get(type);
            if (serviceListenerArrayList != null) {
                serviceListenerArrayList.add(serviceListener);
            }
            mJmDNS.addServiceListener(type, serviceListener);

        }
    }

    private void stopListening() {
        Logger.log("Stopping jmDns listening");
        // Each recorded listener is removed under its type; the map itself is not cleared here.
        Iterator iterator = mServiceListenerList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            ArrayList<ServiceListener> serviceListenerArrayList = (ArrayList) entry.getValue();
            if (serviceListenerArrayList != null) {
                for (ServiceListener serviceListener : serviceListenerArrayList) {
                    if (mJmDNS != null && serviceListener != null) {
                        mJmDNS.removeServiceListener(key, serviceListener);
                        NikoLog.d(Topic.NETWORK, TAG,"Removed listener for service: "+ key);
                    }
                }
            }
        }
        // The type listener is removed last, after the per-type listeners it created.
        if(mJmDNS != null && mServiceTypeListener != null) {
            mJmDNS.removeServiceTypeListener(mServiceTypeListener);
        }
        mServiceDiscoveryListener = null;
    }

    private void startAnnouncing(Context context) {
        Logger.log("Starting jmDns announcing");
        String macAddress = IdentifierUtils.getMacAddress(context);
        Hashtable<String, String> prop = new Hashtable<String, String>();
        prop.put("macaddress", macAddress);
        if (mJmDNS != null) {
            try {
                // Announces port 80 with weight and priority 0 and a single text property holding
                // the MAC address.
                ServiceInfo serviceInfo = ServiceInfo.create("_nikoids._tcp.local.", "Niko IDS", 80, 0, 0, prop);
                if (mJmDNS != null) {
                    try {
                        mJmDNS.registerService(serviceInfo);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Logger.log("Announcing started");
            } catch (Exception e) {
                Logger.log("Announcing failed! " + e.getClass().getName() + ": " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void stopAnnouncing() {
        Logger.log("Stopping jmDns announcing");
        if (mJmDNS == null) return;

        // Removes every service this JmDNS instance registered, which here is the announcement
        // from startAnnouncing.
        mJmDNS.unregisterAllServices();
    }
}
