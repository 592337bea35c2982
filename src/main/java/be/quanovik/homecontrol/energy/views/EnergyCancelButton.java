/*
 * A cancel button that keeps its superclass's behaviour but fixes its size at 36 by 81 dp.
 */
package be.quanovik.homecontrol.energy.views;

import android.content.Context;
import android.util.AttributeSet;

public class EnergyCancelButton extends AutoResizingButton {

    public EnergyCancelButton(Context context) {
        this(context, null, 0);
    }

    public EnergyCancelButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EnergyCancelButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Override height/width
        float density = getResources().getDisplayMetrics().density;
        // These are set after super, so they come after anything the superclass applied. At
        // density 1.5 they give 54 by 121 px, since 121.5 is truncated.
        setHeight((int) (36 * density));
        setWidth((int) (81 * density));
    }
}
