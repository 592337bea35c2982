/*
 * ToggleButton that, by default, does not change its checked state when clicked.
 */
package be.quanovik.homecontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class NikoToggleButton extends ToggleButton {
    /**
     * Stays false unless setCheckableOnClick(true) is called. While false, clicks run their
     * listeners but the state stays the same.
     */
    private boolean mCheckableOnClick = false;

    private boolean mBlockToggle = false;

    public NikoToggleButton(Context context) {
        this(context, null, 0);
    }

    public NikoToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NikoToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCheckableOnClick(boolean checkable) {
        mCheckableOnClick = checkable;
    }

    @Override
    public boolean performClick() {
        // The flag is set only for the length of the base click, which calls toggle. Calling
        // toggle or setChecked directly still changes the state.
        mBlockToggle = !mCheckableOnClick;
        final boolean result = super.performClick();
        mBlockToggle = false;
        return result;
    }

    @Override
    public void toggle() {
        if (!mBlockToggle) {
            super.toggle();
        }
    }
}
