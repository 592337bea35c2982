/*
 * Row view for blinds: it finds its BlindsView by id once the superclass constructor has returned
 * and offers it as the action control, with no secondary control.
 */
package be.quanovik.homecontrol.views.actionviews;

import android.content.Context;
import android.view.View;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.views.actioncontrols.BlindsView;

public class BlindsActionView extends AbstractActionView {

    private BlindsView blindsView;

    public BlindsActionView(Context context) {
        super(context);

        blindsView = (BlindsView) findViewById(R.id.blindsview);
    }

    @Override
    protected int getActionControlViewResourceId(Context context) {
        return R.layout.view_actionitem_actioncontrol_blinds;
    }

    @Override
    public BlindsView getActionControl() {
        return blindsView;
    }

    @Override
    protected int getSecondaryActionControlViewResourceId(Context context) {
        // 0 is never a valid Android resource id; it goes with the null that
        // getSecondaryActionControl returns.
        return 0;
    }

    @Override
    public View getSecondaryActionControl() {
        return null;
    }

}
