/*
 * Checks the release type named in the metadata against a fixed current type. It runs
 * synchronously, so the outcome is delivered before verify() returns.
 */
package be.quanovik.homecontrol.upgrade.metadata.verify;

import android.content.Context;
import android.content.pm.PackageInfo;

import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.utils.Log;

/**
 * The class that verifies if the app release type matches all criteria set by the metadata.
 */
public class ReleaseTypeVerifier extends AbstractMetadataVerifier {

    private static final String TAG = "ReleaseTypeVerifier";

    protected PackageInfo mPackageInfo;

    public ReleaseTypeVerifier(Context context, String dataToBeVerifiedFromMetadata, VerificationCallback callback) {
        super(context, dataToBeVerifiedFromMetadata, callback);
    }

    @Override
    public void verify() {
        Log.d(TAG, "verify()");

        // The current release type is always reported as "rel".
        String currentVersion = "rel";

        Log.d(TAG, "currentVersion: " + currentVersion);
        Log.d(TAG, "mVersionFromMetadata: " + mVersionFromMetadata);
        // Only a result of zero from the comparator passes. Any other release type name fails with
        // the release-type status, reporting "rel".
        if (mComparator.compare(mVersionFromMetadata, currentVersion) == 0) {
            verificationSuccessful();
        } else {
            verificationFailed(UpgradeStatus.METADATA_VERIFICATION_ERROR_RELEASE_TYPE, currentVersion);
        }
    }
}
