/*
 * Thermostat row that names a control layout and a secondary layout, finds the ClimateView and the
 * mode spinner by id, and gives the spinner a ThermostatModeAdapter of its own. The adapter is
 * made once per row and handed out by getModeAdapter, so whoever binds the row fills or reads the
 * same instance the spinner shows.
 */
package be.quanovik.homecontrol.views.actionviews;

import android.content.Context;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.control.ThermostatModeAdapter;
import be.quanovik.homecontrol.views.NikoSpinner;
import be.quanovik.homecontrol.views.actioncontrols.ClimateView;

/**
 * Row of a thermostat: target temperature in a ClimateView and the program in a mode spinner.
 */
public class ThermostatActionView extends AbstractActionView {

    private ClimateView climateView;
    private NikoSpinner modeSpinner;
    private ThermostatModeAdapter modeAdapter;

    public ThermostatActionView(Context context) {
        super(context);

        climateView = (ClimateView) findViewById(R.id.climateview);
        modeSpinner = (NikoSpinner) findViewById(R.id.spinner_thermostatmode);
        modeAdapter = new ThermostatModeAdapter(context);
        // If R.id.spinner_thermostatmode is not found, findViewById gives null and this call
        // throws.
        modeSpinner.setAdapter(modeAdapter);
    }

    @Override
    protected int getActionControlViewResourceId(Context context) {
        return R.layout.view_actionitem_actioncontrol_climate;
    }

    @Override
    public ClimateView getActionControl() {
        return climateView;
    }

    @Override
    protected int getSecondaryActionControlViewResourceId(Context context) {
        return R.layout.view_actionitem_secondaryactioncontrol_thermostatmode;
    }

    @Override
    public NikoSpinner getSecondaryActionControl() {
        return modeSpinner;
    }

    public ThermostatModeAdapter getModeAdapter() {
        return modeAdapter;
    }

}
