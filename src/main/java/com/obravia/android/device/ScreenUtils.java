/*
 * Static helpers that read screen size, density, orientation and rotation from the context's
 * resources and the window manager, and convert between dp and pixels; they keep no state.
 */
package com.obravia.android.device;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtils {
    public static int smallestScreenWidthDp(Context context) {
        // From API 13 on, the sizes come straight from the resource configuration, which already
        // gives dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            return context.getResources()
                    .getConfiguration()
                    .smallestScreenWidthDp;
        }
        DisplayMetrics displayMetrics =
                context.getResources()
                        .getDisplayMetrics();
        return (int) Math.min(displayMetrics.widthPixels / displayMetrics.xdpi,
                              displayMetrics.heightPixels / displayMetrics.ydpi);
    }

    public static int getWidthDp(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            return context.getResources()
                    .getConfiguration().screenWidthDp;
        }
        DisplayMetrics displayMetrics = context
                .getResources()
                .getDisplayMetrics();
        return (int) (displayMetrics.widthPixels / displayMetrics.xdpi);
    }

    public static int getWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeightDp(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            return context.getResources()
                    .getConfiguration().screenHeightDp;
        }
        DisplayMetrics displayMetrics = context
                .getResources()
                .getDisplayMetrics();
        return (int) (displayMetrics.heightPixels / displayMetrics.ydpi);
    }

    public static int getHeightPx(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getDensityMultiplier(Context context) {
        return context.getResources()
                .getDisplayMetrics().density;
    }

    public static float getScaledDensityMultiplier(Context context) {
        return context.getResources()
                .getDisplayMetrics().scaledDensity;
    }

    public static float dp2px(Context context, float dp) {
        // The added 0.5 makes a later int cast round to the nearest value: at density 1.5, 5 dp
        // gives 8.0, which casts to 8, where plain 7.5 would cast to 7.
        return (getDensityMultiplier(context) * dp) + 0.5f;
    }

    public static float px2dp(Context context, float px) {
        // The same rounding offset applies here: 10 px at density 1.5 gives 6.67 + 0.5 = 7.17,
        // which casts to 7.
        return (px / getDensityMultiplier(context)) + 0.5f;
    }

    public static int getOrientation(Context context) {
        // Returns a Configuration orientation constant, such as portrait or landscape.
        return context.getResources().getConfiguration().orientation;
    }

    public static int getRotation(Context context) {
        // Returns a Surface rotation constant for the default display, measured from the device's
        // natural orientation.
        return ((WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getRotation();
    }

}
