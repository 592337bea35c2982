/*
 * Streams the file through a MessageDigest in 8 KiB blocks, then formats the digest as hex.
 */
package be.quanovik.homecontrol.upgrade.checksum;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest of a file on disk, streamed so that large images are never held in memory.
 */
public class ChecksumHelper {

    /**
     * @param algorithm a MessageDigest name, e.g. ChecksumFile.ChecksumType.SHA256
     * @param path      the file to digest
     * @return the digest as lowercase hex, two digits per byte, as ChecksumFile and sha256sum write it
     */
    public static String generateFileChecksum(String algorithm, String path) throws IOException, NoSuchAlgorithmException {
        // An unknown algorithm name throws NoSuchAlgorithmException before the file is opened.
        MessageDigest md = MessageDigest.getInstance(algorithm);
        InputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
        } finally {
            // Closed even when a read throws.
            in.close();
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            // Adding 0x100 forces three hex digits, and dropping the first keeps a leading zero.
            // Example: byte 0x0a gives 10 + 256 = 266, which is "10a", then "0a"; byte -1 gives
            // 255 + 256 = 511, which is "1ff", then "ff".
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }
}
