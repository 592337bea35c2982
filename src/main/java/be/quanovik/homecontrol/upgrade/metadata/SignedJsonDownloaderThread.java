/*
 * run downloads the whole file and its SHA-256, fetches the signed checksum beside it, and
 * compares the two. Only when they match is the content parsed with Gson. Every failure maps to an
 * UpgradeStatus passed to failed, which stays silent once the thread is interrupted. Subclasses
 * supply the URL, the target type and the status codes, and implement downloaded and report.
 */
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
 * Downloads a JSON file of the update server, checks it against its signed checksum and parses it.
 * Once interrupted, it reports nothing.
 */
abstract class SignedJsonDownloaderThread<T> extends Thread {

    /**
     * Also the base for the signed checksum, which ChecksumDownloader fetches beside it.
     */
    private final String mUrl;
    private final Class<T> mType;
    /**
     * Passed to failed when the downloaded checksum differs from the signed one; subclasses choose
     * the code.
     */
    private final UpgradeStatus mInvalidChecksum;
    /**
     * Passed to failed when Gson rejects the content.
     */
    private final UpgradeStatus mParsingFailed;

    SignedJsonDownloaderThread(String name, String url, Class<T> type, UpgradeStatus invalidChecksum, UpgradeStatus parsingFailed) {
        super(name);
        mUrl = url;
        mType = type;
        mInvalidChecksum = invalidChecksum;
        mParsingFailed = parsingFailed;
    }

    /** Checks the parsed file and hands it on, or reports the failure. */
    protected abstract void downloaded(T parsed);

    /**
     * Called only through failed, on this thread.
     */
    protected abstract void report(UpgradeStatus status);

    @Override
    public void run() {
        Log.d(getName(), "run(): " + mUrl);
        T parsed;
        try {
            // Reads the body into ChecksumFile along with its SHA-256 over the downloaded content.
            ChecksumFile file = new ChecksumFile(NikoDownloadHelper.getAuthenticatedInputStreamForUrl(mUrl), ChecksumFile.ChecksumType.SHA256);
            if (file.getChecksum().isEmpty()) {
                // A checksum that could not be produced counts as a failed download, before the
                // signature is fetched.
                failed(UpgradeStatus.METADATA_DOWNLOAD_FAILED);
                return;
            }

            String signedChecksum;
            try {
                // A missing signature file means no certificate. Other errors from this fetch fall
                // through to the outer catches.
                signedChecksum = new ChecksumDownloader(mUrl).getChecksum();
            } catch (FileNotFoundException e) {
                Log.w(getName(), "no signature: ", e);
                failed(UpgradeStatus.METADATA_NO_CERTIFICATE);
                return;
            }
            if (!file.getChecksum().equals(signedChecksum)) {
                // The content is never parsed unless it matches the signed checksum.
                failed(mInvalidChecksum);
                return;
            }

            // The result may be null, so downloaded implementations check for that.
            parsed = new Gson().fromJson(file.getContent(), mType);
        } catch (PGPVerificationException e) {
            Log.w(getName(), "PGPVerificationException: ", e);
            // The signed checksum could not be verified.
            failed(UpgradeStatus.METADATA_DECRYPTION_FAILED);
            return;
        } catch (JsonParseException e) {
            Log.w(getName(), "JsonParseException: ", e);
            failed(mParsingFailed);
            return;
        } catch (UnknownHostException e) {
            Log.w(getName(), "UnknownHostException: ", e);
            // The host name could not be resolved.
            failed(UpgradeStatus.METADATA_DOWNLOAD_FAILED_UNKNOWN_HOST);
            return;
        } catch (SocketTimeoutException e) {
            Log.w(getName(), "SocketTimeoutException: ", e);
            failed(UpgradeStatus.METADATA_DOWNLOAD_FAILED_SOCKET_TIMEOUT);
            return;
        } catch (SocketException e) {
            Log.w(getName(), "SocketException: ", e);
            failed(UpgradeStatus.METADATA_DOWNLOAD_FAILED_SOCKET_EXCEPTION);
            return;
        } catch (Exception e) {
            Log.w(getName(), "exception: ", e);
            // Any other failure, including an HTTP error status, becomes the general download
            // failure.
            failed(UpgradeStatus.METADATA_DOWNLOAD_FAILED);
            return;
        }
        // Called outside the try, so an exception thrown by downloaded or a callback is not turned
        // into a status and ends the thread.
        downloaded(parsed);
    }

    protected void failed(UpgradeStatus status) {
        Log.d(getName(), "failed: " + status);
        // Once the thread is interrupted, failures are only logged and no callback runs.
        if (!isInterrupted()) {
            report(status);
        }
    }
}
