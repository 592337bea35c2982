/*
 * Forwards each call unchanged to android.util.Log, so the helpers log through one class whose
 * bodies decide what reaches logcat.
 */
package mobi.zennotix.utils;

/**
 * Logging of the zennotix helpers, written to logcat through {@link android.util.Log}.
 */
public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
