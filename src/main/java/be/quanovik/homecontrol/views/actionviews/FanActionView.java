/*
 * Row view for a fan: it looks up its FanView by id after the superclass constructor and returns
 * it as the action control, with no secondary control.
 */
package be.quanovik.homecontrol.views.actionviews;

import android.content.Context;
import android.view.View;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.views.actioncontrols.FanView;

public class FanActionView extends AbstractActionView {

    private FanView fanView;

    public FanActionView(Context context) {
        super(context);

        fanView = (FanView) findViewById(R.id.fanview);
    }

    @Override
    protected int getActionControlViewResourceId(Context context) {
        return R.layout.view_actionitem_actioncontrol_fan;
    }

    @Override
    public FanView getActionControl() {
        return fanView;
    }

    @Override
    protected int getSecondaryActionControlViewResourceId(Context context) {
        // 0 is never a valid Android resource id; it goes with the null secondary control.
        return 0;
    }

    @Override
    public View getSecondaryActionControl() {
        return null;
    }

}
