/*
 * Mutable record of one SIP call whose public fields are written by whatever tracks the call. Its
 * two methods send answer and stop to the shared AmsipTask using the stored ids, and both read
 * mState to decide what to do.
 */
package com.beldanix.vbyantisip;

import android.os.SystemClock;

import com.beldanix.amsip.AmsipTask;

/**
 * One SIP call as AmSipManager tracks it. The ids are the stack's transaction (tid), call (cid)
 * and dialog (did) ids. mState is 0 new, 1 progressing, 2 established, 3 ended.
 */
public class AmsipCall {

	public int tid;
	public int cid;
	public int did;
	public int mState;

	public boolean mIncomingCall;
	public boolean mVideoStarted;

	public String mRemoteUri;
	/**
	 * Why the call ended, e.g. "missed call" or "486 Busy Here".
	 */
	public String description;

	/**
	 * SystemClock.elapsedRealtime() when the call was established.
	 */
	public long established_date;
	/**
	 * Wall-clock epoch milliseconds when an established call ended.
	 */
	public long end_date;

	public boolean isIncomingCall() {
		return mIncomingCall;
	}

	/**
	 * Answers the incoming call with a status code (180, 200, 487...). A 2xx that the stack
	 * accepts establishes the call here, since the stack reports ANSWERED only for outgoing
	 * calls. Returns the stack's result, below 0 on failure.
	 */
	public int answer(int code, int enableAudio) {
		int rc = AmsipTask.getAmsipTask().amsessionanswer(tid, did, code, enableAudio);
		// mState < 2 keeps a second 2xx from resetting the time. answer(180) leaves mState as it
		// was; answer(200) with rc 0 sets state 2 and the time; a repeated 200 changes nothing.
		if (rc >= 0 && code >= 200 && code < 300 && mState < 2) {
			// elapsedRealtime counts from boot, so compare established_date only with other
			// elapsedRealtime values, never with wall-clock times.
			established_date = SystemClock.elapsedRealtime();
			mState = 2;
		}
		return rc;
	}

	/**
	 * Hangs up: cancels a call not yet established, or sends BYE on an established one. The stack
	 * then reports CLOSED and RELEASED. Returns below 0 on failure.
	 */
	public int stop() {
		return AmsipTask.getAmsipTask().amsessionstop(cid, did, mState < 2 ? 1 : 0);
	}
}
