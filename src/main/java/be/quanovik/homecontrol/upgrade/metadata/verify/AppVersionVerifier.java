/*
 * Compares the metadata version with the installed app's version name, which is read once from the
 * package manager at construction. The check passes whenever the comparator finds the two
 * different and fails when it ranks them equal.
 */
package be.quanovik.homecontrol.upgrade.metadata.verify;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.utils.Log;

/**
 * The class that verifies if the app version matches all criteria set by the metadata.
 */
public class AppVersionVerifier extends AbstractMetadataVerifier {

    private static final String TAG = "AppVersionVerifier";

    /**
     * Stays null if the package lookup throws, which is why verify() checks it before reading the
     * version name.
     */
    protected PackageInfo mPackageInfo;

    public AppVersionVerifier(Context context, String dataToBeVerifiedFromMetadata, VerificationCallback callback) {
        super(context, dataToBeVerifiedFromMetadata, callback);
        try {
            mPackageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void verify() {
        Log.d(TAG, "verify()");

        // Stays empty when package info could not be read, and that empty text is what gets
        // compared and reported.
        String currentVersion = "";

        if (mPackageInfo != null) {
            currentVersion = mPackageInfo.versionName;
        }

        Log.d(TAG, "currentVersion: " + currentVersion);
        Log.d(TAG, "mVersionFromMetadata: " + mVersionFromMetadata);
        // Any non-zero result passes. A metadata version the comparator ranks equal to the
        // installed one fails with the app-version status and the installed version name.
        if (mComparator.compare(mVersionFromMetadata, currentVersion) != 0) {
            verificationSuccessful();
        } else {
            verificationFailed(UpgradeStatus.METADATA_VERIFICATION_ERROR_APP_VERSION, currentVersion);
        }
    }
}
