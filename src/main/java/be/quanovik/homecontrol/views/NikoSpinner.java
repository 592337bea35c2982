/*
 * Spinner whose selection listener is kept in its own field and is called directly by every
 * setSelection override, even when the position does not change. initializeSelection sets a
 * position without notifying the listener.
 */
package be.quanovik.homecontrol.views;

import android.content.Context;
import android.util.AttributeSet;

public class NikoSpinner extends NikoBasicSpinner {
    /**
     * Never handed to the base class, so the only callbacks are the ones fired by the setSelection
     * overrides here.
     */
    private OnItemSelectedListener listener;

    public NikoSpinner(Context context) {
        super(context);
    }

    public NikoSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NikoSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        super.setSelection(position, animate);
        if(listener != null) {
            // Fires synchronously with the requested position, including a repeat of the current
            // one.
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if(listener != null) {
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    public void initializeSelection(int position) {
        // Clearing the stored listener around the base call lets setting the initial position
        // report nothing; the old listener is then restored.
        OnItemSelectedListener oldListener = listener;
        setOnItemSelectedListener(null);
        super.setSelection(position);
        setOnItemSelectedListener(oldListener);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
