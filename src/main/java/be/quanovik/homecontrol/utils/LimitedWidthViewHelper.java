/*
 * Caps a view's measured width at the display's shorter side, worked out once and cached in a
 * static field until reset.
 */
package be.quanovik.homecontrol.utils;

import android.content.Context;
import android.view.View.MeasureSpec;

/**
 * Keeps the Niko list, grid, linear and scroll views from growing wider than the content width
 * of a phone screen in portrait (its shortest side), so they don't stretch on wide screens.
 */
public class LimitedWidthViewHelper {

    private static int sMaximumWidth = -1;

    public static int updateMeasureSpec(Context context, int widthMeasureSpec) {
        if (sMaximumWidth < 0) {
            android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // For example, a 1920 by 1080 pixel display gives 1080 in either orientation.
            sMaximumWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        }
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // An UNSPECIFIED spec carries no limit, so it is left alone. Otherwise a larger size is
        // cut down and the mode kept: EXACTLY 1600 becomes EXACTLY 1080.
        if (mode != MeasureSpec.UNSPECIFIED && sMaximumWidth > 0 && size > sMaximumWidth) {
            return MeasureSpec.makeMeasureSpec(sMaximumWidth, mode);
        }
        return widthMeasureSpec;
    }

    /**
     * Called on a configuration change: the maximum is worked out again on the next measure.
     */
    public static void resetMaximumWidth() {
        sMaximumWidth = -1;
    }
}
