/*
 * Formats money amounts with the currency chosen in the app's shared preferences. getCurrencyCode
 * reads the nhc_currency setting and narrows it to SEK, GBP or EUR, and both formatCurrency and
 * getReadableCurrencyName start from that code.
 */
package be.quanovik.homecontrol.energy.utils;

import android.content.Context;
import android.content.SharedPreferences;

import be.quanovik.homecontrol.utils.ResourceUtils;

import java.text.NumberFormat;

public class CurrencyUtils {
    public static final String EUR = "EUR";
    public static final String SEK = "SEK";
    public static final String GBP = "GBP";
    
    public static String formatCurrency(final Context context, final float amount) {
        final String currency = getCurrencyCode(context);
        // Exactly two decimals in the default locale's number style, so 3.5 gives 3.50 in a locale
        // using a point, shown as "€ 3.50", "£ 3.50" or "3.50 kr".
        final NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        final String costStr = format.format(amount);
        if (SEK.equals(currency)) {
            return costStr + " kr";
        } else if (GBP.equals(currency)) {
            return "£ " + costStr;
        } else {
            return "€ " + costStr;
        }
    }
    
    public static String getCurrencyCode(final Context context) {
        final SharedPreferences preferences = ResourceUtils.getNhcSharedPreferences(context);
        // A missing or unrecognised stored value falls back to EUR, so the result is always one of
        // the three codes.
        final String currency = preferences.getString("nhc_currency", EUR);
        if (SEK.equals(currency)) {
            return SEK;
        } else if (GBP.equals(currency)) {
            return GBP;
        } else if (EUR.equals(currency)) {
            return EUR;
        } else {
            return EUR;
        }
    }
    
    public static String getReadableCurrencyName(final Context context) {
        return getReadableCurrencyName(context, getCurrencyCode(context));
    }
    
    public static String getReadableCurrencyName(final Context context, final String currencyCode) {
        // Finds the string resource named after the code, e.g. EUR; getIdentifier gives 0 when no
        // such resource exists, and getString then throws.
        return context.getString(context.getResources().getIdentifier(currencyCode, "string", context.getPackageName()));
    }
}
