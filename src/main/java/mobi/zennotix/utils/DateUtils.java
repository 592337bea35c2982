package mobi.zennotix.utils;

/**
 * Splits a duration by integer division only, so leftover milliseconds are dropped. A negative
 * input gives negative parts: -1500 ms gives {0, 0, 0, -1}.
 */
public class DateUtils {

    /**
     * Splits a duration into its parts. 86 340 000 ms gives {0, 23, 59, 0}.
     *
     * @param milliseconds the duration in milliseconds.
     * @return {days, hours (0-23), minutes (0-59), seconds (0-59)}.
     */
    public static long[] parseMilliseconds(long milliseconds) {
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        return new long[]{days, hours % 24, minutes % 60, seconds % 60};
    }
}
