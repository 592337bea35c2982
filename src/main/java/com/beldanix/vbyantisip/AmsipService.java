/*
 * Runs the SIP layer as a long-lived Android service and gives the rest of the app one place to
 * reach it. On creation it applies the account preference defaults, builds the accessory and
 * notification managers, then fetches and initialises the shared AmSipManager. Most public methods
 * log and forward to that manager behind a null check, or to the SipAudioManager singleton for
 * audio. Callers reach the running instance through the static getService() or through the local
 * binder. Teardown in onDestroy runs in a fixed order and can schedule one restart of the service.
 */
package com.beldanix.vbyantisip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.common.service.OngoingNotificationHandler;
import be.quanovik.homecontrol.nacs.utils.RegistrationStatus;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;
import com.beldanix.amsip.SessionAnswer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * AmsipService is a single background service on Amsip side.
 */
@SuppressWarnings("deprecation")
public class AmsipService extends Service implements IAmsipService {

	private static final int VOIPBYANTISIP_ID = 1;
	private static final int NOTIF_ID = 987654;
	private static String TAG = "AmsipService";

	/**
	 * One-shot request flag, static so it survives the destroyed instance; onDestroy reads it and
	 * clears it, so each call to shouldRestart() yields at most one restart.
	 */
	private static boolean shouldRestart = false;

	/**
	 * Set in onCreate and cleared near the end of onDestroy, so getService() returns null before
	 * creation and after destruction.
	 */
	private static AmsipService mAmsipService;
	protected SharedPreferences mConfiguration;
	protected Context mContext;

	/**
	 * Parameter lists passed to getMethod() so the reflective lookup matches the exact overloads.
	 */
	@SuppressWarnings("rawtypes")
	private static final Class<?>[] mSetForegroundSignature = new Class[]{boolean.class};
	@SuppressWarnings("rawtypes")
	private static final Class[] mStartForegroundSignature = new Class[]{int.class, Notification.class};
	@SuppressWarnings("rawtypes")
	private static final Class[] mStopForegroundSignature = new Class[]{boolean.class};
	private NotificationManager mNM;

	/**
	 * Resolved on the first startForegroundCompat() call; a null value means that method was not
	 * found and its path is skipped.
	 */
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays reused for every reflective call; their slots are overwritten just before
	 * each invoke.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	
	protected AmSipManager mAmSipManager;
	protected ExternalAccessoryManager mExternalAccessoryManager;
	
	/**
	 * One binder per service instance; every bind gets the same object.
	 */
	protected final IBinder mLocalBinder = new LocalAmSipServiceBinder();
	
	public static void shouldRestart() {
		shouldRestart = true;
	}
	
	@Override
	public void onCreate () {
		NikoLog.d( Topic.NETWORK, TAG, "lifecycle // onCreate" );
		
		Thread.getDefaultUncaughtExceptionHandler();

		// mContext must be set before initService(), which passes it to the preference, accessory
		// and SIP managers.
		this.mContext = this.getApplicationContext();
		mAmsipService = this;
		initService();
	}
	
	private void initService() {
		NikoLog.d( Topic.NETWORK, TAG, "initService()" );
		// With readAgain set to false, the XML defaults are written only if they were never
		// applied before, so values the user changed stay as they are.
		PreferenceManager.setDefaultValues( mContext, R.xml.amsip_account_pref, false );
		this.mConfiguration = PreferenceManager.getDefaultSharedPreferences( mContext );
		
		mExternalAccessoryManager = new ExternalAccessoryManager( mContext );

        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
        // The manager is a shared instance; init() runs on every service creation, including the
        // delayed restart below.
        mAmSipManager = AmSipManager.getInstance( mContext );
        initSipManager();
	}
	
	protected void initSipManager() {
		NikoLog.d( Topic.NETWORK, TAG, "initSipManager() param" );
		
		mAmSipManager.init();
	}
	
	/**
	 * calls the terminate call
	 * 
	 * @param answer
	 */
	public void terminateCall(SessionAnswer answer) {
		NikoLog.d( Topic.NETWORK, TAG, "terminateCall(): " + answer );
		if( null != mAmSipManager ) {
			mAmSipManager.terminateCall( answer );
		}
	}

	@Override
	public void onDestroy() {
		NikoLog.d( Topic.NETWORK, TAG, "lifecycle // onDestroy" );
		
		LockManager.getInstance( mContext ).releaseWakeLock();
		
		// The SIP layer is stopped before the audio ready flags are cleared and before the
		// notifications and screen lock are released.
		StopAmsipLayer();
		AudioOutput.beready = false;
		AudioInput.beready = false;

        // A failure here is only logged, so the rest of the teardown still runs.
        try {
            stopForegroundCompat(VOIPBYANTISIP_ID);
        } catch (Exception e) {
            NikoLog.w( Topic.NETWORK, TAG, "stopForegroundCompat() exception: " + e );
        }
		cancelNotification(VOIPBYANTISIP_ID);
		cancelNotification(2);
		
		mConfiguration = null;
		setAudioNormalMode();
		LockManager.getInstance( mContext ).turnKeepScreenActiveOff();
		
		mExternalAccessoryManager.destroy();
	    
	    destroyAmSipManager();
	    // Cleared before super.onDestroy() so getService() no longer returns this instance.
	    mAmsipService = null;  
	    super.onDestroy();
	    if(shouldRestart) {
		    // Reset before posting, so a later destroy does not restart again unless
		    // shouldRestart() is called once more.
		    AmsipService.shouldRestart = false;
		    // Uses the application context, which stays valid after the service is gone; the new
		    // service is started 3000 ms after this destroy.
		    new Handler().postDelayed(new Runnable() {
				public void run() {
					NikoLog.d( Topic.NETWORK, TAG, "restarting startService" );
			        Intent startIntent = new Intent(mContext, AmsipService.class);
			    	mContext.startService(startIntent);
				}
	        }, 3000);
	    }
	}
	
	protected void destroyAmSipManager() {
		if( null != mAmSipManager ) {
			mAmSipManager.destroy();
		}
	}
	
	public int onStartCommand (Intent intent, int flags, int startId) {
		NikoLog.d( Topic.NETWORK, TAG, "onStartCommand()" );
		
		Notification notification = OngoingNotificationHandler.Companion.getInstance( this.getApplication() ).getNotification();
		// START_STICKY asks the system to recreate the service after it is killed; each start
		// command posts the ongoing notification again.
		startForeground( 101010, notification );
		
		return START_STICKY;
	}

	@Override
	public IBinder onBind( Intent intent ) {
		NikoLog.d( Topic.NETWORK, TAG, "onBind()" );
		return mLocalBinder;
	}
	
	@Override
	public boolean onUnbind( Intent intent ) {
		NikoLog.d( Topic.NETWORK, TAG, "onUnbind()" );
		return super.onUnbind( intent );
	}
	
	/**
	 * Status is tested before code: status -1 gives the starting text whatever the code is, status
	 * 0 with code 200 gives connected, code 404 gives error, and status -2 leaves text null so the
	 * given message is shown.
	 */
	public void notifyAppStatus(int status, int code, String message) {
		NikoLog.d( Topic.NETWORK, TAG, "notifyAppStatus: " + status + ", " + code + ", " + message);
		String text = null;
		if (status == -1) {
			text = getString(R.string.nacs_sip_starting);
		} else if (status == -2) {
			// keep the given message
		} else if (code>=200 && code<300) {
			text = getString(R.string.nacs_sip_connected);
		} else {
			text = getString(R.string.nacs_sip_error);
		}

		if (text == null) {
			text = message;
		}
		
		NikoLog.d( Topic.NETWORK, TAG, "text: " + text );
		OngoingNotificationHandler.Companion.getInstance(this).setNotificationText( text );
		
	}
	public void cancelNotification(int ID){
		// mNM is null until initService() has run, so this guard avoids a crash on early calls.
		if( null != mNM ) {
			mNM.cancel(ID);
		}
	}

	public static AmsipService getService() {
		NikoLog.d( Topic.NETWORK, TAG, "getService()" );
		return mAmsipService;
	}


	/**
	 * Returns null when no manager exists, so callers must check the result.
	 */
	public AmsipTask getAmsipTask() {
		NikoLog.d( Topic.NETWORK, TAG, "getAmsipTask()" );
		
		if( null != mAmSipManager ) {
			return mAmSipManager.getAmsipTask();
		} else {
			return null;
		}
	}

	public void setAudioNormalMode() {
		NikoLog.d( Topic.NETWORK, TAG, "setAudioNormalMode()" );
		
		SipAudioManager.getInstance( mContext ).setAudioNormalMode();
	}

	public void setAudioInCallMode() {
		NikoLog.d( Topic.NETWORK, TAG, "setAudioInCallMode()" );
		
		SipAudioManager.getInstance( mContext ).setAudioInCallMode();
	}

	public void setSpeakerModeOff() {
		NikoLog.d( Topic.NETWORK, TAG, "setSpeakerModeOff()" );
		
		if( null != mAmSipManager ) {
			mAmSipManager.setSpeakerModeOff();
		}
	}

	public void setSpeakerModeOn() {
		NikoLog.d( Topic.NETWORK, TAG, "setSpeakerModeOn()" );
		
		if( null != mAmSipManager ) {
			mAmSipManager.setSpeakerModeOn();
		}
	}

	@Override
	public int StartAmsipLayer() {
		NikoLog.d( Topic.NETWORK, TAG, "StartAmsipLayer() param" );
		
		// -1 is the failure value returned when no manager exists; otherwise the manager's own
		// result is passed through.
		if( null != mAmSipManager ) {
			return mAmSipManager.StartAmsipLayer();
		} else {
			return -1;
		}
	}

	public int StopAmsipLayer() {
		NikoLog.d( Topic.NETWORK, TAG, "StopAmsipLayer() param" );
		
		if( null != mAmSipManager ) {
			return mAmSipManager.StopAmsipLayer();
		} else {
			return -1;
		}
	}

	public int initiateOutgoingCall(String callee) {
		NikoLog.d( Topic.NETWORK, TAG, "initiateOutgoingCall()" );
		
		if( null != mAmSipManager ) {
			return mAmSipManager.initiateOutgoingCall( callee );
		} else {
			return -1;
		}
	}

	public void addListener(IAmsipServiceListener listener) {
		NikoLog.d( Topic.NETWORK, TAG, "addListener() : " + listener );

		if( null != mAmSipManager ) {
			mAmSipManager.addListener( listener );
		}
	}

    public void removeListener(IAmsipServiceListener listener) {
    	NikoLog.d( Topic.NETWORK, TAG, "removeListener() : " + listener );

		if( null != mAmSipManager ) {
			mAmSipManager.removeListener( listener );
		}
	}
	
	public void updateSettings() {
		NikoLog.d( Topic.NETWORK, TAG, "updateSettings()" );
		
		if( null != mAmSipManager ) {
			mAmSipManager.updateSettings();
		}
	}
	
	public void stopPlayer() {
		NikoLog.d( Topic.NETWORK, TAG, "stopPlayer()" );
		
		SipAudioManager.getInstance( mContext ).stopPlayer();
	}
	
	public void ignoreCall( AmsipCall call ) {
		NikoLog.d( Topic.NETWORK, TAG, "ignoreCall()" );
		
		if( null != mAmSipManager ) {
			mAmSipManager.ignoreCall( call );
		}
	}

	public int getAudioMaxVolume() {
		NikoLog.d( Topic.NETWORK, TAG, "getAudioMaxVolume()" );
		
		return SipAudioManager.getInstance( mContext ).getAudioMaxVolume();
	}

	public void setAudioVolume(int vol) {
		NikoLog.d( Topic.NETWORK, TAG, "setAudioVolume():" + vol );
		// Any exception from the audio manager is logged and swallowed, so callers get no error
		// signal.
		try {
			SipAudioManager.getInstance( mContext ).setAudioVolume( vol );
			
		} catch (Exception exception) {
			NikoLog.e(TAG, "Exception in setAudioVolume call: " + exception);
		}
		
	}
	public void registerrefresh() {
		NikoLog.d( Topic.NETWORK, TAG, "registerrefresh()" );
		if( null != mAmSipManager ) {
			mAmSipManager.registerrefresh();
		}
	}

	public RegistrationStatus getStatus() {
		if( null != mAmSipManager ) {
			return mAmSipManager.getStatus();
		} 
		
		// Unknown is reported when no manager exists, not an error.
		return RegistrationStatus.Unknown;
	}

	/*****************************************************************************
	 * This following class and methods are dedicated to manage the FOREGROUND service.
	 * That is to say the service will not be killed by the system when running out of
	 * resources !
	 */
	void invokeMethod(Method method, Object[] args) {
		// Invocation failures are only logged; unchecked exceptions such as
		// IllegalArgumentException still reach the caller.
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			Log.e(TAG, "Unable to invoke method", e);
		} catch (IllegalAccessException e) {
			Log.e(TAG, "Unable to invoke method", e);
		}
	}

	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	void startForegroundCompat(int id, Notification notification) {
		// The lookup runs only while neither method is resolved; getMethod() also finds public
		// methods inherited from Service.
		if(mSetForeground == null && mStartForeground == null) {
		  // Use reflection to look for startForeground
          try {
              mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
              mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
          } catch (NoSuchMethodException e) {
              mStartForeground = mStopForeground = null;
          }
          try {
	           mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
	       } catch (NoSuchMethodException e) {
	           mSetForeground = null;
	           Log.e(TAG, "OS doesn't have Service.startForeground OR Service.setForeground!");
	       }
		}

		// startForeground is preferred; the return skips the setForeground fallback.
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			invokeMethod(mStartForeground, mStartForegroundArgs);
			return;
		}

		// Fall back on the old API.
        if(mSetForeground != null) {
			// Reached only when startForeground was not found; passing true marks the service as
			// foreground through the older API.
			mSetForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
        }
		return;
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	void stopForegroundCompat(int id) {
		// If startForegroundCompat() never resolved mStopForeground, this falls through to
		// cancelling the notification id and, when available, calling setForeground(false).
		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mStopForeground, mStopForegroundArgs);
			return;
		}

		if( null != mNM ) {
			mNM.cancel(id);
		}
		// Fall back on the old API.
        if(mSetForeground != null) {
			mSetForegroundArgs[0] = Boolean.FALSE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
        }
		return;
	}
	
	public class LocalAmSipServiceBinder extends Binder {
		/**
		 * Gives clients bound in the same process the service object itself, so they call its
		 * methods directly without IPC.
		 */
		public AmsipService getService( ) {
            return AmsipService.this;
        }
	}
	
	public void toggleBluetoothSupport() { }
	
	public void restartNetworkDetection() {
		
	}
	
}
