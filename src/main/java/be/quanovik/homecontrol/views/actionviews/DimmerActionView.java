/*
 * Row view for a dimmer: it finds its DimmerView by id after the superclass constructor and offers
 * it as the action control, with no secondary control.
 */
package be.quanovik.homecontrol.views.actionviews;

import android.content.Context;
import android.view.View;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.views.actioncontrols.DimmerView;

public class DimmerActionView extends AbstractActionView {

    private DimmerView dimmerView;

    public DimmerActionView(Context context) {
        super(context);

        // The cast throws ClassCastException when the view under this id is not a DimmerView.
        dimmerView = (DimmerView) findViewById(R.id.dimmerview);
    }

    @Override
    protected int getActionControlViewResourceId(Context context) {
        return R.layout.view_actionitem_actioncontrol_dimmer;
    }

    @Override
    public DimmerView getActionControl() {
        return dimmerView;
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
