/*
 * Lists the energy periods from a string-array resource as spinner entries, optionally without the
 * array's first entry. getView and getDropDownView both reuse or create an EnergyPeriodListItem,
 * pass it the row position and label, and differ only in padding.
 */
package be.quanovik.homecontrol.adapters.energy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.energy.EnergyPeriodListItem;
import be.quanovik.homecontrol.utils.ArrayWrapper;

import mobi.zennotix.utils.LayoutUtils;

public class EnergyPeriodListAdapter extends ArrayAdapter<String> {
    public EnergyPeriodListAdapter(Context context, boolean includeTicks) {
        // remove is called below, so the list built from the resource array has to support
        // removal.
        super(context, 0, ArrayWrapper.wrap(context.getResources().getStringArray(R.array.energyperiods)));

        if (!includeTicks) {
            // Drops the resource's first entry; every later entry moves up one position.
            remove(getItem(0));
        }
    }

    private EnergyPeriodListItem getPeriodView(int position, View convertView, ViewGroup parent)
    {
        EnergyPeriodListItem view;

        if (convertView instanceof EnergyPeriodListItem) {
            view = (EnergyPeriodListItem) convertView;
        }
        else {
            view = new EnergyPeriodListItem(parent.getContext());
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        EnergyPeriodListItem view = getPeriodView(position, convertView, parent);

        // The adapter position is passed, not the resource index: without the first entry,
        // position 0 holds the resource's second string.
        view.setPeriod(position, getItem(position));

        int px = (int) LayoutUtils.dipToPixels(parent.getContext(), 15);
        int py = (int) LayoutUtils.dipToPixels(parent.getContext(), 10);
        view.setPadding(px, py, px, py);

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EnergyPeriodListItem view = getPeriodView(position, convertView, parent);

        view.setPeriod(position, getItem(position));

        int px = (int) LayoutUtils.dipToPixels(parent.getContext(), 5);
        int py = (int) LayoutUtils.dipToPixels(parent.getContext(), 0);
        view.setPadding(px, py, px, py);

        return view;
    }
}
