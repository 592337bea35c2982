/*
 * Builds the metadata URL from the version directory and leaves download, checksum check and
 * parsing to SignedJsonDownloaderThread. downloaded then checks the fields the upgrade needs and
 * passes the result to the callback.
 */
package be.quanovik.homecontrol.upgrade.metadata;

import be.quanovik.homecontrol.upgrade.UpgradeConstants;
import be.quanovik.homecontrol.upgrade.UpgradeStatus;

/**
 * Downloads the metadata of one version, checks it against its signed checksum and parses it.
 * Once interrupted, it reports nothing.
 */
public class MetaDataDownloaderThread extends SignedJsonDownloaderThread<UpgradeMetadata> {

    protected MetadataDownloaderCallback mCallback;

    /**
     * @param dir the version's directory, relative to the server's base and ending in "/"
     */
    public MetaDataDownloaderThread(String dir, MetadataDownloaderCallback callback) {
        // Example: with dir "v2/", the URL is the base URL followed by "v2/metadata.json".
        super("MetaDataDownloaderThread", UpgradeConstants.getUpdateBaseUrl() + dir + UpgradeConstants.METADATA_FILE,
                UpgradeMetadata.class, UpgradeStatus.METADATA_INVALID_CHECKSUM, UpgradeStatus.METADATA_PARSING_FAILED);
        mCallback = callback;
    }

    @Override
    protected void downloaded(UpgradeMetadata metadata) {
        // the version and the image are needed to offer and download the upgrade
        if (metadata == null || metadata.getVersion() == null || metadata.getOsUri() == null) {
            // failed skips reporting when the thread is interrupted.
            failed(UpgradeStatus.METADATA_PARSING_FAILED);
            return;
        }
        // Checked again here, so an interrupt that arrives after parsing still suppresses the
        // result.
        if (!isInterrupted()) {
            mCallback.onDownloadSuccess(metadata);
        }
    }

    @Override
    protected void report(UpgradeStatus status) {
        // Reached only through failed, which has already checked for an interrupt.
        mCallback.onDownloadFailed(status);
    }
}
