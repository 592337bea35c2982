/*
 * Static logging helpers for network events. logLine sends each line to the debug log, to the
 * in-memory log and to the shared history.
 */
package be.quanovik.homecontrol.network;

import be.quanovik.homecontrol.support.BasicHistoryElement;
import be.quanovik.homecontrol.support.History;
import be.quanovik.homecontrol.utils.MemoryLogging;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

public class ConnectivityLogger {

	/**
	 * Label strings exposed for callers; nothing in this class reads them.
	 */
	public static final String LOCAL_DISCOVERY = "LOCAL_DISCOVERY";
	public static final String DEMO_MODE = "DEMO_MODE";
	public static final String LOCAL_LOGIN = "LOCAL_LOGIN";
	public static final String REMOTE_LOGIN= "REMOTE_LOGIN";
	protected static boolean ANALYTICS_LOGGING_ENABLED = true;

	public static void logLine(String tag, String message){
		NikoLog.d(Topic.NETWORK, tag, message);
		// The in-memory log and the history receive the combined tag-and-message line, not just
		// the message.
		String line = tag + ((tag == null || tag == "") ?  "" : " ") + message;
		MemoryLogging.getInstance().log(line);
		History.getInstance().onEventOccurs(new BasicHistoryElement(line));
	}

	public static void logLineToGoogleAnalytics(String category, String action, String label){
		if (ANALYTICS_LOGGING_ENABLED) {
		}
	}
}
