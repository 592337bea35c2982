/*
 * Fetches the certificate chain that one fixed host presents on port 443 and keeps it in a shared
 * instance. getCertificates downloads only when the cached list is missing or empty. A failed
 * attempt leaves the list empty, so it is retried on the next call, while a successful result is
 * reused.
 */
package be.quanovik.homecontrol.upgrade.secure;

import be.quanovik.homecontrol.utils.Log;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLCertDownloader {

    private static final String TAG = "SSLChecker";

    private static final String SSL_HOST = "download.vendor.example";
    private static final int SSL_PORT = 443;

    protected static SSLCertDownloader mInstance;

    protected List<Certificate> mCertificateList;

    protected SSLCertDownloader() {
    }

    public static SSLCertDownloader getInstance() {
        if (mInstance == null)
            mInstance = new SSLCertDownloader();

        return mInstance;
    }

    private List<Certificate> downloadCertificates() {
        SSLSocket socket;
        SSLSocketFactory factory;
        List<Certificate> certificateList = new ArrayList<Certificate>();
        Certificate[] allCertList;


        // With the default factory, the handshake applies the default trust checks. An untrusted
        // chain makes it throw an IOException, which yields an empty list.
        factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        Log.d(TAG, "Creating a SSL Socket For " + SSL_HOST +" on port "+ SSL_PORT);

        try {
            socket = (SSLSocket) factory.createSocket(SSL_HOST,SSL_PORT);
            socket.startHandshake();
            Log.d(TAG, "Handshaking Complete");
            // The session reports the chain with the server's own certificate first, and the list
            // keeps that order.
            allCertList = socket.getSession().getPeerCertificates();
            Log.d(TAG, "Retreived Server's Certificate Chain");
            int numberOfCerts = allCertList.length;
            Log.d(TAG, numberOfCerts+" Certifcates Found\n\n\n");
            int certCounter = 0;
            for (Certificate cert : allCertList) {
                certificateList.add(cert);
                certCounter++;
                Log.d(TAG, "====Certificate:" + certCounter + "====");
                Log.d(TAG, "-Public Key-\n" + cert.getPublicKey());
                Log.d(TAG, "-Certificate Type-\n " + cert.getType());
                Log.d(TAG, "");

            }
            socket.close();
        } catch (IOException e) {
            // The list is returned even after a failure. It is empty unless only the final close
            // failed.
            e.printStackTrace();
        }

        return certificateList;
    }

    public List<Certificate> getCertificates() {
        if (mCertificateList == null || mCertificateList.isEmpty()) {
            mCertificateList = downloadCertificates();
        }

        return mCertificateList;
    }
}
