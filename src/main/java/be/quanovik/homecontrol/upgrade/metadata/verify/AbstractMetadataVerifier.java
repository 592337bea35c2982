/*
 * Base for checks of a single metadata value. A subclass keeps the expected value it was given at
 * construction and decides in verify() how to read the current value. It reports the outcome
 * through verificationSuccessful or verificationFailed, and both forward it to the callback.
 */
package be.quanovik.homecontrol.upgrade.metadata.verify;

import android.content.Context;

import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.utils.Log;

/**
 * Abstract class for metadata verifier.
 */
public abstract class AbstractMetadataVerifier {

    private static final String TAG = "AbstractMetadataVerifier";

    /**
     * Subclasses use this to reach package info, preferences, content providers or gateway APIs.
     */
    protected Context mContext;
    protected String mVersionFromMetadata;
    protected VerificationCallback mVerificationCallback;

    /**
     * Shared by every subclass to rank the metadata value against the current one; each subclass
     * reads the sign of the result in its own way.
     */
    protected VersionComparator mComparator;

    public AbstractMetadataVerifier(Context context, String dataToBeVerifiedFromMetadata, VerificationCallback callback) {
        mContext = context;
        mVersionFromMetadata = dataToBeVerifiedFromMetadata;
        Log.d(TAG, "dataToBeVerifiedFromMetadata:" + mVersionFromMetadata);

        mVerificationCallback = callback;

        mComparator = new VersionComparator();
    }

    public abstract void verify();

    /**
     * A null callback is tolerated; the outcome is then only logged.
     */
    protected void verificationSuccessful() {
        Log.d(TAG, "verificationSuccessful()");
        if (mVerificationCallback != null) {
            mVerificationCallback.onVerificationSuccessful();
        }
    }

    /**
     * The current value is passed on as found, so the receiver can show what did not match.
     */
    protected void verificationFailed(UpgradeStatus errorStatus, final String currentVersion) {
        Log.d(TAG, "verificationFailed(): " + currentVersion);
        if (mVerificationCallback != null) {
            mVerificationCallback.onVerificationFailed(errorStatus, currentVersion);
        }
    }
}
