/*
 * Adds nothing to ToggleActionView; only its class tells a push row apart from a toggle row.
 */
package be.quanovik.homecontrol.views.actionviews;

import android.content.Context;

/**
 * Row of a push button: the same on/off button as a toggle row; the adapter binds it as a push.
 */
public class PushActionView extends ToggleActionView {

    public PushActionView(Context context) {
        super(context);
    }

}
