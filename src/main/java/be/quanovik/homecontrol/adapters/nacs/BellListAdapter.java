/*
 * Shows a cursor of doorbell actions as DoorbellListItem rows. Each row is rebuilt into an Action
 * and handed to the row view, and getItem and getItemId build the same Action for a position.
 */
package be.quanovik.homecontrol.adapters.nacs;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.models.Action;
import be.quanovik.homecontrol.views.nacs.DoorbellListItem;

public class BellListAdapter extends CursorAdapter {

    public BellListAdapter(Context context, Cursor c) {
        super(context, c, false);
    }

    @Override
    public long getItemId(int position){
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        Action action = new Action();
        action.constructFromCursor(cursor);
        return action.getId();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Action action = new Action();
        action.constructFromCursor(cursor);
        // The cast holds because newView inflates nacs_listitem_doorbell, whose root must be a
        // DoorbellListItem.
        DoorbellListItem listItem = (DoorbellListItem) view;
        listItem.setData(action);
        // This runs after setData, so it overrides any clickable state that setData leaves on the
        // row.
        view.setClickable(false);
    }

    @Override
    public DoorbellListItem newView(Context context, Cursor cursor, ViewGroup parent) {
        return (DoorbellListItem) LayoutInflater.from(context).inflate(R.layout.nacs_listitem_doorbell, parent, false);
    }

    /**
     * Each call moves the shared cursor and returns a new Action, so changing it does not change
     * the cursor's data.
     */
    @Override
    public Action getItem(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        Action action = new Action();
        action.constructFromCursor(cursor);
        return action;
    }
}
