/*
 * Row view that names no control layout of its own and uses the control frame, found by id, as its
 * action control. Both of its layout ids are therefore 0.
 */
package be.quanovik.homecontrol.views.actionviews;

import android.content.Context;
import android.view.View;

import be.quanovik.homecontrol.R;

/**
 * Row for an item of a kind without a control: it shows the name only. Its action control is the
 * empty control frame, so the adapter can still tag it.
 */
public class DefaultActionView extends AbstractActionView {

    private View actionControl;

    public DefaultActionView(Context context) {
        super(context);

        actionControl = findViewById(R.id.framelayout_actionitem_control);
    }

    @Override
    protected int getActionControlViewResourceId(Context context) {
        // 0 is never a valid Android resource id, so no control layout is named here.
        return 0;
    }

    @Override
    public View getActionControl() {
        return actionControl;
    }

    @Override
    protected int getSecondaryActionControlViewResourceId(Context context) {
        return 0;
    }

    @Override
    public View getSecondaryActionControl() {
        return null;
    }

}
