/*
 * Holds the CPU awake with two partial wake locks while SIP transactions are pending, one for
 * incoming and one for outgoing transactions. configureAmsipWakeLock must run first to store the
 * Context that callback_sip_state later uses to get the PowerManager. On its first call,
 * callback_sip_state creates both locks, then maps a state code to a release or an acquire. All
 * state is static and shared by every caller.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class AmsipWakeLock {
    private static final String mTag = "AmsipWakeLock";
    /**
     * Set only by configureAmsipWakeLock; callback_sip_state dereferences it when the PowerManager
     * is first fetched.
     */
    private static Context mContext = null;
    private static PowerManager mPowerManager = null;

    private static PowerManager.WakeLock mIncomingWakeLock = null;
    private static final String AMSIP_WAKELOCK_INCOMING_TRANSACTION = "com.beldanix.PENDING_INCOMING_TRANSACTION";
    private static PowerManager.WakeLock mOutgoingWakeLock = null;
    private static final String AMSIP_WAKELOCK_OUTGOING_TRANSACTION = "com.beldanix.PENDING_OUTGOING_TRANSACTION";

    //state
    private static final int STATE_NO_ACTIVE_INCOMING_TRANSATION = 0; //release wakelock
    private static final int STATE_ACTIVE_INCOMING_TRANSATION_PENDING = 1; //acquire wakelock (infinite)
    private static final int STATE_NO_ACTIVE_OUTGOING_TRANSATION = 2; //acquire wakelock for 1s
    private static final int STATE_ACTIVE_OUTGOING_TRANSATION_PENDING = 3; //acquire wakelock for 32s

    public static int configureAmsipWakeLock(Context context){
        mContext = context;
        return 0;
    }

    /**
     * Keeps the CPU awake for 1000 ms. This has no effect until callback_sip_state has created the
     * outgoing lock.
     */
    public static int acquireOutgoingWakeLock(int timer_id){
        if (mOutgoingWakeLock != null) {
            mOutgoingWakeLock.acquire(1000);
        }
        return 0;
    }

    /**
     * Accepts state codes 0 to 3; any other value changes no lock.
     */
    public static int callback_sip_state(int state) {
        try {
            if (mPowerManager == null) {
                mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            }

            // Each lock is created only once. If the PowerManager is unavailable, the locks stay
            // null, so every branch below checks for null.
            if (mPowerManager != null && mIncomingWakeLock == null) {
                mIncomingWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AMSIP_WAKELOCK_INCOMING_TRANSACTION);
                if (mIncomingWakeLock != null) {
                    mIncomingWakeLock.setReferenceCounted(false);// a single release() frees the lock
                }
            }

            if (mPowerManager != null && mOutgoingWakeLock == null) {
                mOutgoingWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AMSIP_WAKELOCK_OUTGOING_TRANSACTION);
                if (mOutgoingWakeLock != null) {
                    mOutgoingWakeLock.setReferenceCounted(false);
                }
            }

            switch (state) {
                case STATE_NO_ACTIVE_INCOMING_TRANSATION:
                    Log.i(mTag, "mIncomingWakeLock -> STATE_NO_ACTIVE_INCOMING_TRANSATION");
                    if (mIncomingWakeLock != null) {
                        mIncomingWakeLock.release();
                    }
                    break;
                // Untimed acquire: the lock is held until state 0 releases it.
                case STATE_ACTIVE_INCOMING_TRANSATION_PENDING:
                    Log.i(mTag, "mIncomingWakeLock -> STATE_ACTIVE_INCOMING_TRANSATION_PENDING");
                    if (mIncomingWakeLock != null) {
                        mIncomingWakeLock.acquire();
                    }
                    break;
                // Even with no outgoing transaction, the lock is taken for 1000 ms and then
                // released by its own timeout.
                case STATE_NO_ACTIVE_OUTGOING_TRANSATION:
                    Log.i(mTag, "mOutgoingWakeLock -> STATE_NO_ACTIVE_OUTGOING_TRANSATION");
                    if (mOutgoingWakeLock != null) {
                        mOutgoingWakeLock.acquire(1000);
                    }
                    break;
                case STATE_ACTIVE_OUTGOING_TRANSATION_PENDING:
                    Log.i(mTag, "mOutgoingWakeLock -> STATE_ACTIVE_OUTGOING_TRANSATION_PENDING");
                    if (mOutgoingWakeLock != null) {
                        // 32000 ms, which lets a pending outgoing transaction finish without the
                        // lock being held forever.
                        mOutgoingWakeLock.acquire(32000);
                    }
                    break;

                default:
                    break;
            }

        } catch (SecurityException e) {
            // Thrown when the app lacks wake lock permission; the error is only logged and the
            // method still returns 0.
            Log.e(mTag, "SecurityException occured // wake_lock support is not granted...", e);
        }


        return 0;
    }
}
