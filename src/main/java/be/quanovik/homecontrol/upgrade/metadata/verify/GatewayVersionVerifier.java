/*
 * Checks the gateway version on a background thread, because the value comes from GatewayAPI
 * rather than local storage. The result reaches the callback from that thread, after verify() has
 * returned. Only a version starting with 'R' can pass, and only when the metadata minimum does not
 * rank above the rest of the string.
 */
package be.quanovik.homecontrol.upgrade.metadata.verify;

import android.content.Context;

import be.quanovik.homecontrol.nacs.gateway.GatewayAPI;
import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.utils.Log;

/**
 * The class that verifies if the gateway matches all criteria set by the metadata.
 */
public class GatewayVersionVerifier extends AbstractMetadataVerifier {

    private static final String TAG = "GatewayVersionVerifier";

    /**
     * Holds the latest worker; a new verify() interrupts a still-running one before starting
     * another.
     */
    protected VerificationThread mVerificationThread;

    public GatewayVersionVerifier(Context context, String dataToBeVerifiedFromMetadata, VerificationCallback callback) {
        super(context, dataToBeVerifiedFromMetadata, callback);
    }

    @Override
    public void verify() {
        Log.d(TAG, "verify() ");
        if ((mVerificationThread != null) && (mVerificationThread.isAlive())) {
            mVerificationThread.interrupt();
            mVerificationThread = null;
        }

        mVerificationThread = new VerificationThread();
        mVerificationThread.start();
    }

    private class VerificationThread extends Thread {
        @Override
        public void run() {
            String currentVersion = GatewayAPI.getInstance(mContext).getGatewayVersion();

            Log.d(TAG, "currentVersion: " + currentVersion);
            Log.d(TAG, "mVersionFromMetadata: " + mVersionFromMetadata);

            // The leading 'R' is dropped before comparing, so "R2.4" is compared as "2.4". A null
            // version, or one without the prefix, falls through to the failure report.
            if ((currentVersion != null) && (currentVersion.charAt(0) == 'R')) {
                currentVersion = currentVersion.substring(1);
                if (mComparator.compare(mVersionFromMetadata, currentVersion) <= 0) {
                    verificationSuccessful();
                    return;
                }
            }

            // Reports the stripped version when the prefix was present, otherwise the raw value,
            // which may be null.
            verificationFailed(UpgradeStatus.METADATA_VERIFICATION_ERROR_GATEWAY_VERSION, currentVersion);
        }
    }
}
