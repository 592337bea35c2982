/*
 * Builds multi-line helpdesk contact text from hard-coded per-country values and a localized
 * weekday label. generateContactInfo uses the default locale to pick a home-country block. It then
 * adds the device country's block when the two differ, calling getHelpdeskInfo once or twice.
 */
package be.quanovik.homecontrol.utils;

import android.content.Context;

import be.quanovik.homecontrol.R;

public class ContactInfoUtils {

    /**
     * Returns four newline-separated lines for one country: phone, hours, email and website. The
     * country code is matched case-insensitively against the five supported codes. Any other code
     * returns "". A null code throws NullPointerException from toLowerCase.
     */
    public static String getHelpdeskInfo(Context context, String countryCode) {
        StringBuilder builder = new StringBuilder();
        // Only the five listed codes enter this block. Each ternary chain below repeats the same
        // comparisons, so its final "" branch is never reached here.
        if (countryCode.toLowerCase(DateUtils.sLocale).equals("be") ||
                countryCode.toLowerCase().equals("nl") ||
                countryCode.toLowerCase().equals("fr") ||
                countryCode.toLowerCase(DateUtils.sLocale).equals("sk") ||
                countryCode.toLowerCase().equals("pl")) {
            // First line: the phone number for the matched country.
            builder.append(countryCode.toLowerCase(DateUtils.sLocale).equals("be") ? "+32 0 000 00 01" :
                    countryCode.toLowerCase(DateUtils.sLocale).equals("nl") ? "+31 000 000 001" :
                            countryCode.toLowerCase(DateUtils.sLocale).equals("fr") ? "+33 000 00 00 01" :
                                    countryCode.toLowerCase(DateUtils.sLocale).equals("sk") ? "+42 000 000 001" :
                                            countryCode.toLowerCase(DateUtils.sLocale).equals("pl") ? "+48 000 000 001" :
                                                    "");
            builder.append("\n");
            // Second line: the R.string.mo_fri text followed by that country's opening hours. This
            // line needs the Context to look up the string resource.
            builder.append(
                    countryCode.toLowerCase(DateUtils.sLocale).equals("be") ? context.getResources().getString(R.string.mo_fri) + " 08.00-18.00" :
                            countryCode.toLowerCase(DateUtils.sLocale).equals("nl") ? context.getResources().getString(R.string.mo_fri) + " 08.00-17.00" :
                                    countryCode.toLowerCase(DateUtils.sLocale).equals("fr") ? context.getResources().getString(R.string.mo_fri) + " 08.30-17.00" :
                                            countryCode.toLowerCase(DateUtils.sLocale).equals("sk") ? context.getResources().getString(R.string.mo_fri) + " 08.00-16.00" :
                                                    countryCode.toLowerCase(DateUtils.sLocale).equals("pl") ? context.getResources().getString(R.string.mo_fri) + " 08.00-16.00" :
                                                            "");
            builder.append("\n");
            // Third line: the contact email for the matched country.
            builder.append(
                    countryCode.toLowerCase(DateUtils.sLocale).equals("be") ? "support@helpdesk-be.example" :
                            countryCode.toLowerCase(DateUtils.sLocale).equals("nl") ? "sales@helpdesk-nl.example" :
                                    countryCode.toLowerCase(DateUtils.sLocale).equals("fr") ? "contact@helpdesk-fr.example" :
                                            countryCode.toLowerCase(DateUtils.sLocale).equals("sk") ? "info@helpdesk-sk.example" :
                                                    countryCode.toLowerCase(DateUtils.sLocale).equals("pl") ? "office@helpdesk-eu.example" :
                                                            "");
            builder.append("\n");
            // Fourth line: the website. No newline follows it, so callers supply their own
            // separators.
            builder.append(countryCode.toLowerCase(DateUtils.sLocale).equals("be") ? "www.helpdesk-be.example" :
                    countryCode.toLowerCase(DateUtils.sLocale).equals("nl") ? "www.helpdesk-nl.example" :
                            countryCode.toLowerCase(DateUtils.sLocale).equals("fr") ? "www.helpdesk-fr.example" :
                                    countryCode.toLowerCase(DateUtils.sLocale).equals("sk") ? "www.helpdesk-sk.example" :
                                            countryCode.toLowerCase(DateUtils.sLocale).equals("pl") ? "www.helpdesk-eu.example" :
                                                    "");

        }
        return builder.toString();
    }

    /**
     * Chooses the primary block from the locale language. nl, fr and en map to the "be" block, sk
     * to "sk" and pl to "pl". Any other language gets only the "be" block. Example: language nl
     * with country NL gives the "be" block, a blank line, then the "nl" block.
     */
    public static String generateContactInfo(Context context) {
        // Both codes come from DateUtils.sLocale, which is captured once at class load, so later
        // locale changes are not seen here.
        String countryCode = DateUtils.sLocale.getCountry();
        String langCode = DateUtils.sLocale.getLanguage();

        StringBuilder builder = new StringBuilder();

        if (langCode.toLowerCase(DateUtils.sLocale).equals("nl")) {
            // BEL + LOCAL
            builder.append(getHelpdeskInfo(context, "be"));
            // When the country is not "be", the local block is appended. If the country is none of
            // the five supported codes, getHelpdeskInfo returns "", and the output ends with the
            // two newlines.
            if (!countryCode.toLowerCase(DateUtils.sLocale).equals("be")) {
                // If in other country than BE, show local too
                builder.append("\n\n");
                builder.append(getHelpdeskInfo(context, countryCode));
            }
        } else if (langCode.toLowerCase(DateUtils.sLocale).equals("fr")) {
            // BEL + LOCAL
            builder.append(getHelpdeskInfo(context, "be"));
            if (!countryCode.toLowerCase(DateUtils.sLocale).equals("be")) {
                // If in other country than BE, show local too
                builder.append("\n\n");
                builder.append(getHelpdeskInfo(context, countryCode));
            }
        } else if (langCode.toLowerCase(DateUtils.sLocale).equals("sk")) {
            // SK + LOCAL
            builder.append(getHelpdeskInfo(context, "sk"));
            // For language sk, the local block is skipped only when the device country is also sk.
            if (!countryCode.toLowerCase(DateUtils.sLocale).equals("sk")) {
                // If in other country than SK, show local too
                builder.append("\n\n");
                builder.append(getHelpdeskInfo(context, countryCode));
            }
        } else if (langCode.toLowerCase(DateUtils.sLocale).equals("pl")) {
            // PL + LOCAL
            builder.append(getHelpdeskInfo(context, "pl"));
            // For language pl, the local block is skipped only when the device country is also pl.
            if (!countryCode.toLowerCase(DateUtils.sLocale).equals("pl")) {
                // If in other country than PL, show local too
                builder.append("\n\n");
                builder.append(getHelpdeskInfo(context, countryCode));
            }
        } else if (langCode.toLowerCase(DateUtils.sLocale).equals("en")) {
            // BEL + LOCAL
            builder.append(getHelpdeskInfo(context, "be"));
            // For language en, the check is against "be", the same as for nl and fr.
            if (!countryCode.toLowerCase(DateUtils.sLocale).equals("be")) {
                // If in other country than BE, show local too
                builder.append("\n\n");
                builder.append(getHelpdeskInfo(context, countryCode));
            }
        } else {
            // BEL only
            builder.append(getHelpdeskInfo(context, "be"));
        }

        return builder.toString();
    }
}
