/*
 * Callback reporting system-info success, with config-received flag, or failure.
 */
package be.quanovik.homecontrol.commandservice.service;

public interface SystemInfoCallback {

    void onSystemInfoSuccessful(boolean configReceived);
    void onSystemInfoFailed();
}
