package mobi.zennotix.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts dip to pixels by the display density of the context's resources: 16 dip at density 2.0
 * gives 32.0. Any rounding is left to the caller.
 */
public class LayoutUtils {

    /**
     * Converts density independent pixels to pixels for the screen of the context.
     *
     * @param context the context to use.
     * @param dip     the size in dip.
     * @return the size in pixels, not rounded.
     */
    public static float dipToPixels(Context context, float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }
}
