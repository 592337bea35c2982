package be.quanovik.homecontrol.upgrade.metadata;

import be.quanovik.homecontrol.upgrade.UpgradeConstants;
import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.upgrade.checksum.ChecksumDownloader;
import be.quanovik.homecontrol.upgrade.checksum.ChecksumFile;
import be.quanovik.homecontrol.upgrade.pgp.PGPVerificationException;
import be.quanovik.homecontrol.utils.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.FileNotFoundException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Downloads the metadata of one version, checks it against its signed checksum and parses it.
 * Once interrupted, it reports nothing.
 */
public class MetaDataDownloaderThread extends Thread {

    private static final String TAG = "MetaDataDownloaderThread";

    protected String mDir;
    protected MetadataDownloaderCallback mCallback;

    /**
     * @param dir the version's directory, relative to the server's base and ending in "/"
     */
    public MetaDataDownloaderThread(String dir, MetadataDownloaderCallback callback) {
        super("MetaDataDownloaderThread");
        mDir = dir;
        mCallback = callback;
    }

    @Override
    public void run() {
        String url = UpgradeConstants.getUpdateBaseUrl() + mDir + UpgradeConstants.METADATA_FILE;
        Log.d(TAG, "run(): " + url);
        UpgradeMetadata metadata;
        try {
            ChecksumFile file = new ChecksumFile(NikoDownloadHelper.getAuthenticatedInputStreamForUrl(url), ChecksumFile.ChecksumType.SHA256);
            if (file.getChecksum().isEmpty()) {
                failed(UpgradeStatus.METADATA_DOWNLOAD_FAILED);
                return;
            }

            String signedChecksum;
            try {
                signedChecksum = new ChecksumDownloader(url).getChecksum();
            } catch (FileNotFoundException e) {
                Log.w(TAG, "no signature: ", e);
                failed(UpgradeStatus.METADATA_NO_CERTIFICATE);
                return;
            }
            if (!file.getChecksum().equals(signedChecksum)) {
                failed(UpgradeStatus.METADATA_INVALID_CHECKSUM);
                return;
            }

            metadata = new Gson().fromJson(file.getContent(), UpgradeMetadata.class);
        } catch (PGPVerificationException e) {
            Log.w(TAG, "PGPVerificationException: ", e);
            failed(UpgradeStatus.METADATA_DECRYPTION_FAILED);
            return;
        } catch (JsonParseException e) {
            Log.w(TAG, "JsonParseException: ", e);
            failed(UpgradeStatus.METADATA_PARSING_FAILED);
            return;
        } catch (UnknownHostException e) {
            Log.w(TAG, "UnknownHostException: ", e);
            failed(UpgradeStatus.METADATA_DOWNLOAD_FAILED_UNKNOWN_HOST);
            return;
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "SocketTimeoutException: ", e);
            failed(UpgradeStatus.METADATA_DOWNLOAD_FAILED_SOCKET_TIMEOUT);
            return;
        } catch (SocketException e) {
            Log.w(TAG, "SocketException: ", e);
            failed(UpgradeStatus.METADATA_DOWNLOAD_FAILED_SOCKET_EXCEPTION);
            return;
        } catch (Exception e) {
            Log.w(TAG, "exception: ", e);
            failed(UpgradeStatus.METADATA_DOWNLOAD_FAILED);
            return;
        }

        // the version and the image are needed to offer and download the upgrade
        if (metadata == null || metadata.getVersion() == null || metadata.getOsUri() == null) {
            failed(UpgradeStatus.METADATA_PARSING_FAILED);
            return;
        }
        if (!isInterrupted()) {
            mCallback.onDownloadSuccess(metadata);
        }
    }

    protected void failed(UpgradeStatus status) {
        Log.d(TAG, "failed: " + status);
        if (!isInterrupted()) {
            mCallback.onDownloadFailed(status);
        }
    }
}
