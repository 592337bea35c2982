/*
 * Shows an energy channel as a list item. setChannel builds the label and picks a left icon from
 * the channel's energy and meter type, then applies both to the view.
 */
package be.quanovik.homecontrol.energy.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.energy.EnergySpinnerItemView;
import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.models.EnergyChannel;

public class EnergyChannelListItem extends EnergySpinnerItemView {
    public EnergyChannelListItem(Context context) {
        this(context, null);
    }

    public EnergyChannelListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EnergyChannelListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Energy and type are compared with enum ordinals, so the channel's stored values depend on
     * the order in which the constants are declared. Electricity sub-meters get a middle-dot
     * prefix, e.g. "· Kitchen".
     */
    public void setChannel(EnergyChannel channel) {
        String text = channel.getName();
        if (channel.getEnergy() == Constants.EnergyType.ELECTRICITY.ordinal() && channel.getType() == Constants.EnergyMeterType.SUB_METER.ordinal()) {
            text = '\u00b7' + " " + text;
        }

        // The electricity icon is the default: any energy other than gas or water, and any
        // electricity meter other than solar, keeps it.
        int resId = R.drawable.energie_panel_icon_elektriciteit;
        if (channel.getEnergy() == Constants.EnergyType.ELECTRICITY.ordinal() && channel.getType() == Constants.EnergyMeterType.SOLAR_METER.ordinal()) {
            resId = R.drawable.energie_panel_icon_solar;
        } else if (channel.getEnergy() == Constants.EnergyType.GAS.ordinal()) {
            resId = R.drawable.energie_panel_icon_gas;
        } else if (channel.getEnergy() == Constants.EnergyType.WATER.ordinal()) {
            resId = R.drawable.energie_panel_icon_water;
        }

        Drawable icon = getResources().getDrawable(resId);
        // Keeps the existing right drawable (index 2 in left, top, right, bottom order) and clears
        // the top and bottom ones.
        setCompoundDrawablesWithIntrinsicBounds(icon, null, getCompoundDrawables()[2], null);
        setText(text);
    }

}
