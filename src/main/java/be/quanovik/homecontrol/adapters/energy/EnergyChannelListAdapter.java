/*
 * Adapts a cursor of energy channel rows to list or spinner views, turning each row into an
 * EnergyChannel model. The adapter starts with no cursor and shows no rows until one is supplied.
 * bindView fills both the collapsed and the drop-down views, which differ only in padding. Item
 * ids come from each row's id column, and getItemPosition maps a channel back to a position by
 * comparing those ids.
 */
package be.quanovik.homecontrol.adapters.energy;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import be.quanovik.homecontrol.energy.views.EnergyChannelListItem;
import be.quanovik.homecontrol.models.EnergyChannel;

import mobi.zennotix.utils.LayoutUtils;
import mobi.zennotix.utils.database.DatabaseUtils;

public class EnergyChannelListAdapter extends CursorAdapter {

    public EnergyChannelListAdapter(Context context) {
        // Flags of 0 register neither auto-requery nor a content observer.
        super(context, null, 0);
    }

    @Override
    public EnergyChannel getItem(int pos) {
        // super.getItem moves the cursor to pos, so every call builds a new EnergyChannel from
        // that row.
        Cursor cursor = (Cursor) super.getItem(pos);

        EnergyChannel energyChannel = new EnergyChannel();
        energyChannel.constructFromCursor(cursor);

        return energyChannel;
    }

    public int getItemPosition(EnergyChannel energyChannel)
    {
        // Each getItemId call repositions the shared cursor; the scan returns -1 when no row
        // carries the channel's id.
        for(int i=0; i<getCount(); i++) {
            if (getItemId(i) == energyChannel.getId())
                return i;
        }
        return -1;
    }

    @Override
    public long getItemId(int pos) {
        Cursor cursor = (Cursor) super.getItem(pos);

        return DatabaseUtils.getLong(cursor, "id", "energychannels");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        EnergyChannelListItem energyChannelView = new EnergyChannelListItem(mContext);

        // 5dp at the sides and no vertical padding for the collapsed view, against 15dp by 10dp in
        // newDropDownView.
        int px = (int) LayoutUtils.dipToPixels(context, 5);
        int py = (int) LayoutUtils.dipToPixels(context, 0);
        energyChannelView.setPadding(px, py, px, py);
        return energyChannelView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        EnergyChannel energyChannel = new EnergyChannel();
        energyChannel.constructFromCursor(cursor);

        // A view of any other type is left unbound.
        if (view instanceof EnergyChannelListItem) {
            EnergyChannelListItem energyChannelView = (EnergyChannelListItem) view;
            energyChannelView.setChannel(energyChannel);
        }
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup viewGroup) {
        EnergyChannelListItem energyChannelView = new EnergyChannelListItem(mContext);

        int px = (int) LayoutUtils.dipToPixels(context, 15);
        int py = (int) LayoutUtils.dipToPixels(context, 10);
        energyChannelView.setPadding(px, py, px, py);
        return energyChannelView;
    }
}
