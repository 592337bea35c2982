/*
 * Gives the period spinner its rows: each row is a spinner item view that shows the period's label
 * text.
 */
package be.quanovik.homecontrol.energy;

import android.content.Context;

/**
 * Row of the period spinner.
 */
public class EnergyPeriodListItem extends EnergySpinnerItemView {

    public EnergyPeriodListItem(Context context) {
        // Null attributes and a zero default style, so the row's look comes only from the setup in
        // the EnergySpinnerItemView constructor.
        super(context, null, 0);
    }

    /**
     * @param position the adapter position. It is one lower than the GraphPeriod ordinal when the
     *                 list has no LIVE entry, so only the label tells the period.
     * @param label    the period's name.
     */
    public void setPeriod(int position, String label) {
        setText(label);
    }
}
