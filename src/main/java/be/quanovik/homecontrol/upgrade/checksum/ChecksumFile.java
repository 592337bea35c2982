/*
 * Reads a stream fully in the constructor and computes a lowercase hex digest with the given
 * MessageDigest algorithm in that one pass, keeping a UTF-8 text copy of the bytes. The stream is
 * closed afterwards. getChecksum and getContent only return the stored results.
 */
package be.quanovik.homecontrol.upgrade.checksum;

import be.quanovik.homecontrol.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ChecksumFile {

    private static final String TAG = "ChecksumFile";

    protected InputStream mInputStream;

    /**
     * Holds algorithm names that MessageDigest.getInstance accepts as the type argument.
     */
    public class ChecksumType {
        public static final String SHA256 = "SHA-256";
    }

    protected String mChecksumType;
    protected String mChecksum;

    protected StringBuilder mContent = new StringBuilder();

    public ChecksumFile(InputStream inputStream, String type) {
        mInputStream = inputStream;
        mChecksumType = type;

        fill();
    }

    /**
     * Each chunk read is both decoded into mContent and fed to the digest. On an IOException or an
     * unknown algorithm the error is logged and mChecksum becomes the empty string; mContent keeps
     * whatever was read before the failure.
     */
    protected void fill() {
        String checksumString = "";

        try {
            MessageDigest md = MessageDigest.getInstance(mChecksumType);
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = mInputStream.read(buffer)) != -1) {
                mContent.append(new String(buffer, 0, read, Charset.forName("UTF-8")));
                md.update(buffer, 0, read);
            }
            byte[] messageDigest = md.digest();

            // two lowercase hex digits per byte
            StringBuilder sb = new StringBuilder();
            for (int i=0; i<messageDigest.length; i++) {
                // Adding 0x100 makes every value three hex digits, so substring(1) keeps a leading
                // zero: 0x0a gives "10a", then "0a".
                sb.append(Integer.toString((messageDigest[i] & 0xff) + 0x100, 16).substring(1));
            }

            checksumString = sb.toString();
        } catch (IOException e) {
            Log.w(TAG, "exception: ", e);
        }  catch (NoSuchAlgorithmException e ) {
            Log.w(TAG, "exception: ", e);
        } finally {
            try {
                if (mInputStream != null) mInputStream.close();
            } catch ( IOException e ) {
                Log.w(TAG, "exception: ", e);
            }
        }
        mChecksum = checksumString;
    }

    public String getChecksum() {
        return mChecksum;
    }

    public String getContent() {
        return mContent.toString();
    }
}
