/*
 * Reads device facts: the default display's size in pixels, the Android ID, a random per-install
 * identifier kept in shared preferences, and coarse screen-size and density buckets mapped onto
 * the two enums at the end.
 */
package mobi.zennotix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.UUID;

/**
 * Utils class to get info about the display.
 */
public class DeviceUtils {

    /**
     * Returns a new Point on every call, so callers may modify it.
     */
    public static final Point getScreenSize(Context context) {

        Point point = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Display.getSize exists only from API 13 (HONEYCOMB_MR2); older releases fall back to the
        // separate width and height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            display.getSize(point);
        } else {

            point.x = display.getWidth();
            point.y = display.getHeight();
        }

        return point;
    }

    /**
     * Returns a unique identifier for this specific device.
     *
     * @param context the context to use.
     *
     * @return a unique identifier for this specific device.
     */
    public static final String getUniqueDeviceId(Context context) {

        // Read from the system settings on every call; nothing is cached here.
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns a unique identifier for this specific installation of your application
     * across all devices.
     *
     * @param context the context to use.
     *
     * @return a unique identifier for this specific installation of your application
     * across all devices.
     */
    public static final String getUniqueInstallId(Context context) {

        // The id lives in its own preferences file under the key "install_id", so it survives
        // restarts but not the clearing of app data.
        SharedPreferences prefs = context.getSharedPreferences("unique_install_id", Context.MODE_MULTI_PROCESS);
        String uniqueInstallId = prefs.getString("install_id", null);

        // A stored value returns at once. Otherwise a new random UUID is generated and stored.
        if (!StringUtils.isEmpty(uniqueInstallId)) {
            return uniqueInstallId;
        }

        uniqueInstallId = UUID.randomUUID().toString();
        // commit writes synchronously before returning, so the id is saved before the caller sees
        // it.
        prefs.edit().putString("install_id", uniqueInstallId).commit();
        return uniqueInstallId;
    }

    /**
     * Returns the screen layout type of the device.
     *
     * @param context the context to use.
     *
     * @return the screen layout type of the device.
     */
    public static ScreenLayoutType getScreenLayoutType(Context context) {
        // The mask keeps only the size bits of screenLayout, dropping the other flags packed into
        // the same int.
        int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration
                .SCREENLAYOUT_SIZE_MASK;

        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            return ScreenLayoutType.SMALL;
        } else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            return ScreenLayoutType.NORMAL;
        } else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return ScreenLayoutType.LARGE;
        } else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return ScreenLayoutType.XLARGE;
        }

        // Any other size value, such as the undefined one, maps to UNKNOWN.
        return ScreenLayoutType.UNKNOWN;
    }

    /**
     * Returns the DPI type of the device.
     *
     * @param context the context to use.
     *
     * @return the DPI type of the device.
     */
    public static DPIType getDPIType(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Only these four exact densities match. Any other value, such as XXHIGH or the TV
        // density, gives UNKNOWN.
        if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {

            return DPIType.XHDPI;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {

            return DPIType.HDPI;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {

            return DPIType.MDPI;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {

            return DPIType.LDPI;
        }

        return DPIType.UNKNOWN;
    }

    // --- ENUMERATIONS ---

    /**
     * Different screen layout types.
     */
    public enum ScreenLayoutType {

        /**
         * UNKNOWN covers every screen size the mapping above does not name.
         */
        SMALL, NORMAL, LARGE, XLARGE, UNKNOWN
    }

    /**
     * Different DPI types.
     */
    public enum DPIType {

        /**
         * UNKNOWN covers every density other than the four exact matches.
         */
        LDPI, MDPI, HDPI, XHDPI, UNKNOWN
    }
}
