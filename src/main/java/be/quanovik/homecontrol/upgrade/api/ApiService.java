/*
 * Advertises the device on the local network through JmDNS with two services: an IDS discovery
 * record and an upgrade API record whose TXT properties list HTTP paths. It also starts and stops
 * the ApiWebService Android service that serves those paths. The single instance registers for
 * connectivity changes, so an available network calls start() and a lost one calls stop(). Setup
 * (startService, then startHTTPServices) and tearDown run on background threads under the
 * instance's monitor. The started flag blocks a second start, and a failed JmDNS creation is
 * retried every second while still started. checkIP restarts everything when the local address
 * changes.
 */
package be.quanovik.homecontrol.upgrade.api;

import android.content.Context;
import android.content.Intent;

import be.quanovik.homecontrol.nacs.utils.IdentifierUtils;
import be.quanovik.homecontrol.network.ConnectionInfo;
import be.quanovik.homecontrol.network.ConnectionInfoChangeListener;
import be.quanovik.homecontrol.network.ConnectionInfoHelper;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.upgrade.api.web.ApiWebService;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class ApiService implements ConnectionInfoChangeListener {

    /**
     * The upgrade API record: its type, instance name and port 50333, with TXT keys listed below.
     */
    public static final String DNS_SERVICE_TYPE = "_nup_upgrade._tcp.local.";
    public static final String DNS_HOSTNAME_DEFAULT = "nikoids";
    public static final String DNS_SERVICE_NAME = "Niko Upgrade Service";
    public static final int DNS_SERVICE_PORT = 50333;
    public static final String PROPERTY_KEY_UPGRADE = "upgrade";
    public static final String PROPERTY_KEY_STATUS = "status";
    public static final String PROPERTY_KEY_VERSION = "version";

    /**
     * The IDS discovery record, advertised on port 80.
     */
    public static final String DNS_IDS_SERVICE_TYPE = "_nikoids._tcp.local.";
    public static final String DNS_IDS_SERVICE_NAME = "Niko IDS";
    public static final int DNS_IDS_SERVICE_PORT = 80;

    private static final String TAG = "ApiService";

    protected static ApiService mInstance;

    protected JmDNS mJmDNS;

    private TimerTask mTimerTask;

    protected Context mContext;
    
    /**
     * Set true at the top of start(), before the worker thread runs, and cleared only at the end
     * of tearDown. The retry thread reads it to decide whether to keep trying.
     */
    protected boolean started;

    private Thread networkThread;
    /**
     * The address JmDNS was last bound to, set in startService and compared by checkIP.
     */
    private InetAddress currentIP;
    
    public static ApiService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ApiService(context);
        }

        return mInstance;
    }

    /**
     * The listener is registered and the current connection is evaluated at once, so creating the
     * instance can already launch publishing.
     */
    protected ApiService(Context context) {
        mContext = context;
        started = false;
        NikoNetworkManager.getInstance().registerConnectionInfoChangeListener(this);
        onConnectionInfoChange(ConnectionInfoHelper.create(context)); 
    }

    /**
     * Does its work off the caller's thread. A different address forces a full teardown followed
     * by a fresh start. The same address only starts if nothing is running.
     */
    public void checkIP() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				InetAddress newIP = IdentifierUtils.getInetAddress(mContext, true);
				Log.d(TAG, "checkIP - old: " + currentIP + " - new: " + newIP);
				if (!newIP.equals(currentIP)) {
					tearDown();
					start();
				} else if (!started) {
					start();
				}
			}
		}).start();
    }
    
    private void start() {
        Log.d(TAG, "start()");
        if (!started) {
        	started = true;
	        // Cancels the previous task, if any, before it is replaced.
	        if (networkThread != null && mTimerTask != null) {
	            mTimerTask.cancel();
	        }	
	        // Used only as a Runnable: networkThread calls run() directly instead of scheduling it
	        // on a Timer.
	        mTimerTask = new TimerTask() {
	            @SuppressWarnings("synthetic-access")
				@Override
	                public void run() {
	            	// Shares the instance monitor with tearDown and the retry thread, so setup and
	            	// teardown cannot interleave. The nested lock taken in networkThread is
	            	// reentrant.
	            	synchronized(ApiService.this) {
	                startService();
	                startHTTPServices();
	            	}
	            }
	        };
	        networkThread = new Thread(new Runnable() {
				@SuppressWarnings("synthetic-access")
				@Override
				public void run() {
	            	synchronized(ApiService.this) {
				            mTimerTask.run();
	            	}
				}
			});
	        networkThread.start();
        } else {
        	Log.e(TAG, "Already started");
        }
    }
    
    /**
     * Returns at once; teardown happens later on its own thread, and started stays true until that
     * finishes.
     */
    public void stop() {
    	Log.d(TAG, "stop()");
    	if (started) {
    		Log.d(TAG, "starting");
    		new Thread(new Runnable() {
				@SuppressWarnings("synthetic-access")
				@Override
				public void run() {
					tearDown();
				}
			}).start();
    	} else {
    		Log.e(TAG, "Already stopped");
    	}
    }

    /**
     * Stops the HTTP service first, then unregisters the records before closing JmDNS. Nulling
     * mJmDNS makes a repeated teardown skip unregistering and closing. Clearing started stops any
     * pending creation retry.
     */
    private synchronized void tearDown() {
    	stopHTTPServices();
    	stopPublishing();
    	stopJmDns();
    	mJmDNS = null;
    	started = false;
    }
    
    /**
     * 
     * Start JmDNS service
     */
    protected void startService() {
        Log.d(TAG, "Starting jmDns service");

        try {
            currentIP = IdentifierUtils.getInetAddress(mContext, true);
            // The instance name is "nikoids_" plus the MAC without colons; for example,
            // 00:11:22:33:44:55 becomes nikoids_001122334455.
            String uniqueName = "nikoids_" + IdentifierUtils.getMacAddress(mContext).replace(":", "");
            // If this throws, the exception is logged and mJmDNS keeps its previous value, null
            // after tearDown or on first start.
            mJmDNS = JmDNS.create(currentIP, uniqueName);
        } catch (Exception e) {
            NikoLog.e(Topic.NETWORK, TAG, "Couldn't create JmDNS: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            e.printStackTrace();
        }

        // mJmDNS stays null when creation failed; creation is then retried after 1000 ms on a
        // separate thread.
        if (mJmDNS != null) {
            try {
                Log.d(TAG, "jmDns publishing with IP: " + mJmDNS.getInterface().toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
            publishServiceIDS();
            publishServiceUpgrade();
        } else {
             Log.d(TAG, "mJmDNS is null, retry in a sec");
        	 new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt during the wait abandons the retry.
						return;
					}
					synchronized(ApiService.this) {
						// Retries only while still started and while no instance was created in
						// the meantime, so stop() ends the retry loop.
						if (started && mJmDNS == null) {
							startService();
						}
					}
				}
			}).start();
        }
    }
    
    /**
     * Start publishing discover request for IDS
     */
    protected void publishServiceIDS() {
        Log.d(TAG, "Starting jmDns publishing IDS");

        // The TXT record carries the MAC address, with swversion and productid left empty.
        String value = IdentifierUtils.getMacAddress(mContext);
        Hashtable<String, String> hash = new Hashtable<String, String>();
        hash.put("macaddress", value);
        hash.put("swversion", "");
        hash.put("productid", "");
        
        if (mJmDNS != null) {
            try {
                // Weight and priority are both 0.
                ServiceInfo serviceInfo = ServiceInfo.create(DNS_IDS_SERVICE_TYPE, DNS_IDS_SERVICE_NAME, DNS_IDS_SERVICE_PORT, 0, 0, hash);
            	try {
            		// A registration IOException is only printed, and "Announcing started" is
            		// still logged afterwards.
            		mJmDNS.registerService(serviceInfo);
				} catch (IOException e) {
					e.printStackTrace();
				}
                Log.d(TAG, "Announcing started");
            } catch (Exception e) {
                Log.d(TAG, "Announcing failed! " + e.getClass().getName() + ": " + e.getMessage() );
                e.printStackTrace();
            }
        } else {
         Log.d(TAG, "Announcing failed! mJmDNS is null");
        }
    }

    /**
     * Start publishing upgrade service
     */
    protected void publishServiceUpgrade() {
        Log.d(TAG, "Starting jmDns publishing Upgrade");

        Hashtable<String, String> hash = new Hashtable<String, String>();

        // Clients find the relative endpoint paths of the HTTP API in these TXT properties.
        hash.put(PROPERTY_KEY_UPGRADE, "/api/v1/upgrade");
        hash.put(PROPERTY_KEY_STATUS, "/api/v1/status");
        hash.put(PROPERTY_KEY_VERSION, "/api/v1/version");

        if (mJmDNS != null) {
            try {
                ServiceInfo serviceInfo = ServiceInfo.create(DNS_SERVICE_TYPE, DNS_SERVICE_NAME, DNS_SERVICE_PORT, 0, 0, hash);
                try {
					mJmDNS.registerService(serviceInfo);
				} catch (IOException e) {
					e.printStackTrace();
				}
                Log.d(TAG, "Publishing started");
            } catch (Exception e) {
                 Log.w(TAG, "Publishing failed! " + e.getClass().getName() + ": " + e.getMessage() );
                 e.printStackTrace();
            }
        } else {
             Log.d(TAG, "Announcing failed! mJmDNS is null");
        }
    }

    /**
     * Stop publishing discover request
     */
    protected void stopPublishing() {
        Log.d(TAG, "Stopping jmDns publishing");

        if (mJmDNS == null) {
            return;
        }
        // Removes both the IDS and the upgrade registrations.
        mJmDNS.unregisterAllServices();
    }

    /**
     * Stop the jmDNS service.
     */
    protected void stopJmDns() {
        Log.d(TAG, "Stopping jmDns service");
        
        if (mJmDNS != null) {
            try {
                mJmDNS.close();
            } catch (IOException e) {
                ///Ignore
            }
        }
    }
    
    /**
     * Start HTTP services
     */
    protected void startHTTPServices() {
        Intent intentWebService = new Intent(mContext, ApiWebService.class);
        // Starting an already running Android service only delivers another start command to it.
        mContext.startService(intentWebService);
    }

    /**
     * Stop HTTP services
     */
    protected void stopHTTPServices() {
        Intent intentWebService = new Intent(mContext, ApiWebService.class);
        mContext.stopService(intentWebService);
    }

	@Override
	public void onConnectionInfoChange(ConnectionInfo info) {
        // -1 means no network connection
        boolean isNetworkAvailable = (info.TYPE != -1);
        Log.d(TAG, isNetworkAvailable ? " Network is Available" : "Network is NOT Available");
        // While already started, a repeated "available" event only logs an error. Address changes
        // on the same connection are left to checkIP.
        if (isNetworkAvailable) {
        	start();
        } else {
        	stop();
        }
	}

	@Override
	public void onWifiQualityChange(ConnectionInfo info) {
	}
}
