/*
 * Holds only a nested callback interface; the private constructor keeps it from being
 * instantiated.
 */
package be.quanovik.homecontrol.adapters.control;

/**
 * Holds the callback of a location tile's overflow button. The tiles themselves are made by
 * MoveableLocationListAdapter.
 */
public final class LocationsListCursorAdapter {

    public interface OnMoreOverflowClickListener {
        void onRenameLocationClicked(int position);
    }

    private LocationsListCursorAdapter() {
    }
}
