/*
 * Runs every applicable verifier and merges their outcomes into one result for the caller's
 * callback. The NHC, VDS, gateway and release-type checks are added only when their metadata field
 * is set, and the app-version check is always added. Each verifier reports to a private callback
 * that counts answers. Once the count reaches the number of verifiers, the outer callback fires
 * with success only if all passed. Some verifiers answer inside verify(), others later from their
 * own threads.
 */
package be.quanovik.homecontrol.upgrade.metadata.verify;

import android.content.Context;

import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.upgrade.metadata.UpgradeMetadata;
import be.quanovik.homecontrol.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that communicate with all single verifiers to check that criteria are met.
 */
public class MetadataVerificationManager {

    private final static String TAG = "MetadataVerificationManager";

    protected Context mContext;
    protected VerificationCallback mCallback;
    protected List<AbstractMetadataVerifier> mVerifierList = new ArrayList<>();
    /**
     * Counts answers of either kind since the last verify(); completion is reached when it equals
     * mAllRequestCount.
     */
    protected volatile int mAllRequestCounter;
    protected int mAllRequestCount;
    protected volatile int mSuccessfulRequestCounter;
    protected volatile int mFailedRequestCounter;

    /**
     * Overwritten by each failure, so the reported error comes from whichever failing verifier
     * answered last.
     */
    protected UpgradeStatus mLastErrorStatus;
    protected String mLastError;

    public MetadataVerificationManager(Context context, UpgradeMetadata upgradeMetadata, VerificationCallback callback) {
        mContext = context;
        mCallback = callback;

        if (upgradeMetadata.getNhcApiMinVersion() != null) {
            Log.d(TAG, "add NhcVersionVerifier");
            mVerifierList.add(new NhcVersionVerifier(context, upgradeMetadata.getNhcApiMinVersion(), mLocalVerificationCallback));
        }

        if (upgradeMetadata.getVdsMinVersion() != null) {
            Log.d(TAG, "add VdsVersionVerifier");
            mVerifierList.add(new VdsVersionVerifier(context, upgradeMetadata.getVdsMinVersion(), mLocalVerificationCallback));
        }

        if (upgradeMetadata.getGatewayAmpMin() != null) {
            Log.d(TAG, "add GatewayVersionVerifier");
            mVerifierList.add(new GatewayVersionVerifier(context, upgradeMetadata.getGatewayAmpMin(), mLocalVerificationCallback));
        }

        if (upgradeMetadata.getRelType() != null) {
            Log.d(TAG, "add ReleaseTypeVerifier");
            // The release type is passed on as its enum constant name.
            mVerifierList.add(new ReleaseTypeVerifier(context, upgradeMetadata.getRelType().name(), mLocalVerificationCallback));
        }

        Log.d(TAG, "add AppVersionVerifier");
        mVerifierList.add(new AppVersionVerifier(context, upgradeMetadata.getVersion(), mLocalVerificationCallback));

        // Fixed after construction; completion relies on receiving exactly this many answers.
        mAllRequestCount = mVerifierList.size();
    }

    protected boolean isCheckingFinished() {
        Log.d(TAG, "isCheckingFinished()");
        Log.d(TAG, "mAllRequestCount: " + mAllRequestCount);
        Log.d(TAG, "mAllRequestCounter: " + mAllRequestCounter);
        if (mAllRequestCount == mAllRequestCounter) {
            return true;
        }

        return false;
    }

    protected void callCallback() {
        Log.d(TAG, "callCallback()");
        Log.d(TAG, "mAllRequestCount: " + mAllRequestCount);
        Log.d(TAG, "mSuccessfulRequestCounter: " + mSuccessfulRequestCounter);
        Log.d(TAG, "mFailedRequestCounter: " + mFailedRequestCounter);
        // Success needs every verifier to pass. For example, with three verifiers, two passes and
        // one failure bring the answer count to 3 but the success count only to 2, so
        // onVerificationFailed gets the last recorded status and version.
        if (mSuccessfulRequestCounter == mAllRequestCount) {
            if (mCallback != null) {
                mCallback.onVerificationSuccessful();
            }
        } else {
            if (mCallback != null) {
                mCallback.onVerificationFailed(mLastErrorStatus, mLastError);
            }
        }
    }

    protected VerificationCallback mLocalVerificationCallback = new VerificationCallback() {
        @Override
        public void onVerificationSuccessful() {
            Log.d(TAG, "onVerificationSuccessful()");
            mAllRequestCounter++;
            mSuccessfulRequestCounter++;

            if (isCheckingFinished()) {
                callCallback();
            }
        }

        @Override
        public void onVerificationFailed(UpgradeStatus errorStatus, String currentVersion) {
            Log.d(TAG, "onVerificationFailed(): " + errorStatus + ": " + currentVersion);
            mAllRequestCounter++;
            mFailedRequestCounter++;
            mLastError = currentVersion;
            mLastErrorStatus = errorStatus;

            if (isCheckingFinished()) {
                callCallback();
            }
        }
    };

    public void verify() {
        Log.d(TAG, "verify()");
        // Reset before any verifier starts, because synchronous verifiers report back inside the
        // loop below and would otherwise add to stale counts.
        mAllRequestCounter = 0;
        mSuccessfulRequestCounter = 0;
        mFailedRequestCounter = 0;
        for (AbstractMetadataVerifier verifier: mVerifierList){
            verifier.verify();
        }
    }
}
