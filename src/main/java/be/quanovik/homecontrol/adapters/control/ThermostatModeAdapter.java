/*
 * Supplies thermostat modes to a spinner-style widget, one entry per mode except UNKNOWN. The
 * entries are built once in a static block and shared by every instance. The collapsed view shows
 * only a mode icon, which depends on the overruled flag, while each drop-down row shows the icon
 * beside the mode's name; getItemPosition turns a mode back into a row index.
 */
package be.quanovik.homecontrol.adapters.control;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.models.Thermostat;
import be.quanovik.homecontrol.utils.ResourceUtils;

public class ThermostatModeAdapter extends ArrayAdapter<ThermostatModeAdapter.ThermostatModeItem> {
    private final LayoutInflater layoutInflater;
	/**
	 * Built at class load with one slot fewer than there are modes, which fits only while UNKNOWN
	 * appears exactly once among the values.
	 */
	private final static ThermostatModeItem[] thermostatModeItems;
    private boolean overruled;

	static {
		Thermostat.ThermostatMode[] modes = Thermostat.ThermostatMode.values();
		thermostatModeItems = new ThermostatModeItem[modes.length - 1];
		// j advances only for kept modes, so the array fills without gaps: for modes A, UNKNOWN, B
		// the items land at indexes 0 and 1.
		for(int i=0, j=0; i<modes.length; i++) {
			if(modes[i] != Thermostat.ThermostatMode.UNKNOWN) {
				thermostatModeItems[j++] = new ThermostatModeItem(ResourceUtils.thermostatModeString(modes[i]), modes[i]);
			}
		}
	}

    public boolean isOverruled() {
        return overruled;
    }

    public void setOverruled(boolean overruled) {
        this.overruled = overruled;
    }

    public ThermostatModeAdapter(Context context) {
		super(context, 0, thermostatModeItems);
        layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Linear scan that returns -1 when no item has the mode, which is always so for UNKNOWN.
	 */
	public int getItemPosition(Thermostat.ThermostatMode mode) {
		for(int i=0; i<getCount(); i++)
			if(getItem(i).getMode().equals(mode))
				return i;
		return -1;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ThermostatModeItem item = getItem(position);

        ImageView image = (ImageView) layoutInflater.inflate(R.layout.imageview_spinnerview, parent, false);
        // Only this view passes overruled, so the flag changes the collapsed icon but not the
        // drop-down icons; an icon of 0 leaves the image empty.
        int icon = ResourceUtils.thermostatModeIcon(item.getMode(), overruled);
        if(icon != 0)
            image.setImageResource(icon);

        return image;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ThermostatModeItem item = getItem(position);

        TextView text = new TextView(parent.getContext());
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.thermostatModeIcon(item.getMode()), 0, 0, 0);

        int nameResId = item.getName();
        if(nameResId != 0)
            text.setText(nameResId);
        else
            text.setText("");

        return text;
    }

	public static class ThermostatModeItem {
		private final int name;
		private final Thermostat.ThermostatMode mode;

		public ThermostatModeItem(int name, Thermostat.ThermostatMode mode)
		{
			this.name = name;
			this.mode = mode;
		}
		public Thermostat.ThermostatMode getMode()
		{
			return this.mode;
		}

        public int getName() {
            return name;
        }
    }
}
