/*
 * Adapts a cursor of energy channel rows for a spinner. Each row becomes an EnergyChannel model
 * and is shown as text with its name and an icon chosen from its energy value. The adapter starts
 * with no cursor, so no rows appear until one is supplied through the CursorAdapter base. The
 * closed spinner and its drop-down use the same platform item layout with different padding, and
 * bindView fills both.
 */
package be.quanovik.homecontrol.adapters.consumption;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.quanovik.homecontrol.models.EnergyChannel;
import be.quanovik.homecontrol.utils.ResourceUtils;

import mobi.zennotix.utils.LayoutUtils;

/**
 * Adapter for creating the spinner's list and list items for the Energy Consumption view section
 */

public class EnergyChannelsSpinnerAdapter extends CursorAdapter
{
    // **********************************************************************************************
    // region Constructors and Initialization
    private final LayoutInflater layoutInflater;

    public EnergyChannelsSpinnerAdapter(Context context)
    {
        // Passing a null cursor and flags 0 means no content observer is registered, so the owner
        // must hand in a cursor later.
        super(context, null, 0);
        this.layoutInflater = LayoutInflater.from(context);
    }
    // endregion

    // **********************************************************************************************
    // region Overridden Methods
    @Override
    public EnergyChannel getItem(int position)
    {
        EnergyChannel result = new EnergyChannel();
        // The base getItem moves the cursor to the position, and each call builds a new
        // EnergyChannel from that row.
        result.constructFromCursor((Cursor) super.getItem(position));
        return result;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // Views that are not a TextView are left unbound.
        if (view instanceof TextView)
        {
            TextView textView            = (TextView) view;
            EnergyChannel energyChannel  = new EnergyChannel();
            energyChannel.constructFromCursor(cursor);

            // Set title and icon
            Drawable drawable = context.getResources().getDrawable(ResourceUtils.energyChannelIcon(energyChannel.getEnergy()));
            textView.setText(energyChannel.getName());
            // The icon is placed left of the text at its intrinsic size.
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View cell               = this.layoutInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        float scalePaddingLeft  = LayoutUtils.dipToPixels(context, 10);
        // These float sizes are cast to int below, which drops any fraction.
        float scalePaddingTop   = LayoutUtils.dipToPixels(context, 5);

        // Set padding
        cell.setPadding((int) scalePaddingLeft, (int) scalePaddingTop, (int) scalePaddingLeft, (int) scalePaddingTop);
        return cell;
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent)
    {
        View cell = this.layoutInflater.inflate(android.R.layout.simple_spinner_item, parent, false);

        // Set padding
        int scalePadding = (int) LayoutUtils.dipToPixels(context, 10);
        // Drop-down rows get equal padding on all four sides, unlike the closed spinner's smaller
        // top and bottom padding.
        cell.setPadding(scalePadding, scalePadding, scalePadding, scalePadding);
        return cell;
    }
    // endregion
}
