/*
 * Decides whether remote commands may be sent over the current network, and keeps the credentials
 * they use. Each transport check pairs a live connection with a user preference that defaults to
 * allowed, and canConnectRemotely accepts a pass from any one of mobile, Wi-Fi or Ethernet. The
 * username and password live in the default shared preferences under keys taken from string
 * resources. getBase64Cred reads both and returns the Base64 text of a "user:password" pair.
 */
package be.quanovik.homecontrol.commandservice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Base64;

import be.quanovik.homecontrol.R;

import java.io.UnsupportedEncodingException;

import mobi.zennotix.utils.Connectivity;

/**
 * Utility class for RemoteCommands
 *
 */
public class RemoteCommandUtils {

    /**
     * Checks mobile first, then Wi-Fi, then Ethernet, and stops at the first that passes, so later
     * connection checks and preference reads are skipped.
     */
    public static boolean canConnectRemotely(Context context) {
        return canConnectRemotelyWithMobile(context) || canConnectRemotelyWithWifi(context) || canConnectRemotelyWithEthernet(context);
    }

    public static boolean canConnectRemotelyWithWifi(Context context) {
        // A preference that was never written reads as true, so remote access over Wi-Fi counts as
        // enabled until the user turns it off.
        final boolean remoteWifiEnabled = PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(context.getString(R.string.pref_remoteaccess_wifi), true);
        return (Connectivity.hasWIFIConnection(context) && remoteWifiEnabled);
    }

    public static boolean canConnectRemotelyWithMobile(Context context) {
        // Same default-true rule as Wi-Fi: mobile stays allowed until the preference is switched
        // off.
        final boolean remoteMobileEnabled = PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(context.getString(R.string.pref_remoteaccess_mobile), true);
        return (Connectivity.hasMobileConnection(context) && remoteMobileEnabled);
    }

    public static boolean canConnectRemotelyWithEthernet(Context context) {
        final boolean remoteEthernetEnabled = PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(context.getString(R.string.pref_remoteaccess_ethernet), true);
        return (hasEthernetConnection(context) && remoteEthernetEnabled);
    }

    public static final boolean hasEthernetConnection(final Context context) {
        // Returns false when the connectivity service is unavailable or the device reports no
        // Ethernet network, since getNetworkInfo gives null for a type the device lacks. A link
        // still being set up already counts as connected.
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            return (networkInfo != null && networkInfo.isConnectedOrConnecting());
        }
        return false;
    }

    public static final boolean hasWifiConnection(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return (networkInfo != null && networkInfo.isConnectedOrConnecting());
        }
        return false;
    }

    public static final String getFifthplayUsername(Context context) {
        // A null context yields an empty string instead of a failure, and so does a username that
        // was never saved.
        if (context == null) return "";

        return PreferenceManager.getDefaultSharedPreferences(context).
                getString(context.getString(R.string.pref_credentials_username), "");
    }

    public static final String getFifthplayPassword(Context context) {
        if (context == null) return "";

        return PreferenceManager.getDefaultSharedPreferences(context).
                getString(context.getString(R.string.pref_credentials_password), "");
    }

    public static void saveFifthplayPassword(Context context, String password) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // commit writes the preference to disk before returning; its success flag is not used
        // here.
        editor.putString(context.getString(R.string.pref_credentials_password), password);
        editor.commit();
    }

    public static void saveFifthplayUsername(Context context, String username) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.pref_credentials_username), username);
        editor.commit();
    }

    public static String getBase64Cred(Context context) {
        // Example: username "a" and password "b" give "a:b", whose UTF-8 bytes encode to "YTpi".
        final String cred = getFifthplayUsername(context) + ":" + getFifthplayPassword(context);
        // Starts as an empty array so the method still returns a value if the encoding step
        // throws.
        byte[] byteData = new byte[0];

        try {
            byteData = cred.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // NO_WRAP keeps the output on one line with no trailing newline.
        return Base64.encodeToString(byteData, Base64.NO_WRAP);
    }
}
