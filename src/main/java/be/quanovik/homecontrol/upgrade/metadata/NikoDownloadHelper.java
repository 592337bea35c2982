/*
 * Opens a server URL with timeouts, a Basic Authorization header and, over https, a custom
 * hostname check, then returns the body stream. The same call serves the signed JSON downloads.
 */
package be.quanovik.homecontrol.upgrade.metadata;

import android.util.Base64;

import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.upgrade.secure.NikoHostnameVerifier;
import be.quanovik.homecontrol.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens files on the update server.
 */
public class NikoDownloadHelper {

    private static final String TAG = "NikoDownloadHelper";

    /**
     * Milliseconds: 15 seconds to connect and 30 seconds for each read.
     */
    protected static final int CONNECT_TIMEOUT = 15000;
    protected static final int READ_TIMEOUT = 30000;

    /**
     * Steps of a download or check that runs in the background.
     */
    public interface EasyCallback {
        void onStarted();

        void onFailed(UpgradeStatus status);

        void onFinished();
    }

    /**
     * Opens url with the update server's Basic credentials, the same as the image download sends.
     * Over https the server's certificate must also name the download host (NikoHostnameVerifier).
     *
     * @return the body; the caller closes it
     * @throws IOException when the server cannot be reached or answers with an error (a missing
     *                     file gives FileNotFoundException)
     */
    public static InputStream getAuthenticatedInputStreamForUrl(String url) throws IOException {
        Log.d(TAG, "getAuthenticatedInputStreamForUrl(): " + url);
        // openConnection does not contact the server; the request is sent by getInputStream below.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The hostname verifier applies only over https; a plain http URL gets no certificate
        // check.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setHostnameVerifier(new NikoHostnameVerifier());
        }
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.encodeToString("USERNAME:PASSWORD".getBytes(), Base64.NO_WRAP));
        // Sends the request. An error status throws here, so the caller either gets a body or an
        // exception.
        return connection.getInputStream();
    }
}
