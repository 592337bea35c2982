/*
 * Keeps two bounded in-memory logs in a lazily created singleton. log stamps a line, stores it and
 * posts the same string on the bus, while the remote methods only store their line.
 */
package be.quanovik.homecontrol.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * In-memory logs for the support screens: the connection log (shown live in LogsFragment, which
 * gets each new line as a String on the bus) and the log of remote (cloud) calls. Both keep the
 * newest MAX_LINES lines.
 */
public class MemoryLogging {

    private static final int MAX_LINES = 500;

    private static MemoryLogging sInstance;

    private final CircularBuffer<String> mLogs = new CircularBuffer<>(MAX_LINES);
    private final CircularBuffer<String> mRemoteLogs = new CircularBuffer<>(MAX_LINES);

    /**
     * Synchronized so that two threads can't each create an instance.
     */
    public static synchronized MemoryLogging getInstance() {
        if (sInstance == null) {
            sInstance = new MemoryLogging();
        }
        return sInstance;
    }

    private MemoryLogging() {
    }

    public void log(String line) {
        // The stamp is "HH:mm:ss.SSS " with a trailing space, for example "14:03:07.250
        // connected". The bus gets exactly the stored entry.
        String entry = timestamp() + line;
        mLogs.add(entry);
        getBus().post(entry);
    }

    public void logRemote(String line) {
        mRemoteLogs.add(timestamp() + line);
    }

    public void logRemoteError(String line) {
        mRemoteLogs.add(timestamp() + "ERROR " + line);
    }

    public CircularBuffer<String> getLogs() {
        return mLogs;
    }

    public CircularBuffer<String> getRemoteLogs() {
        return mRemoteLogs;
    }

    public BusProvider.MainThreadBus getBus() {
        return (BusProvider.MainThreadBus) BusProvider.getBus();
    }

    private static String timestamp() {
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits ASCII.
        return new SimpleDateFormat("HH:mm:ss.SSS ", Locale.US).format(new Date());
    }
}
