/*
 * Logging switch on top of android.util.Log: LogcatHelper reads the enabled parameter once, when
 * it is first built, and then drops or forwards messages; Logcat is a static shortcut to the same
 * singleton.
 */
package com.obravia.android.app.logcat;

import android.util.Log;

import com.obravia.android.app.helper.AbstractHelper;

public class LogcatHelper extends AbstractHelper {
	public static final String PARAM_ENABLED = "enabled";
	
	private static LogcatHelper instance;
	
	public static LogcatHelper get() {
		if (instance == null) instance = new LogcatHelper();
		return instance;
	}
	
	private boolean mEnabled;

	private LogcatHelper() {
		mEnabled = false;
		// The value is read only here, so setParam must run before the first get(); later changes
		// are ignored. A stored null or a non-Boolean value makes this line throw.
		if (hasParam(PARAM_ENABLED)) mEnabled = (Boolean)getParam(PARAM_ENABLED);
	}
	
	public boolean enabled() {
		return mEnabled;
	}
	
	public void d(String tag, String message) {
		// A null message is dropped even when logging is enabled.
		if (mEnabled && message != null) {
			Log.d(tag, message);
		}
	}
	
	public void e(String tag, String message) {
		if (mEnabled && message != null) {
			Log.e(tag, message);
		}
	}

	public static class Logcat {
		public static boolean enabled() { 
			return LogcatHelper.get().enabled();
		}
		
		public static void d(String tag, String message) {
			LogcatHelper.get().d(tag, message);
		}
		
		public static void e(String tag, String message) {
			LogcatHelper.get().e(tag, message);
		}
	}
}
