/*
 * One spinner row: setGraphType picks the icon for the type, sizes it to 24 dp and sets the label
 * beside it.
 */
package be.quanovik.homecontrol.energy;

import android.content.Context;
import android.graphics.drawable.Drawable;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.energy.utils.Constants;

/**
 * Row of the graph type spinner: consumption or cost, each with the icon that the history graph
 * shows beside its total.
 */
public class EnergyGraphTypeListItem extends EnergySpinnerItemView {

    private static final int ICON_SIZE_DP = 24;

    public EnergyGraphTypeListItem(Context context) {
        super(context, null, 0);
    }

    public void setGraphType(Constants.GraphType graphType, String label) {
        // Any other graph type leaves the row without an icon.
        Drawable icon = null;
        if (graphType == Constants.GraphType.CONSUMPTION) {
            icon = getResources().getDrawable(R.drawable.energie_icon_stekker);
        } else if (graphType == Constants.GraphType.COST) {
            icon = getResources().getDrawable(R.drawable.energie_icon_kost);
        }
        if (icon != null) {
            // 24 dp in pixels, e.g. 72 px at density 3.0; setCompoundDrawables draws a drawable at
            // its bounds, so they are set first.
            int size = (int) (ICON_SIZE_DP * getResources().getDisplayMetrics().density);
            icon.setBounds(0, 0, size, size);
        }
        setCompoundDrawables(icon, null, null, null);
        setText(label);
    }
}
