/*
 * Checks every online VDS against a minimum version read from metadata, on a background thread.
 * verify() interrupts any running check and starts a new thread, which reloads the online devices
 * into the shared list, asks each device for its version and reports failure at the first device
 * older than the metadata version. If none is older, it reports success.
 */
package be.quanovik.homecontrol.upgrade.metadata.verify;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.nacs.gateway.VdsAPI;
import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The class that verifies if the VDS matches all criteria set by the metadata.
 */
public class VdsVersionVerifier extends AbstractMetadataVerifier {

    private static final String TAG = "VdsVersionVerifier";

    protected VerificationThread mVerificationThread;
    /**
     * Shared by successive verification threads; run() locks it so only one thread reloads and
     * walks it at a time.
     */
    protected List<Vds> mVdsList = new ArrayList<>();

    public VdsVersionVerifier(Context context, String dataToBeVerifiedFromMetadata, VerificationCallback callback) {
        super(context, dataToBeVerifiedFromMetadata, callback);
    }

    @Override
    public void verify() {
        Log.d(TAG, "verify() ");
        // interrupt() only sets a flag, so the old thread may still hold the list lock and the new
        // one waits for it.
        if ((mVerificationThread != null) && (mVerificationThread.isAlive())) {
            mVerificationThread.interrupt();
            mVerificationThread = null;
        }

        mVerificationThread = new VerificationThread();
        mVerificationThread.start();
    }

    public void reloadVdsList() {
        Log.d(TAG, "reloadVdsList() ");
        mVdsList.clear();

        Uri uri = VdsContentProvider.CONTENT_URI;
        // Matches rows whose online column equals 1, ordered by name.
        String[] selectionArgs = {"1"};
        Cursor cursor = mContext.getContentResolver().query(uri,
                null,
                "online = ?",
                selectionArgs,
                "name");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Vds item = new Vds();
                item.constructFromCursor(cursor);
                mVdsList.add(item);
            }
            cursor.close();
        } else {
            Log.d(TAG, "cursor is null");
        }
    }

    private class VerificationThread extends Thread {
        @Override
        public void run() {
            // One thread at a time reloads and walks the shared list; a thread that a new verify()
            // interrupted stops after its current device and reports nothing.
            synchronized (mVdsList) {
                reloadVdsList();
                for (Vds currentVDS : mVdsList) {
                    Log.d(TAG, "currentVDS: " + currentVDS.getName() + ": " + currentVDS.getAddress());
                    String currentVersion = VdsAPI.getVersion(currentVDS);
                    if (isInterrupted()) return;

                    Log.d(TAG, "currentVersion: " + currentVersion);
                    // A device whose version cannot be read is skipped, so it can neither fail nor
                    // block the check.
                    if (currentVersion == null) {
                        Log.w(TAG, "currentVdsVersion is null, skip checking...");
                        continue;
                    }

                    Log.d(TAG, "mVersionFromMetadata: " + mVersionFromMetadata);
                    // A positive result means the metadata version ranks above the device's
                    // version, so the device is too old and the check stops.
                    if (mComparator.compare(mVersionFromMetadata, currentVersion) > 0) {
                        verificationFailed(UpgradeStatus.METADATA_VERIFICATION_ERROR_VDS_VERSION, currentVersion);
                        return;
                    }
                }
                // Also reached with an empty list, which counts as success.
                if (!isInterrupted()) verificationSuccessful();
            }
        }
    }
}
