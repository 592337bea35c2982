/*
 * Date helpers for period arithmetic, truncation and counting. Adding, truncating and field reads
 * go through one shared GregorianCalendar in the default time zone: each call sets its time first
 * and reads the result back, so calls need to happen one at a time. The between-counts use
 * Joda-Time and give whole units, negative when the second date is earlier. Each overload taking a
 * long wraps the epoch milliseconds in a Date and delegates.
 */
package be.quanovik.homecontrol.energy.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.Years;

public class DateUtil {
	/**
	 * Shared by every Calendar-based method; it keeps the last date set, and keeps Monday as first
	 * day of week once startOfTheWeek has run.
	 */
	private static Calendar calendar = new GregorianCalendar();
	
	public static int hourInDate(Date date) {
		calendar.setTime(date);
		return calendar.get(Calendar.HOUR_OF_DAY);
	}
	
	public static int hourInDate(long date) {
		return hourInDate(new Date(date));
	}
	
	/**
	 * Adding to DAY_OF_MONTH rolls over into later months and years, so 30 January plus 3 days
	 * gives 2 February at the same time of day.
	 */
	public static Date addDays(Date date, int days) {
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	public static Date addDays(long date, int days) {
		return addDays(new Date(date), days);
	}
	
	/**
	 * Month ends are clamped: 31 January plus one month gives the last day of February.
	 */
	public static Date addMonths(Date date, int months) {
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, months);
		return calendar.getTime();
	}

	public static Date addMonths(long date, int months) {
		return addMonths(new Date(date), months);
	}
	
	/**
	 * Counts whole days in the default zone and drops a partial day, so 10:00 to 09:00 the next
	 * day gives 0.
	 */
	public static int daysBetween(Date first, Date second) {
		return Days.daysBetween(new DateTime(first.getTime()), new DateTime(second.getTime())).getDays();
	}
	
	public static int daysBetween(long first, long second) {
		return daysBetween(new Date(first), new Date(second));
	}
	
	public static int monthsBetween(Date first, Date second) {
		return Months.monthsBetween(new DateTime(first.getTime()), new DateTime(second.getTime())).getMonths();
	}
	
	public static int monthsBetween(long first, long second) {
		return monthsBetween(new Date(first), new Date(second));
	}
	
	/**
	 * Measures real elapsed hours, so a day crossing a daylight-saving change gives 23 or 25
	 * rather than 24; integer division drops any remainder.
	 */
	public static long hoursPassedAfterDays(Date date, int days) {
		calendar.setTime(date);
		long start = calendar.getTimeInMillis();
		calendar.add(Calendar.DAY_OF_YEAR, days);
		long end = calendar.getTimeInMillis();
		return (end - start) / (60 * 60 * 1000L);
	}
	
	public static long hoursPassedAfterDays(long date, int days) {
		return hoursPassedAfterDays(new Date(date), days);
	}
	
	/**
	 * E.g. from 1 January, adding one month gives 31 * 24 = 744 hours when no clock change falls
	 * in between.
	 */
	public static long hoursPassedAfterMonths(Date date, int months) {
		calendar.setTime(date);
		long start = calendar.getTimeInMillis();
		calendar.add(Calendar.MONTH, months);
		long end = calendar.getTimeInMillis();
		return (end - start) / (60 * 60 * 1000L);
	}
	
	public static long hoursPassedAfterMonths(long date, int months) {
		return hoursPassedAfterMonths(new Date(date), months);
	}
	
	/**
	 * With Monday as first day, setting DAY_OF_WEEK moves back to that week's Monday, so a Sunday
	 * goes back six days; the time is then cleared to midnight.
	 */
	public static Date startOfTheWeek(Date date) {
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setTime(date);
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		return calendar.getTime();
	}
	
	public static Date startOfTheWeek(long date) {
		return startOfTheWeek(new Date(date));
	}
	
	public static Date addHours(Date date, int hours) {
		calendar.setTime(date);
		calendar.add(Calendar.HOUR_OF_DAY, hours);
		return calendar.getTime();
	}
	
	public static Date addHours(long date, int hours) {
		return addHours(new Date(date), hours);
	}
	
	/**
	 * Clears the time to midnight in the default zone and keeps the date.
	 */
	public static Date startOfDay(Date date) {
		calendar.setTime(date);
		calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar.getTime();
	}
	
	public static Date startOfDay(long date) {
		return startOfDay(new Date(date));
	}
	
	public static int hoursBetween(Date first, Date second) {
		return hoursBetween(first.getTime(), second.getTime());
	}
	
	public static int hoursBetween(long first, long second) {
		return Hours.hoursBetween(new DateTime(first), new DateTime(second)).getHours();
	}
	
	public static Date startOfHour(Date date) {
		calendar.setTime(date);
		calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTime();
	}
	
	public static Date startOfHour(long date) {
		return startOfHour(new Date(date));
	}
	
	public static Date startOfMonth(Date date) {
		calendar.setTime(date);
		calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
	}
	
	public static Date startOfMonth(long date) {
		return startOfMonth(new Date(date));
	}
	
	/**
	 * Joda-Time numbers days ISO style, Monday 1 to Sunday 7, unlike Calendar where Sunday is 1.
	 */
	public static int dayOfTheWeek(Date date) {
		DateTime dateTime = new DateTime(date.getTime());
		return dateTime.dayOfWeek().get();
	}
	
	public static int dayOfTheWeek(long date) {
		return dayOfTheWeek(new Date(date));
	}
	
	public static int weeksBetween(Date first, Date second) {
		return Weeks.weeksBetween(new DateTime(first.getTime()), new DateTime(second.getTime())).getWeeks();
	}
	
	public static Date addWeeks(Date date, int weeks) {
		return addWeeks(date.getTime(), weeks);
	}
	
	public static Date addWeeks(long date, int weeks) {
		calendar.setTimeInMillis(date);
		calendar.add(Calendar.WEEK_OF_YEAR, weeks);
		return calendar.getTime();
	}
	
	public static int dayOfTheMonth(Date date) {
		calendar.setTime(date);
	    return calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	public static int numberOfDaysInMonth(Date date) {
		return new DateTime(date).dayOfMonth().getMaximumValue();
	}
	
	/**
	 * Calendar months start at 0, so January gives 0 and December 11.
	 */
	public static int monthInDate(Date date) {
	    calendar.setTime(date);
	    return calendar.get(Calendar.MONTH);
	}
	
	public static Date addYears(Date date, int years) {
		return addYears(date.getTime(), years);
	}
	
	public static Date addYears(long date, int years) {
		calendar.setTimeInMillis(date);
		calendar.add(Calendar.YEAR, years);
		return calendar.getTime();
	}

	/**
	 * DAY_OF_YEAR, set last, takes precedence over MONTH when the calendar resolves the date, so
	 * the result is 1 January at midnight.
	 */
	public static Date startOfYear(Date date) {
		calendar.setTime(date);
		calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
		return calendar.getTime();
	}

	public static int yearsBetween(Date date1, Date date2) {
		return Years.yearsBetween(new DateTime(date1.getTime()), new DateTime(date2.getTime())).getYears();
	}

	public static boolean inDayLightTime(Date date) {
		return TimeZone.getDefault().inDaylightTime(date);
	}

	/**
	 * getActualMaximum gives the real length of that month, e.g. 29 for February in a leap year.
	 */
	public static int daysInMonth(long date) {
		calendar.setTimeInMillis(date);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public static long millisInMonth(long date) {
		// The 1000L makes the product a long; a 30-day month gives 2,592,000,000 ms, more than an
		// int holds. Every day counts as 24 hours.
		return 24 * 60 * 60 * 1000L * daysInMonth(date);
	}
}
