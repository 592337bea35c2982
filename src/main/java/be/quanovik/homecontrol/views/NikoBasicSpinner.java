/*
 * Spinner that exposes closeSpinner() so callers can close it on demand.
 */
package be.quanovik.homecontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class NikoBasicSpinner extends Spinner {
    public NikoBasicSpinner(Context context) {
        super(context);
    }

    public NikoBasicSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NikoBasicSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void closeSpinner() {
        // Runs the base class's detach handling while the view is still attached; Spinner's
        // version dismisses a showing dropdown popup.
        super.onDetachedFromWindow();
    }
}
