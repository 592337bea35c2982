/*
 * Fills itself from the mode enum in its constructor and shows each mode only as an icon, both in
 * the closed spinner and in its dropdown.
 */
package be.quanovik.homecontrol.adapters.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.models.ThermostatHVAC;
import be.quanovik.homecontrol.utils.ResourceUtils;

/**
 * The HVAC programs (all modes but UNKNOWN) as icons, for a mode spinner.
 */
public class ThermostatHVACModeAdapter extends ArrayAdapter<ThermostatHVACModeAdapter.ThermostatHVACModeItem> {

    private final LayoutInflater layoutInflater;

    public ThermostatHVACModeAdapter(Context context) {
        super(context, 0);
        layoutInflater = LayoutInflater.from(context);
        // Items follow the enum's declaration order; UNKNOWN is left out so it can't be chosen.
        for (ThermostatHVAC.ThermostatHVACMode mode : ThermostatHVAC.ThermostatHVACMode.values()) {
            if (mode != ThermostatHVAC.ThermostatHVACMode.UNKNOWN) {
                add(new ThermostatHVACModeItem(mode));
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; a fresh ImageView is inflated on every call.
        ImageView image = (ImageView) layoutInflater.inflate(R.layout.imageview_spinnerview, parent, false);
        image.setImageResource(ResourceUtils.thermostatHVACModeIcon(getItem(position).getMode(), false));
        return image;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The dropdown shows the same icon view as the closed spinner.
        return getView(position, convertView, parent);
    }

    /**
     * Wraps one mode as an immutable list item.
     */
    public static class ThermostatHVACModeItem {
        private final ThermostatHVAC.ThermostatHVACMode mode;

        public ThermostatHVACModeItem(ThermostatHVAC.ThermostatHVACMode mode) {
            this.mode = mode;
        }

        public ThermostatHVAC.ThermostatHVACMode getMode() {
            return mode;
        }
    }
}
