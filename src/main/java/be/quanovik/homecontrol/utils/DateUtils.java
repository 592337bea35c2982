/*
 * Holds shared date formats and parsers that convert between compact timestamp strings and epoch
 * milliseconds. All formats use the default locale captured at class load. Every format except
 * sDateFormatLastConfig is switched to UTC in the static block. parseDate chooses the format by
 * string length and returns 0 when parsing fails.
 */
package be.quanovik.homecontrol.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Read once when the class loads. ContactInfoUtils also uses it for country and language.
     */
    public final static Locale sLocale = Locale.getDefault();
    public final static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", sLocale);
    public final static SimpleDateFormat sUtcFormatter = new SimpleDateFormat("yyyyMMddHHmm", sLocale);
    public final static SimpleDateFormat sDateFormatAlarm = new SimpleDateFormat("EEE dd/MM/yyyy - HH:mm:ss", sLocale);
    public final static SimpleDateFormat sDateFormatRecording = new SimpleDateFormat("dd/MM  HH:mm", sLocale);
    public final static SimpleDateFormat sDateFormatRecordingToday = new SimpleDateFormat("HH:mm", sLocale);

    /**
     * Not set to UTC in the static block, so it formats in the default time zone.
     */
    public final static SimpleDateFormat sDateFormatLastConfig = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", sLocale);

    static {
        sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        sUtcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        sDateFormatAlarm.setTimeZone(TimeZone.getTimeZone("UTC"));
        sDateFormatRecording.setTimeZone(TimeZone.getTimeZone("UTC"));
        sDateFormatRecordingToday.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns epoch milliseconds, or 0 after logging a ParseException. Callers therefore cannot
     * tell a failure from a parsed value of 0.
     */
    private static final long parseDate(String dateStr, SimpleDateFormat fmt) {

        try {
            Date date = fmt.parse(dateStr);
            return date.getTime();
        } catch (ParseException e) {
            // Catch this and return 0
            Log.e(DateUtils.class.getSimpleName(), e.getMessage(), e);
        }
        return 0;
    }

    /**
     * A 12-character string goes to the minute-precision yyyyMMddHHmm parser. Any other length
     * goes to the 14-character yyyyMMddHHmmss parser. Both parse in UTC. A null string throws from
     * length().
     */
    public static final long parseDate(String dateStr) {
        if (dateStr.length() == 12){
            // UTC format without seconds
            return parseDateUtc(dateStr);
        } else {
            // Standard format with seconds
            return parseDateStandard(dateStr);
        }

    }

    public static final long parseDateStandard(String dateStr) {
        return parseDate(dateStr, sDateFormat);
    }

    public static final long parseDateUtc(String dateStr) {
        return parseDate(dateStr, sUtcFormatter);
    }

    /**
     * Formats the epoch milliseconds with the given format, using that format's own time zone and
     * locale.
     */
    public static final String formatDate(long millis, SimpleDateFormat fmt) {
        Date myDate = new Date(millis);
        return fmt.format(myDate);
    }

}
