/*
 * Sends debug lines to NikoLog, under the tag "Logger" unless a tag is given.
 */
package be.quanovik.homecontrol.utils;

import be.quanovik.homecontrol.utils.log.NikoLog;

/**
 * Short-hand debug logging through NikoLog.
 */
public class Logger {

    private static final String TAG = "Logger";

    public static void log(String msg) {
        NikoLog.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        NikoLog.d(tag, msg);
    }
}
