/*
 * Forwards each call to android.util.Log with the same tag, message and throwable.
 */
package be.quanovik.homecontrol.utils;

import be.quanovik.homecontrol.BuildConfig;

/**
 * The app's logcat front: the same calls as android.util.Log.
 */
public class Log {

    /**
     * Whether costly debug lines (e.g. every socket line) are worth building.
     */
    public static boolean canLog() {
        // BuildConfig.DEBUG is a build-time constant that is true only in debug builds. The
        // methods below log in every build, so callers check this themselves.
        return BuildConfig.DEBUG;
    }

    public static void v(String tag, String msg) {
        // Prefixing "" turns a null message into the text "null", since android.util.Log does not
        // accept a null message.
        android.util.Log.v(tag, "" + msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, "" + msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, "" + msg, tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, "" + msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, "" + msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, "" + msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, "" + msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, "" + msg, tr);
    }
}
