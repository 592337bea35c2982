/*
 * Shows a cursor of actions as list rows, each with the action's name and a check mark on the row
 * whose id matches the selected id. newView inflates a row and stores its text and image views in
 * a ViewHolder tag, and bindView reads that tag back instead of looking the views up again.
 * setConfiguration sets the selected id, and the caller must refresh the list for rows already on
 * screen to change. getItemId and bindView both rebuild an Action from the current cursor row to
 * get its id and name.
 */
package be.quanovik.homecontrol.adapters.nacs;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.models.Action;

public class ActionListAdapter extends CursorAdapter {
    private int mSelectedAction;
    private String mPrefixToChipOff;

    public ActionListAdapter(Context context, Cursor c, String prefixToChipOff) {
        super(context, c, false);
        // With -1, a row shows the check only once setConfiguration names its id, unless an action
        // really has id -1.
        mSelectedAction = -1;
        mPrefixToChipOff = prefixToChipOff;
    }

    public void setConfiguration(int id) {
        mSelectedAction = id;
    }

    @Override
    public long getItemId(int position){
        Cursor cursor = getCursor();
        // This moves the adapter's shared cursor, so the Action built next reads the row at
        // position.
        cursor.moveToPosition(position);
        Action action = new Action();
        action.constructFromCursor(cursor);
        return action.getId();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Action action = new Action();
        action.constructFromCursor(cursor);

        String actionName = action.getName();
        // Only the lower-cased name is compared, so the prefix matches only if it is given in
        // lower case, and the cut keeps the original casing: "Light Kitchen" with prefix "light "
        // becomes "Kitchen".
        if (actionName.toLowerCase().startsWith(mPrefixToChipOff)) {
            actionName = actionName.substring(mPrefixToChipOff.length());
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.name.setText(actionName);
        // INVISIBLE keeps the check's space in the row, so names line up whether or not a row is
        // selected.
        if (mSelectedAction == action.getId())
            holder.check.setVisibility(View.VISIBLE);
        else
            holder.check.setVisibility(View.INVISIBLE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.nacs_listitem_action, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) view.findViewById(R.id.textview);
        holder.check = (ImageView) view.findViewById(R.id.img_check);
        view.setTag(holder);
        return view;
    }


    class ViewHolder {
        private TextView name;
        private ImageView check;
    }
}
