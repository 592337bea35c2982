/*
 * Shows a cursor of Vds rows, each built into a Vds model and bound to a VdsListItem view. getItem
 * builds the same model for a given position.
 */
package be.quanovik.homecontrol.adapters.nacs;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.models.Vds;
import be.quanovik.homecontrol.views.nacs.VdsListItem;

public class VdsListAdapter extends CursorAdapter {
    public VdsListAdapter(Context context, Cursor c) {
        super(context, c, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Vds vds = new Vds();
        vds.constructFromCursor(cursor);
        // The cast depends on nacs_listitem_vds, inflated in newView, having a VdsListItem as its
        // root.
        VdsListItem listItem = (VdsListItem) view;
        listItem.bind(vds);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.nacs_listitem_vds, parent, false);
    }

    /**
     * Moves the shared cursor to position and returns a new Vds read from that row.
     */
    @Override
    public Vds getItem(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        Vds vds = new Vds();
        vds.constructFromCursor(cursor);
        return vds;
    }
}
