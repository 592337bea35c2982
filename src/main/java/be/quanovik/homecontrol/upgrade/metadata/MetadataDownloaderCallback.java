/*
 * Called on the downloader thread, not the UI thread. At most one of the two methods runs per
 * download, and none after an interrupt.
 */
package be.quanovik.homecontrol.upgrade.metadata;

import be.quanovik.homecontrol.upgrade.UpgradeStatus;

/**
 * Result of a MetaDataDownloaderThread.
 */
public interface MetadataDownloaderCallback {
    void onDownloadFailed(UpgradeStatus status);

    void onDownloadSuccess(UpgradeMetadata metaData);
}
