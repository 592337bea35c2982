/*
 * Reads every location of a cursor into a list of its own, so drags reorder that list and never
 * the cursor. swapLocations refills the list, but not while a drag is running; getLocations hands
 * the reordered list to whoever stores the new order. Each tile and its overflow button share one
 * click handler that finds the tile's position in its AdapterView and routes the click to the item
 * or overflow listener.
 */
package be.quanovik.homecontrol.adapters.control;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.MoveableAdapter;
import be.quanovik.homecontrol.models.Location;
import be.quanovik.homecontrol.views.CheckedRelativeLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Location tiles (icon, name, overflow button) of the locations grid, in the cursor's order until
 * a drag moves them. The MoveableGridView takes the touches that would give item clicks, so the
 * tiles report their clicks, long clicks and overflow clicks through this adapter.
 */
public class MoveableLocationListAdapter extends MoveableAdapter implements View.OnClickListener {

    private final LayoutInflater inflater;
    /**
     * Copy of the cursor's rows that drags reorder.
     */
    private final List<Location> locations = new ArrayList<>();
    private Cursor cursor;
    /**
     * Applied to each tile in bindView; a change shows at the next redraw.
     */
    private boolean checkable;

    private AdapterView.OnItemClickListener onItemClickListener;
    private LocationsListCursorAdapter.OnMoreOverflowClickListener onMoreOverflowClickListener;

    public MoveableLocationListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnMoreOverflowClickListener(LocationsListCursorAdapter.OnMoreOverflowClickListener onMoreOverflowClickListener) {
        this.onMoreOverflowClickListener = onMoreOverflowClickListener;
    }

    /**
     * The cursor the locations were last read from (it may have been closed by its loader since).
     */
    public Cursor getCursor() {
        return cursor;
    }

    public Collection<? extends Location> getLocations() {
        return locations;
    }

    /**
     * Reads the locations from the cursor; null clears the grid. A cursor that comes during a drag
     * is ignored, as the dragged order is about to be stored.
     */
    public void swapLocations(Cursor newCursor) {
        // Only a new cursor is ignored during a drag; the field keeps the old cursor. A null still
        // clears the grid.
        if (newCursor != null && dragging) {
            return;
        }
        cursor = newCursor;
        locations.clear();
        // A closed cursor leaves the grid empty.
        if (newCursor != null && !newCursor.isClosed()) {
            // Rewinds to before the first row, so every row is read even if the cursor was moved
            // earlier.
            newCursor.moveToPosition(-1);
            while (newCursor.moveToNext()) {
                Location location = new Location();
                location.constructFromCursor(newCursor);
                locations.add(location);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes when a drag moves it.
        return position;
    }

    @Override
    protected View newView(int position, ViewGroup parent) {
        View view = inflater.inflate(R.layout.listitem_location, parent, false);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        View overflow = view.findViewById(R.id.imagebutton_moreoverflow);
        // The tag links the button to its tile, which lets onClick find the tile and tell the two
        // kinds of click apart.
        overflow.setTag(view);
        overflow.setOnClickListener(this);
        return view;
    }

    @Override
    protected void bindView(int position, View view, Context context) {
        Location location = locations.get(position);
        ((CheckedRelativeLayout) view).setCheckable(checkable);
        ((ImageView) view.findViewById(R.id.imageView_icon)).setImageResource(location.getIconResourceId());
        ((TextView) view.findViewById(R.id.textview_location_name)).setText(location.getName());
    }

    @Override
    protected void moveItem(int originalPosition, int newPosition) {
        // Remove, then insert: moving 0 to 2 in [A, B, C, D] gives [B, C, A, D], since after the
        // removal the later indices shift down by one.
        Location location = locations.remove(originalPosition);
        locations.add(newPosition, location);
    }

    /**
     * A tile or its overflow button was clicked.
     */
    @Override
    public void onClick(View v) {
        // A View tag marks the overflow button, whose tile is that tag; for a tile click the tile
        // is the clicked view itself.
        View tile = v.getTag() instanceof View ? (View) v.getTag() : v;
        if (!(tile.getParent() instanceof AdapterView)) {
            return;
        }
        AdapterView<?> parent = (AdapterView<?>) tile.getParent();
        int position = parent.getPositionForView(tile);
        // A tile no longer attached to a row has no position and the click is dropped.
        if (position == AdapterView.INVALID_POSITION) {
            return;
        }
        // The clicked view differs from the tile only for the overflow button.
        if (tile != v) {
            if (onMoreOverflowClickListener != null) {
                onMoreOverflowClickListener.onRenameLocationClicked(position);
            }
        } else if (onItemClickListener != null) {
            onItemClickListener.onItemClick(parent, tile, position, getItemId(position));
        }
    }
}
