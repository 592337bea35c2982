/*
 * Subclasses supply view creation, binding and the actual move of an item; this class ties them to
 * the moveable views' drag protocol. The view calls startDrag, then drag for each step, then
 * stopDrag, which tells the sequence listener that the order is final. The dragging flag is shared
 * with subclasses so they can hold back data updates while a drag runs.
 */
package be.quanovik.homecontrol.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Adapter whose items can be reordered by dragging in a MoveableListView or MoveableGridView. The
 * moveable views take the touches that would give item clicks, so the rows report their long
 * clicks through this adapter; the drag calls move the items and the end of a drag reports the new
 * order.
 */
public abstract class MoveableAdapter extends BaseAdapter implements View.OnLongClickListener {

    /**
     * Called when a drag stops, after the items are in their new order, so the listener can store
     * it.
     */
    public interface OnSequenceChangedListener {
        void onSequenceChanged();
    }

    /** True from the start of a drag until it stops. */
    protected boolean dragging;

    private AdapterView.OnItemLongClickListener onItemLongClickListener;
    private OnSequenceChangedListener onSequenceChangedListener;

    /**
     * Called only when there is no view to recycle; bindView then fills both new and recycled
     * views.
     */
    protected abstract View newView(int position, ViewGroup parent);

    protected abstract void bindView(int position, View view, Context context);

    /**
     * Moves the item at originalPosition so that it ends up at newPosition.
     */
    protected abstract void moveItem(int originalPosition, int newPosition);

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public void setOnSequenceChangedListener(OnSequenceChangedListener onSequenceChangedListener) {
        this.onSequenceChangedListener = onSequenceChangedListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(position, parent);
        bindView(position, view, parent.getContext());
        return view;
    }

    /**
     * Each step moves one item and redraws at once, e.g. drag(2, 0) on [A, B, C] gives [C, A, B].
     */
    public void drag(int from, int to) {
        moveItem(from, to);
        notifyDataSetChanged();
    }

    public void startDrag(int position) {
        dragging = true;
    }

    /**
     * The listener fires on every stop, even when the item ended where it started.
     */
    public void stopDrag() {
        dragging = false;
        if (onSequenceChangedListener != null) {
            onSequenceChangedListener.onSequenceChanged();
        }
    }

    /**
     * A long click on an item view is handed on as the long click of its AdapterView's item.
     */
    @Override
    public boolean onLongClick(View v) {
        // Returns false, leaving the long click unhandled, when no listener is set or the view is
        // not a direct child of an AdapterView.
        if (onItemLongClickListener == null || !(v.getParent() instanceof AdapterView)) {
            return false;
        }
        AdapterView<?> parent = (AdapterView<?>) v.getParent();
        int position = parent.getPositionForView(v);
        // A view no longer attached to a row of the AdapterView has no position and is not
        // reported.
        if (position == AdapterView.INVALID_POSITION) {
            return false;
        }
        return onItemLongClickListener.onItemLongClick(parent, v, position, getItemId(position));
    }
}
