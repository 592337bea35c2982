/*
 * Called on the downloader thread, not the UI thread. At most one of the two methods runs per
 * download, and none after an interrupt.
 */
package be.quanovik.homecontrol.upgrade.metadata;

import be.quanovik.homecontrol.upgrade.UpgradeStatus;

/**
 * Result of a MetaDataListDownloaderThread.
 */
public interface MetadataListDownloaderCallback {
    void onDownloadFailed(UpgradeStatus status);

    /**
     * @param metaDataList the verified list, or null when the file held no list
     */
    void onDownloadSuccess(UpgradeMetadataList metaDataList);
}
