/*
 * Checks the NHC API version stored in the NHC shared preferences against the metadata minimum. It
 * runs synchronously, so the callback is reached before verify() returns.
 */
package be.quanovik.homecontrol.upgrade.metadata.verify;

import android.content.Context;
import android.content.SharedPreferences;

import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.ResourceUtils;

/**
 * The class that verifies if the NHC matches all criteria set by the metadata.
 */
public class NhcVersionVerifier extends AbstractMetadataVerifier {

    private static final String TAG = "NhcVersionVerifier";

    protected SharedPreferences mSharedPreferences;

    public NhcVersionVerifier(Context context, String dataToBeVerifiedFromMetadata, VerificationCallback callback) {
        super(context, dataToBeVerifiedFromMetadata, callback);

        mSharedPreferences = ResourceUtils.getNhcSharedPreferences(context);
    }

    @Override
    public void verify() {
        Log.d(TAG, "verify()");
        // A missing key reads as "", and that empty text is then compared and reported as the
        // current version.
        final String currentVersion = mSharedPreferences.getString("nhc_apiversion", "");
        Log.d(TAG, "currentVersion: " + currentVersion);
        Log.d(TAG, "mVersionFromMetadata: " + mVersionFromMetadata);
        // Passes when compare returns zero or less, meaning the minimum does not rank above the
        // stored version. A stored version below the minimum fails with the NHC status.
        if (mComparator.compare(mVersionFromMetadata, currentVersion) <= 0) {
            verificationSuccessful();
        } else {
            verificationFailed(UpgradeStatus.METADATA_VERIFICATION_ERROR_NHC_VERSION, currentVersion);
        }
    }
}
