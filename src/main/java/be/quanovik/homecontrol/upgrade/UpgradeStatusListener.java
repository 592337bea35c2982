/*
 * Callback contract notified of UpgradeStatus changes, and of progress values reported alongside a
 * status.
 */
package be.quanovik.homecontrol.upgrade;

public interface UpgradeStatusListener {

    void onUpgradeStatusChanged(UpgradeStatus status);
    void onUpgradeStatusProgressChanged(UpgradeStatus status, int progress);
}
