/*
 * Downloads the version list from the base URL through SignedJsonDownloaderThread, then rejects a
 * list without versions before handing it to the callback.
 */
package be.quanovik.homecontrol.upgrade.metadata;

import be.quanovik.homecontrol.upgrade.UpgradeConstants;
import be.quanovik.homecontrol.upgrade.UpgradeStatus;

/**
 * Downloads the list of published versions, checks it against its signed checksum and parses it.
 * Once interrupted, it reports nothing.
 */
public class MetaDataListDownloaderThread extends SignedJsonDownloaderThread<UpgradeMetadataList> {

    protected MetadataListDownloaderCallback mCallback;

    public MetaDataListDownloaderThread(MetadataListDownloaderCallback callback) {
        super("MetaDataListDownloaderThread", UpgradeConstants.getUpdateBaseUrl() + UpgradeConstants.METADATA_LIST_FILE,
                UpgradeMetadataList.class, UpgradeStatus.METADATA_LIST_INVALID_CHECKSUM, UpgradeStatus.METADATA_LIST_PARSING_FAILED);
        mCallback = callback;
    }

    @Override
    protected void downloaded(UpgradeMetadataList list) {
        // A null list is not rejected here and reaches onDownloadSuccess as null; only a non-null
        // list without versions fails.
        if (list != null && !list.hasVersions()) {
            failed(UpgradeStatus.METADATA_LIST_VERSIONS_EMPTY);
            return;
        }
        if (!isInterrupted()) {
            mCallback.onDownloadSuccess(list);
        }
    }

    @Override
    protected void report(UpgradeStatus status) {
        mCallback.onDownloadFailed(status);
    }
}
