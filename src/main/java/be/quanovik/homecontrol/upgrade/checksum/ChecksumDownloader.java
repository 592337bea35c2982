/*
 * Fetches a signed checksum message for a remote file, checks its PGP signature against the public
 * key embedded here, and returns only the checksum part. getChecksum drives the flow.
 * downloadMetaSignature opens the ".sig" resource next to the remote file, and decrypt verifies it
 * and returns the signed text. The filename, taken from the last path segment of the same remote
 * location, is then cut off that text. The remote location given to the constructor is the state
 * the signature URL and the filename are both derived from.
 */
package be.quanovik.homecontrol.upgrade.checksum;

import android.net.Uri;

import be.quanovik.homecontrol.upgrade.metadata.NikoDownloadHelper;
import be.quanovik.homecontrol.upgrade.pgp.PGPChecker;
import be.quanovik.homecontrol.upgrade.pgp.PGPVerificationException;
import be.quanovik.homecontrol.utils.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class ChecksumDownloader {

    private static final String TAG = "ChecksumDownloader";

    // public key used to verify the signed checksum message
    private static final String PGP_KEY = "-----BEGIN PGP PUBLIC KEY BLOCK-----\nVersion: GnuPG v1\n\nmQENBFRkujYBCAC/y0ENYQzezJ2cosKKSBQ/MMd3tmaPBKVKXecEBuLI5bgjfv02\n3YAH+HnYSFHAP8WfN1zj8MH9t3r9muaslx8rxYUJJdyjo2lkBNBNT9I3COpnrukw\nwDfYNUm4dN6KsFujlTjfv3c4JjDanT/M7TUGecYD2bcYYjS8ZrmHUeA9bDvt/s2F\n8I1nHbMQ2SQL0oLQEsLul1I1/0Rcevu5RLozr4VyCLLlQUf3MLBVc8icXQ3m6wnL\nzHDgAH4+KYatYmNdcwWH2h1lDn/B+W7cIwm09rdt/7cRgznuv08CWPk3WVFLdquT\nmX3oDHimjnFb/soec7hLch+06I2ahda65JgXABEBAAG0OXJlbGVhc2UtNTUwLTIw\nMTAxICh2b29yIFJlbGVhc2UgVG91Y2gyKSA8aXRAbmlrb2dyb3VwLmJlPokBOAQT\nAQIAIgUCVGS6NgIbAwYLCQgHAwIGFQgCCQoLBBYCAwECHgECF4AACgkQ0+NZ9h5X\n6RPUPggAnpACeuqxM4WVZdfU+TEm/4ue5AK9GwGImSOZsKKk/a9SPDNm4pdOthdj\nHWr9zu7Lm7xWCIzth9+NUJCr3hPnsINEPeRwN25wAJb1pBZU5bOSqKEgh0VIbc1i\nD6vqSAp51wKaCuSVHBaqYBs28Kw+AcgzgtrygQhB76goarXUeItf72jUQeXFVP5i\n1y7gWGkJBlxv9FHf1Hqs11RhvY5HMIzZ9A1/wmEE1Tz3DhIwJdUbO24IcgkiyupW\nwcQ9UgzZFYQWnGfVDhDYX+kDPsKajjcJRu6mx7vGkYZ5AT2XMFnhW1W1KFruaEFR\nXeVy9t27YGh9dy8rYGuagyH6AVo+c7kBDQRUZLo2AQgA0FHirpmKMzTG36QGviyz\n6lPEURrBquNcVJbq42fkLZc3ue+sLFYFzJ7EBvzjX0q6vfGS4liRguM2jg4i8kU4\nvnHN3NNIUi44H5v2RV1aUxOC6hLN7Ub4gIWde/NcU2HfKlb7N9YtKEuHPd8rb2b3\n1BNZpcjx2WAIwt5JZC9GeUNBzfRu41QUk5wXWb7GPJ5528b2EhDaDW03s3Wll7jm\naW48vYY9oWLBTGPAmebu1X+03H/tAAAr3HAZ/Syk4HRcWm2lS3E/VjHt8vzRNNkX\nH8fBIel+LhgPMuB1WNGy5ok1BC2h6rzt9mablnpq1+BeMVWbRSyJvbfh0XyZU1Z5\nxQARAQABiQEfBBgBAgAJBQJUZLo2AhsMAAoJENPjWfYeV+kTPuoH/juDY9gR2KY8\n0aNQfqy6x564qN89b0IrcdoMKBD78vbiqvyUITn3r2jidiWgwPmi2T/qa+pPLPw1\nOLdmRUlR/ZSoIB3PS0pvpkLlfuLgpivW/HqKL7HsZVCs3NYazAjVXfjxj1ACdqxB\njPdnfHFFdhRXSazUe2r2hUAbcTiVQjqafcYYgO+Kd0+wZkrsGS5D0UCn/iNn8/Mg\no4DMLFg5ILrlUPRydCGMq2EsxVlJAPzzip7Ztbszrj4TombJQmrySX0VnmMu1oW9\nUQu2i50RFMImUbr5FMuqL9Pyrjr6lfeTYNjgInYHaXkcRvkmkh6ytKpuvVs49uEH\nTp8wx3rCckc=\n=/xTd\n-----END PGP PUBLIC KEY BLOCK-----";

    /**
     * Remote location of the file being checked; getChecksum also takes the filename it strips
     * from the verified message from this value.
     */
    protected String mRemoteFileForDownloadChecksum;
    protected String mFilenameForChecksum;

    public ChecksumDownloader(String remoteFileForDownloadChecksum) {
        mRemoteFileForDownloadChecksum = remoteFileForDownloadChecksum;
    }

    /**
     * Appends ".sig" to the remote location, so ".../update.bin" becomes ".../update.bin.sig", and
     * opens it through the authenticated download helper; the caller must close the returned
     * stream.
     */
    protected InputStream downloadMetaSignature() throws IOException {
        Log.d(TAG, "downloadMetaSignature(): " + mRemoteFileForDownloadChecksum + ".sig");

        return NikoDownloadHelper.getAuthenticatedInputStreamForUrl(mRemoteFileForDownloadChecksum + ".sig");
    }

    /**
     * If the download gives no stream, this throws NullPointerException; if verification fails, it
     * throws PGPVerificationException. In both cases the finally block closes any opened stream
     * before the exception leaves.
     */
    public String getChecksum() throws NullPointerException, PGPVerificationException, IOException {
        InputStream signatureStream = null;
        String checksumMessage;

        try {
            signatureStream = downloadMetaSignature();
            if (null == signatureStream)
                throw new NullPointerException("Signature stream is null");

            checksumMessage = decrypt(signatureStream);
        } finally {
            // Closing in finally releases the stream even when decrypt throws; a failing close is
            // only logged, so it cannot replace the verified result or the original exception.
            if (null != signatureStream) {
                try {
                    signatureStream.close();
                } catch (IOException e) {
                    Log.d(TAG, "exception closing signatureStream: \"" + e.getMessage() + "\"");
                }
            }
        }

        // the filename is the last uri segment
        Uri uri=Uri.parse(mRemoteFileForDownloadChecksum);

        // Get last segment
        String filename=uri.getLastPathSegment();

        Log.d(TAG, "filename: \"" + filename + "\"");

        // remove filename and the two separator characters before it
        String onlySignature = checksumMessage.substring(0, checksumMessage.indexOf(filename) - 2);

        Log.d(TAG, "onlySignature: \"" + onlySignature + "\"");

        return onlySignature;
    }

    /**
     * InputStreamReader without a charset decodes with the platform default before the lines are
     * joined.
     */
    protected String readData(InputStream inputStream) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

        return readStream(in);
    }

    /**
     * Lines are joined without their terminators, so "a\nb" yields "ab"; an empty stream yields
     * "".
     */
    private String readStream(BufferedReader in) throws IOException {
        StringBuffer sb = new StringBuffer();
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            Log.d(TAG, "line: " + inputLine);
            sb.append(inputLine);
        }

        return sb.toString();
    }

    /**
     * Turns the embedded key into a UTF-8 byte stream and passes it with the signature stream to
     * PGPChecker.verifyFile, which writes the signed text into the builder. Text is returned only
     * when verification reports true. The caller owns and closes inputStream; this method closes
     * only the key stream it created.
     */
    protected String decrypt(InputStream inputStream) throws PGPVerificationException, UnsupportedEncodingException {
        Log.d (TAG, "decrypt");
        String buildKey = PGP_KEY;
        Log.d (TAG, "key:: " + buildKey);

        String key = buildKey;

        InputStream keyInputStream = null;
        try {
            keyInputStream = new ByteArrayInputStream(key.getBytes("UTF-8"));

            StringBuilder outputStream = new StringBuilder();
            if ( PGPChecker.verifyFile(inputStream, keyInputStream, outputStream) == false ) {
                throw new PGPVerificationException("PGP verification failed");
            } else {
                String outputstream = outputStream.toString();
                Log.d(TAG, "outputstream: " + outputstream);

                return outputstream;
            }
        } finally {
            // Runs whether verification passed or threw, so the key stream is always closed here.
            if (null != keyInputStream)
                try {
                    keyInputStream.close();
                } catch (Exception e) {
                    Log.d(TAG, "keyInputStream: Exception closing keyInputStream: " + e.getMessage());
                    e.printStackTrace();
                }

        }
    }

}
