/*
 * Gives every energy spinner row the same look, set once in the constructor, so the adapters only
 * need to set the text, an icon and the padding.
 */
package be.quanovik.homecontrol.energy;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One row of the energy spinners (channel, period and graph type): a single line of dark text,
 * optionally with an icon on the left. The adapters set the padding.
 */
public class EnergySpinnerItemView extends TextView {

    public EnergySpinnerItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Opaque dark grey as ARGB: the alpha byte is ff, so rows never let the background show
        // through the text.
        setTextColor(0xff333333);
        // The size is in scaled pixels, so it follows the user's font size setting.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setSingleLine(true);
        // With a single line, a label that is too long ends in an ellipsis and does not wrap, so
        // every row keeps the same height.
        setEllipsize(TextUtils.TruncateAt.END);
        setGravity(Gravity.CENTER_VERTICAL);
        // Converts 8 dp to pixels: density 2.0 gives 16 px, and density 1.5 gives 12 px because
        // the cast drops the fraction.
        setCompoundDrawablePadding((int) (8 * getResources().getDisplayMetrics().density));
    }
}
