/*
 * Receives the outcome of one check or of the whole set; a failure carries a status and the
 * current value found.
 */
package be.quanovik.homecontrol.upgrade.metadata.verify;

import be.quanovik.homecontrol.upgrade.UpgradeStatus;

/**
 * The interface callback class for metadata verifier.
 */
public interface VerificationCallback {
    void onVerificationSuccessful();
    void onVerificationFailed(UpgradeStatus errorStatus, String currentVersion);
}
