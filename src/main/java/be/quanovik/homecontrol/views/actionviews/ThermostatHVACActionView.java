/*
 * HVAC thermostat row that names a control layout and a secondary layout and finds three views by
 * id: the ClimateView, the icon for a blocked unit and the mode icon. It keeps both the climate
 * view and the blocked icon but changes the visibility of neither, so whoever binds the row
 * chooses which one shows.
 */
package be.quanovik.homecontrol.views.actionviews;

import android.content.Context;
import android.widget.ImageView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.views.actioncontrols.ClimateView;

/**
 * Row of an HVAC thermostat: target temperature in a ClimateView, or in its place an icon when the
 * unit is in standby, eco or protect; and the program icon. Both icons open the HVAC screen.
 */
public class ThermostatHVACActionView extends AbstractActionView {

    private ClimateView climateView;
    private ImageView climateViewBlocked;
    private ImageView modeImageView;

    public ThermostatHVACActionView(Context context) {
        super(context);

        climateView = (ClimateView) findViewById(R.id.climateview_hvac);
        climateViewBlocked = (ImageView) findViewById(R.id.imageview_hvac_blocked);
        modeImageView = (ImageView) findViewById(R.id.imageview_hvac_mode);
    }

    @Override
    protected int getActionControlViewResourceId(Context context) {
        return R.layout.view_actionitem_actioncontrol_hvac;
    }

    @Override
    public ClimateView getActionControl() {
        return climateView;
    }

    /**
     * The blocked icon is not part of the action control pair, so callers can reach it only
     * through this getter.
     */
    public ImageView getActionControlBlocked() {
        return climateViewBlocked;
    }

    @Override
    protected int getSecondaryActionControlViewResourceId(Context context) {
        return R.layout.view_actionitem_secondaryactioncontrol_hvacmode;
    }

    @Override
    public ImageView getSecondaryActionControl() {
        return modeImageView;
    }

}
