/*
 * Process-wide holder of the locks a call needs: a partial CPU wakelock, a screen wakelock that
 * also wakes the device, a Wi-Fi lock and a keyguard lock. getInstance builds one instance whose
 * constructor fetches the power, Wi-Fi and keyguard services and creates the screen, Wi-Fi and
 * keyguard locks. The CPU wakelock is instead created anew on each acquireWakeLock. The Wi-Fi lock
 * is shared by the CPU and screen paths and is not reference counted, so one release frees it
 * however many acquires came before.
 */
package com.beldanix.vbyantisip;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import be.quanovik.homecontrol.utils.log.NikoLog;

/**
 * Manage locks - Keep the CPU/WIFI active while on call
 * 
 */
public class LockManager {

    private static final String TAG = "LockManager";	
	protected final Context mContext;
	
	// Partial wakelock keeping the CPU active
	protected PowerManager.WakeLock mWakeLock;
	// Wakelock keeping the screen active
	protected PowerManager.WakeLock mScreenWakeLock;
	// Wifi lock keeping wifi active
	protected WifiManager.WifiLock mWifiLock;
	// Keyguard lock, reenabled when the screen wakelock is released
	protected KeyguardManager.KeyguardLock mKeyguardLock;
	
    protected PowerManager mPowerManager;
    protected WifiManager mWifiManager;
    protected KeyguardManager mKeyguardManager;
    
    /**
     * Single shared instance. The first context passed to getInstance is kept, and later arguments
     * are ignored until destroy() clears it.
     */
    protected static LockManager mInstance = null;
    
    protected LockManager(Context context) {
    	mContext = context;
    	
    	// Power manager is used by the wakelocks
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        
        // Wifi manager is used by the wifi wakelock
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        
        // KeyguardManager
        mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        
        init();        
    }
    
    public static LockManager getInstance(Context context) {
    	if (mInstance == null) {
    		mInstance = new LockManager(context);
    	}
    	return mInstance;
    }
    
    protected void init() {
    	initWifiLock();
    	initScreenWakeLock();
    	initKeyGuardLock();
    }
    
    protected void initKeyGuardLock() {
    	mKeyguardLock = mKeyguardManager.newKeyguardLock("com.vbyantsip.unlockforincomingcall");
    	NikoLog.d(TAG, "init keyguard");
    }

    protected void initWifiLock() {
    	
		final int wifiMode;
	    // High-performance Wi-Fi mode needs API 12; older versions fall back to the plain full
	    // mode.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
	        wifiMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
	    } else {
	        wifiMode = WifiManager.WIFI_MODE_FULL;
	    }
        
        mWifiLock = mWifiManager.createWifiLock(wifiMode, "com.vbyantsip.wifi");
        if (mWifiLock != null) {
        	// Non-counted, so acquireWakeLock and turnKeepScreenActiveOn may both acquire it and a
        	// single release drops it.
        	mWifiLock.setReferenceCounted(false);
        }
        NikoLog.d(TAG, "init wifi lock");
    }
    
    protected void initScreenWakeLock() {
    	// Create the screen wakelock to prevent the screen from going into standby
        mScreenWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "AmsipServiceKeepScreenActive");
        // Non-counted, so repeated turnKeepScreenActiveOn calls are undone by one release.
        mScreenWakeLock.setReferenceCounted(false);
        NikoLog.d(TAG, "init screen wake lock");    	
    }
    
	public void acquireWakeLock() {
		// Releasing first drops any previous CPU wakelock before its reference is replaced. This
		// also releases the Wi-Fi lock, which is acquired again below.
		releaseWakeLock();
    	mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sip");
    	NikoLog.d(TAG,"Acquire screen wake lock");
		mWakeLock.acquire();
		
		if (mWifiLock != null) {
			NikoLog.d(TAG,"Acquire wifi lock");
			mWifiLock.acquire();
		}
	}
    
	/**
	 * Acts only when a CPU wakelock exists, and then releases the Wi-Fi lock without checking
	 * whether the screen wakelock is still held.
	 */
	public void releaseWakeLock() {
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				NikoLog.d(TAG,"Release screen wake lock");			
	    		mWakeLock.release();
			}
    		// Null marks that no CPU wakelock is active, which turnKeepScreenActiveOff reads
    		// before releasing Wi-Fi.
    		mWakeLock = null;
    		
			if (mWifiLock != null) {
				NikoLog.d(TAG,"Release wifi lock");
				mWifiLock.release();
			}
    	}
	}
	
	public void turnKeepScreenActiveOn() {
		try {
			if (mScreenWakeLock != null) {
				NikoLog.d(TAG,"Acquire screen wake lock");
	        	mScreenWakeLock.acquire();
	        	
	    		if (mWifiLock != null) {
	    			NikoLog.d(TAG,"Acquire wifi lock");
	    			mWifiLock.acquire();
	    		}			
			}
		} catch (Exception e) {
			Log.e(TAG,"turnKeepScreenActiveOn - exception\n", e);
		}
	}
	
	public void turnKeepScreenActiveOff() {
    	try {
    		if (mScreenWakeLock != null && mScreenWakeLock.isHeld()) {// Only release a held lock
    			NikoLog.d(TAG,"Release screen wake lock");
    			mScreenWakeLock.release();
    			
	    		// The wifi lock stays held while a CPU wakelock still needs it.
	    		if (mWifiLock != null && mWakeLock == null) {
	    			NikoLog.d(TAG,"Release wifi lock");
	    			mWifiLock.release();
	    		}
    			
	    		// The keyguard is reenabled only when a held screen lock was just released.
	    		if (mKeyguardLock != null) {
	    			NikoLog.d(TAG,"Reenable keyguard");
	    			mKeyguardLock.reenableKeyguard();	
	    		}
    		}
    	} catch (Exception e) {
    		Log.e(TAG,"turnKeepScreenActiveOn - exception\n", e);
    	}    		
	}

	/**
	 * Only forgets the singleton and releases no held lock; the next getInstance builds a fresh
	 * instance with new locks.
	 */
	public void destroy() {
		mInstance = null;
	}
}
