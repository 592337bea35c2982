/*
 * Notified on each foreground or background alarm of the re-run scheduler.
 */
package be.quanovik.homecontrol.network;

public interface FlowReRunSchedulerCallback {
	void onForegroundReScheduleHappened();
	void onBackgroundReScheduleHappened();
}
