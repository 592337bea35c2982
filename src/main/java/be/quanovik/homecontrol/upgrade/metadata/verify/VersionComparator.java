/*
 * Compares two version strings by splitting them on dots and dashes and walking the parts in step,
 * padding the shorter one with "0". The first part that differs decides the result.
 */
package be.quanovik.homecontrol.upgrade.metadata.verify;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Orders version strings such as "1.10.2" part by part: parts made of digits compare as numbers,
 * other parts as text ("rel" equals "rel"). A missing part counts as 0, so "2.1" equals "2.1.0".
 * A null or empty version is lower than any other.
 */
public class VersionComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        boolean aEmpty = a == null || a.trim().isEmpty();
        boolean bEmpty = b == null || b.trim().isEmpty();
        if (aEmpty || bEmpty) {
            return aEmpty == bEmpty ? 0 : (aEmpty ? -1 : 1);
        }

        // Dashes split too, so "2.1-rc" gives the parts 2, 1 and rc; trim means surrounding spaces
        // are ignored.
        String[] aParts = a.trim().split("[.\\-]");
        String[] bParts = b.trim().split("[.\\-]");
        int length = Math.max(aParts.length, bParts.length);
        for (int i = 0; i < length; i++) {
            String aPart = i < aParts.length ? aParts[i] : "0";
            String bPart = i < bParts.length ? bParts[i] : "0";
            int result;
            // Comparing as numbers makes "1.10" higher than "1.9", where text order would put "10"
            // before "9". BigInteger keeps a long run of digits from overflowing.
            if (isNumber(aPart) && isNumber(bPart)) {
                result = new BigInteger(aPart).compareTo(new BigInteger(bPart));
            } else {
                // A mixed pair falls back to text order. "2.1-rc" against "2.1" compares "rc" with
                // the padded "0"; letters sort after digits, so "2.1-rc" is higher.
                result = aPart.compareTo(bPart);
            }
            if (result != 0) {
                // The result is normalised to -1 or 1, so callers only ever see the sign.
                return result < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    private static boolean isNumber(String part) {
        return !part.isEmpty() && part.matches("[0-9]+");
    }
}
