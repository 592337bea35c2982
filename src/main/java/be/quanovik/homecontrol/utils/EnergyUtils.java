/*
 * Turns a period and a group number into the range of raw sample indexes that the group covers,
 * and counts how many whole groups fit between two timestamps. The calendar work is left to
 * DateUtil; this class only multiplies hours by SAMPLES_PER_HOUR.
 */
package be.quanovik.homecontrol.utils;

import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.energy.utils.DateUtil;

/**
 * Groups raw energy data, one sample per 10 minutes counted from a start timestamp, into hours,
 * days or months. Days and months follow the calendar of the default time zone: a day across a
 * daylight-saving change holds 23 or 25 hours, and a month 28 to 31 days. Group i starts at
 * DateUtil.addHours/addDays/addMonths(start, i), which is where the conversion stamps it, so the
 * history loader finds exactly getNumberOfSamplesInPeriod groups between the same timestamps.
 */
public class EnergyUtils {

    /**
     * Raw samples in one hour: one every 10 minutes.
     */
    private static final int SAMPLES_PER_HOUR = 6;

    /**
     * Number of whole hours, days or months between the timestamps. A trailing part of a group
     * is not counted.
     */
    public static long getNumberOfSamplesInPeriod(Constants.Period period, long startTimestamp, long endTimestamp) {
        // Only HOUR, DAY and MONTH can be grouped; any other period throws.
        switch (period) {
            case HOUR:
                return DateUtil.hoursBetween(startTimestamp, endTimestamp);
            case DAY:
                return DateUtil.daysBetween(startTimestamp, endTimestamp);
            case MONTH:
                return DateUtil.monthsBetween(startTimestamp, endTimestamp);
            default:
                throw new IllegalArgumentException("No groups for period " + period);
        }
    }

    /**
     * Index of the first raw sample of group sampleIndex, counted from startTimestamp.
     */
    public static long getStartIndex(Constants.Period period, int sampleIndex, long startTimestamp) {
        switch (period) {
            case HOUR:
                // Hours have a fixed size, so group 3 starts at raw index 18. The long cast keeps
                // a large sampleIndex from overflowing int before the multiplication.
                return (long) sampleIndex * SAMPLES_PER_HOUR;
            case DAY:
                // Days and months vary in length, so the hours already passed come from DateUtil.
                // For example, 48 hours passed after two days gives start index 288.
                return DateUtil.hoursPassedAfterDays(startTimestamp, sampleIndex) * SAMPLES_PER_HOUR;
            case MONTH:
                return DateUtil.hoursPassedAfterMonths(startTimestamp, sampleIndex) * SAMPLES_PER_HOUR;
            default:
                throw new IllegalArgumentException("No groups for period " + period);
        }
    }

    /**
     * Index just past the last raw sample of group sampleIndex: the start of the next group.
     */
    public static long getEndIndex(Constants.Period period, int sampleIndex, long startTimestamp) {
        // The end is exclusive and equals the next group's start, so consecutive groups neither
        // overlap nor leave a gap. Hour group 3 covers indexes 18 up to, but not including, 24.
        return getStartIndex(period, sampleIndex + 1, startTimestamp);
    }
}
