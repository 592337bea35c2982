/*
 * Offers two energy graph types, consumption and cost, as spinner entries with localized labels.
 * The constructor adds the labels in a fixed order and getGraphType maps each position back to a
 * GraphType by that same order, so the two must change together. getView and getDropDownView both
 * reuse or create an EnergyGraphTypeListItem, pass it the type and label, and differ only in
 * padding.
 */
package be.quanovik.homecontrol.adapters.energy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.energy.EnergyGraphTypeListItem;
import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.energy.utils.CurrencyUtils;

import mobi.zennotix.utils.LayoutUtils;

public class EnergyGraphTypeListAdapter extends ArrayAdapter<String> {
    public EnergyGraphTypeListAdapter(Context context) {
        super(context, 0);

        add(context.getResources().getString(R.string.consumption));
        // The cost entry is labelled with the currency's readable name rather than a fixed string.
        add(CurrencyUtils.getReadableCurrencyName(context));
    }

    private EnergyGraphTypeListItem getGraphTypeView(int position, View convertView, ViewGroup parent)
    {
        EnergyGraphTypeListItem view;

        // A null convertView or one of another class fails instanceof, so a new view is created.
        if (convertView instanceof EnergyGraphTypeListItem) {
            view = (EnergyGraphTypeListItem) convertView;
        }
        else {
            view = new EnergyGraphTypeListItem(parent.getContext());
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        EnergyGraphTypeListItem view = getGraphTypeView(position, convertView, parent);

        view.setGraphType(getGraphType(position), getItem(position));

        // Drop-down rows get 15dp horizontal and 10dp vertical padding; the collapsed view below
        // uses 5dp and 0.
        int px = (int) LayoutUtils.dipToPixels(parent.getContext(), 15);
        int py = (int) LayoutUtils.dipToPixels(parent.getContext(), 10);
        view.setPadding(px, py, px, py);

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EnergyGraphTypeListItem view = getGraphTypeView(position, convertView, parent);

        view.setGraphType(getGraphType(position), getItem(position));

        int px = (int) LayoutUtils.dipToPixels(parent.getContext(), 5);
        int py = (int) LayoutUtils.dipToPixels(parent.getContext(), 0);
        view.setPadding(px, py, px, py);

        return view;
    }

    private Constants.GraphType getGraphType(int position)
    {
        Constants.GraphType result;

        switch(position)
        {
            case 0:
                result = Constants.GraphType.CONSUMPTION;
                break;
            case 1:
                result = Constants.GraphType.COST;
                break;
            // Any position other than the two added labels maps to UNKNOWN.
            default:
                result = Constants.GraphType.UNKNOWN;
                break;
        }
        return result;
    }
}
