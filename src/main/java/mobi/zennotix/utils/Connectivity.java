/*
 * Checks whether the mobile or the Wi-Fi network is connected or connecting, using
 * ConnectivityManager's lookup by network type. Each method fetches the system service itself and
 * returns false when the service or the entry for that network type is missing.
 */
package mobi.zennotix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Utility class to test the connectivity.
 */
public class Connectivity {

    /**
     * Returns true if the device has a mobile connection at that given time.
     *
     * @param context the context
     * @return true if the device has a mobile connection at that given time
     */
    public static final boolean hasMobileConnection(Context context) {

        ConnectivityManager networkInfo = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (networkInfo != null) {
            // getNetworkInfo returns null when the device lacks this network type, for example a
            // tablet without a mobile radio.
            NetworkInfo mobileNetwork = networkInfo.getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE);

            // isConnectedOrConnecting also counts a link that is still being set up, so true does
            // not mean data can flow yet.
            if (mobileNetwork != null && mobileNetwork.isConnectedOrConnecting()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the device has a wifi connection at that given time.
     *
     * @param context the context
     * @return true if the device has a wifi connection at that given time
     */
    public static final boolean hasWIFIConnection(Context context) {

        ConnectivityManager networkInfo = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (networkInfo != null) {
            NetworkInfo wifiNetwork = networkInfo.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI);

            // Same test as the mobile check, applied to the Wi-Fi entry.
            if (wifiNetwork != null && wifiNetwork.isConnectedOrConnecting()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the devices has either a mobile or wifi connection at that given time.
     *
     * @param context the context
     * @return true if the devices has either a mobile or wifi connection at that given time.
     */
    public static final boolean hasConnection(Context context) {

        ConnectivityManager networkInfo = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Both entries are fetched before the test, and either one is enough. Other network types,
        // such as Ethernet, are never looked at, so a device that is online only through them
        // reports false.
        if (networkInfo != null) {
            NetworkInfo mobileNetwork = networkInfo.getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetwork = networkInfo.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI);

            if ((mobileNetwork != null && mobileNetwork.isConnectedOrConnecting()) || (wifiNetwork != null && wifiNetwork.isConnectedOrConnecting())) {
                return true;
            }
        }

        return false;
    }

}
