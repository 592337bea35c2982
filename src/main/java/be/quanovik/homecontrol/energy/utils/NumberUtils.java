/*
 * Formats numbers in the default locale with exactly the given number of decimals, reusing one
 * shared NumberFormat whose settings each call overwrites.
 */
package be.quanovik.homecontrol.energy.utils;

import java.text.NumberFormat;

public class NumberUtils {
	private static NumberFormat format = NumberFormat.getInstance();
	
	public static String numberToString(final Number number, final int digits) {
		format.setMaximumFractionDigits(digits);
		format.setMinimumFractionDigits(digits);
		return format.format(number);
	}
}
