/*
 * Hostname check for TLS connections that passes when any certificate common name equals one fixed
 * download host, and throws SSLException otherwise.
 */
package be.quanovik.homecontrol.upgrade.secure;

import be.quanovik.homecontrol.utils.Log;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

public class NikoHostnameVerifier extends AbstractVerifier {

    private static final String TAG = "NikoHostnameVerifier";

    @Override
    public void verify(String new_host, String[] cns, String[] subjectAlts) throws SSLException {
        Log.d(TAG, "verify(): " + new_host);

        // Accept only certificates with the download host among their common names
        for (String cn : cns) {
            // The match is exact and case-sensitive, so a name that differs only in case or uses a
            // wildcard does not pass.
            if (cn.equals("download.vendor.example"))
                return;
        }

        throw new SSLException("Mismatched host in SSL certificate");
    }

}
