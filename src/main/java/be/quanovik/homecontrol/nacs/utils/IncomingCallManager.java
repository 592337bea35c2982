/*
 * Drives one incoming SIP call for IncomingCallActivity. It listens to AmsipService, collects the
 * calls the service reports and answers, ignores, cancels or terminates them, switching speaker
 * and audio modes and writing call history entries. The activity must call onCreate first, because
 * the call list is created there and every other path locks on it. onDestroy must come last; it
 * cancels any call and releases the list, receiver, listener and activity. Service events end in
 * onCallEnded, which finishes the activity once no call with a state below 2 remains.
 */
package be.quanovik.homecontrol.nacs.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import be.quanovik.homecontrol.activities.IncomingCallActivity;
import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.models.VdsButton;
import be.quanovik.homecontrol.support.CallHistoryElement;
import be.quanovik.homecontrol.support.History;
import be.quanovik.homecontrol.utils.log.NikoLog;

import com.beldanix.amsip.SessionAnswer;
import com.beldanix.vbyantisip.AmsipCall;
import com.beldanix.vbyantisip.AmsipService;
import com.beldanix.vbyantisip.IAmsipService;
import com.beldanix.vbyantisip.IAmsipServiceListener;

import java.util.ArrayList;
import java.util.List;

public class IncomingCallManager implements IAmsipServiceListener {
	public static final String TAG = "SIPlifecycle";

	private IncomingCallActivity 	mIncomingCallActivity;
	/**
	 * Null before onCreate and after onDestroy; it is also the lock for every read and change of
	 * the calls.
	 */
	private List<AmsipCall> 		mAmsipCalls = null; 
	
	private boolean 				mCallAccepted = false;
	/**
	 * Both are set by onDoorOpened; each swallows one later event and then clears itself.
	 */
	private boolean 				mIgnoreNextCancel = false;
	private boolean					mIgnoreNextEnd = false;
	private boolean					mUnlockDone = false;
	private Vds 					mVds;
	private VdsButton 				mButton;
	private Handler                 mHandler;
	private Runnable                mStopCallTask;
	private SharedPreferences		mPreferences;
	
	public IncomingCallManager(IncomingCallActivity incomingCallActivity) {
		mIncomingCallActivity = incomingCallActivity;
		//Associate handler to UI thread
		mHandler = new Handler(mIncomingCallActivity.getMainLooper());
		//Stop call task run from this handler that can run a task on the UI thread.
		mStopCallTask = new Runnable() {
			@Override
			public void run() {
				// Ends the first incoming call with a state below 2, using status code 487, then
				// finishes the activity unless it is already finishing.
				TerminateCall(487);
				if(mIncomingCallActivity != null && !mIncomingCallActivity.isFinishing()) {
					mIncomingCallActivity.finish();	
				}
			}
		};
		// Must be set before setMute below, which writes to these preferences.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mIncomingCallActivity.getApplicationContext());
		setMute(false); //Make sure we are in receiving mode
		//Setup broadcast receiver
		mUnlockReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String present = "android.intent.action.USER_PRESENT";
				if(intent.getAction().equals(present) == false)
					return;

				// On the first unlock this sends a broadcast aimed at IncomingCallActivity, moves
				// the task to the back and finishes the activity; later unlocks do nothing.
				if(mUnlockDone == false) {
					mUnlockDone = true;
					Intent newintent = new Intent (mIncomingCallActivity.getApplicationContext(), IncomingCallActivity.class);
					mIncomingCallActivity.getApplicationContext().sendBroadcast(newintent);
					NikoLog.d(TAG, "Move incoming call task to back");
					mIncomingCallActivity.moveTaskToBack(true);
					if(!mIncomingCallActivity.isFinishing()) {
						NikoLog.d(TAG, "Finish incoming call");
						mIncomingCallActivity.finish();
					}
				}
			}
		};
	}

	private BroadcastReceiver mUnlockReceiver;
	private int mOldThreadPriority = Process.THREAD_PRIORITY_DISPLAY;

	public BroadcastReceiver getUnlockBroadcastReceiver() {
		return mUnlockReceiver;
	}
	
	public boolean isCallAccepted() {
		return mCallAccepted;
	}
	
	///Mute or unmute the microphone by changing the input gain setting.
	public void setMute(boolean mute) {
		// Does nothing while AmsipService is not running, so a mute request made then is lost.
		// commit writes synchronously, so updateSettings reads the new gain.
		AmsipService amsipService = AmsipService.getService();
		if(amsipService != null) {
			String gain = mute ? "0.0" : "1.0";
			//Modify setting in shared preferences with mute 
			mPreferences.edit().putString("key_inputgain_speakeron", gain).commit();
			//Apply the updated settings
			amsipService.updateSettings();
		}
	}

	//Terminate the first ringing incoming call with the given status code.
	private void TerminateCall(int code) {
		Log.d(TAG, "TerminateCall: " + code);
		IAmsipService service = AmsipService.getService();
		if (service == null)
			return;
		if (service.getAmsipTask() == null)
			return;
		// Requires onCreate to have run; only the first matching call is terminated, its session
		// identified by tid and did.
		synchronized(mAmsipCalls) {
			for (AmsipCall amsipCall : mAmsipCalls) {
				if (amsipCall.cid > 0 && amsipCall.mState < 2 && amsipCall.mIncomingCall) {
					service.terminateCall(new SessionAnswer(amsipCall.tid, amsipCall.did, code, 0));
					break;
				}
			}
		}
	}
	
	///=== Incoming Call
	public void acceptCall() {
		// Set before any answer attempt, so onIgnoreCancel takes the cancel path even if nothing
		// was answered.
		mCallAccepted = true;
		synchronized(mAmsipCalls) {
			for (AmsipCall amsipCall : mAmsipCalls) {
				if(amsipCall.cid <= 0 ||  amsipCall.mState >= 2 || !amsipCall.mIncomingCall)
					continue;
				// Only the first call with cid above 0, state below 2 and the incoming flag is
				// tried. The loop stops after it whether or not answer succeeded.
				int res = amsipCall.answer(200, 1);
				AmsipService service = AmsipService.getService();
				if (service != null && res >= 0) { 
					service.stopPlayer();
					service.setSpeakerModeOn();
					service.setAudioInCallMode();
					//Start the stop call handler
					mHandler.removeCallbacks(mStopCallTask);
					// Removing first keeps at most one auto-stop pending: the call is ended 120 *
					// 1000 ms, two minutes, after the latest acceptance.
					mHandler.postDelayed(mStopCallTask, 120 * 1000);
					// Log the call
					if(mVds != null && mButton != null)
						History.getInstance().onCallReceived(new CallHistoryElement(mVds, mButton, 2));
				}
				break;
			}
		}
	}

	//Request to ignore a call.
	public void onIgnoreCancel() {
		Log.d(TAG, "onIgnoreCancel");
		if (mCallAccepted) {
			//Cancel call was already accepted
			cancelCall();
		} else {
			ignoreCall();	
		}
		//Finish incoming call activity
		if(mIncomingCallActivity != null && !mIncomingCallActivity.isFinishing())
			mIncomingCallActivity.finish();
	}

	/**
	 * The next remove event and the next call-ended event are then dropped, so neither finishes
	 * the activity.
	 */
	public void onDoorOpened() 	{
		mIgnoreNextCancel = true;
		mIgnoreNextEnd = true;
	}
	
	/**
	 * Unlike acceptCall, every matching incoming call is ignored, and each one adds a code 4
	 * history entry. Exceptions from the service are swallowed.
	 */
	private void ignoreCall() {
		Log.d(TAG, "ignoreCall");
		AmsipService service = AmsipService.getService();
		if (service == null || null == mAmsipCalls){
			return;
		}
		synchronized(mAmsipCalls) {
			try {
				for (AmsipCall amsipCall : mAmsipCalls) {
					if (amsipCall == null || amsipCall.cid <= 0 || 
							amsipCall.mState >= 2 || !amsipCall.mIncomingCall)
						continue;
					service.ignoreCall(amsipCall);
					// Log the call
					if(mVds != null && mButton != null)
						History.getInstance().onCallReceived(new CallHistoryElement(mVds, mButton, 4));
				}
			} catch(Exception ex) {}
		}
	}

	/**
	 * Limits the code 3 history entry to one, since cancelCall can run from onIgnoreCancel and
	 * again from onDestroy.
	 */
	protected boolean mCancelCallWasLogged = false;

	///Cancel the incoming call.
	public void cancelCall() {
		Log.d(TAG, "cancelCall");
		if (null == mAmsipCalls)
			return;
		AmsipService service = AmsipService.getService();
		if (service == null) {
			return;
		}
		//Manually stop player, since it might no longer be in ringing state
		service.setSpeakerModeOff();
		service.stopPlayer();
		service.setAudioNormalMode();
		// Log the call
		if(mVds != null && mButton != null && mCancelCallWasLogged == false) {
			History.getInstance().onCallReceived(new CallHistoryElement(mVds, mButton, 3));
			mCancelCallWasLogged = true;
		}
		//Cancel call
		synchronized(mAmsipCalls) {
			for (AmsipCall amsipCall : mAmsipCalls) {
				// Only the first call with cid above 0 and state below 3 is handled. A state below
				// 2 is answered with 487, falling back to stop if that fails; state 2 is stopped.
				// Calls matching neither only stop the player, and the loop moves on.
				if (amsipCall.cid > 0 && amsipCall.mState < 2) {
					service.stopPlayer();
					int res = amsipCall.answer(487, 1);
					if (res < 0) {
						res = amsipCall.stop();
					}
					// Need to turn loudspeaker off:
					if (res >= 0) {
			    		//Check active call (May be there are more then one call)
			    		int activeCall = -1; 
			    		// activeCall ends as the cid of the last call with a state below 3, so
			    		// audio is reset again only when the handled call is that last one; the
			    		// state 2 branch repeats this check.
			    		for (AmsipCall activeAmsipCall : mAmsipCalls) {
							if (activeAmsipCall.cid > 0 && activeAmsipCall.mState < 3) {
								//A call is still active.
								activeCall = activeAmsipCall.cid;
							}
						}
						if(activeCall == amsipCall.cid) {//If this is the active call then turn speaker mode off
							service.setSpeakerModeOff();
							service.stopPlayer();
							service.setAudioNormalMode();
						}						
					}
					break;
				}
				if (amsipCall.cid > 0 && amsipCall.mState == 2) {
					service.stopPlayer();
					int res = amsipCall.stop();
					// Need to turn loudspeaker off:
					if (res >= 0) {
			    		//Check active call (May be there are more then one call)
			    		int activeCall = -1; 
			    		for (AmsipCall activeAmsipCall : mAmsipCalls) {
							if (activeAmsipCall.cid > 0 && activeAmsipCall.mState < 3) {
								//A call is still active.
								activeCall = activeAmsipCall.cid;
							}
						}
						if(activeCall == amsipCall.cid) {//If this is the active call then turn speaker mode off
							service.setSpeakerModeOff();
							service.stopPlayer();
							service.setAudioNormalMode();
						}						
					}
					break;
				}
				
				service.stopPlayer();
			}
		}
	}

	@Override
	public void onNewAmsipCallEvent(AmsipCall call) {
		if (null == call) {
			return;
		}
		NikoLog.d(TAG, "IncomingCallManager: onNewAmsipCallEvent - " + call.mState);
		synchronized(mAmsipCalls) {
			// Every reported call is added, incoming or not; the action methods filter the ones to
			// act on. Requires the list from onCreate.
			mAmsipCalls.add(call);
		}
	}

	@Override
	public void onRemoveAmsipCallEvent(AmsipCall call) {
		// After onDoorOpened this drops one remove event before onCallEnded is reached.
		// mIgnoreNextEnd therefore stays set and swallows the next ended event instead, such as a
		// later status event with state 3.
		if(mIgnoreNextCancel) {
			mIgnoreNextCancel = false;
			return;
		}
		NikoLog.d(TAG, "IncomingCallManager: onRemoveAmsipCallEvent - " + call.mState);
		onCallEnded(call);
	}

	private void onCallEnded(final AmsipCall call) {
		if(mIgnoreNextEnd) {
			mIgnoreNextEnd = false;
			return;
		}
		if (mIncomingCallActivity != null) {
			// Removal and counting run on the UI thread. With two calls in states 1 and 3,
			// removing the first leaves a count of 0 and the activity finishes.
			mIncomingCallActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				if (null == call) {
					return;
				}
				if (mAmsipCalls != null) {
					synchronized(mAmsipCalls) {
						mAmsipCalls.remove(call);
					}
					int activeCalls = 0;
					// Checking for other active calls
					synchronized(mAmsipCalls) {
						for (AmsipCall amsipCall : mAmsipCalls) {
							if (amsipCall.cid > 0 && amsipCall.mState < 2) {
								//A call is still active.
								activeCalls++;
							}
						}
					}
					if (activeCalls == 0 && !mIncomingCallActivity.isFinishing()) {
						mIncomingCallActivity.finish();
					}
				}
				}
			});
		}
	}
	
	@Override
	public void onStatusAmsipCallEvent(AmsipCall call) {
		NikoLog.d(TAG, "IncomingCallManager: onStatusAmsipCallEvent - " + call.mState);
		// State 3 counts as ended and takes the same path as a removal, without the
		// mIgnoreNextCancel check.
		if (call.mState == 3) {
			onCallEnded(call);
		}
	}

	@Override
	public void onRegistrationEvent(int code, String reason, int status, String info) {
		NikoLog.d(TAG, "IncomingCallManager: onRegistrationEvent - " + code + ", " + reason + ", " + status);
	}	
	
	///--- 
	public void onCreate() {
		if(mAmsipCalls == null) {
			mAmsipCalls = new ArrayList<AmsipCall>();
		}
		AmsipService amsipService = AmsipService.getService();
		if(amsipService != null) {
			amsipService.addListener(this);
		}
		//Register user present broadcast receiver
		IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		mIncomingCallActivity.registerReceiver(getUnlockBroadcastReceiver(), filter);
	}

	public void onResume() {
		mOldThreadPriority = Process.getThreadPriority(Process.myTid());
		//Change threadpriority
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);		
	}
	public void onPause() {	
		//Change threadpriority
		Process.setThreadPriority(mOldThreadPriority);
	}
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// cancelCall runs before the list is cleared and nulled because it needs the list;
		// afterwards any method that locks on it needs a new onCreate.
		cancelCall();
		mHandler.removeCallbacks(mStopCallTask);
		mIncomingCallActivity.unregisterReceiver(getUnlockBroadcastReceiver());
		//Remove us as a listener
		AmsipService amsipService = AmsipService.getService();
		if(amsipService != null) {
			amsipService.removeListener(this);
		}
		synchronized(mAmsipCalls) {
			mAmsipCalls.clear();
		}
		mAmsipCalls = null;
		//Cleanup
		mIncomingCallActivity = null;
		mVds = null;
		mButton = null;
	}
	
	//Usually only set once to setup the incoming call
	public void setVds(Vds vds, VdsButton button) {
		// Only the first call that finds both fields null assigns them. Passing one null leaves
		// the other field set, and later calls are then ignored. The code 1 entry is written only
		// when both are non-null.
		if(mVds == null && mButton == null) {
			mVds = vds;
			mButton = button;
			if(mVds != null && mButton != null)
				History.getInstance().onCallReceived(new CallHistoryElement(mVds, mButton, 1));
		}
	}
}
