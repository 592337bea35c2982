package mobi.zennotix.utils;

import java.security.MessageDigest;

/**
 * Hashes the UTF-8 bytes with MessageDigest and writes each of the 16 digest bytes as two hex
 * digits.
 */
public class MD5 {

    /**
     * @param text the text to hash, read as UTF-8.
     * @return the MD5 hash of the text in lower-case hexadecimal, 32 characters.
     * @throws Exception when the platform offers no MD5.
     */
    public static String get(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder result = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // & 0xff turns the signed byte into 0 to 255, so -1 prints ff, and %02x pads 10 to 0a.
            result.append(String.format("%02x", b & 0xff));
        }
        return result.toString();
    }
}
