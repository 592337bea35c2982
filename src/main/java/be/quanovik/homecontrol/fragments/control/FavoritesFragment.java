/*
 * Shows the current system's favorite action items, reusing ActionsFragment's list and adapter
 * with its own background color and title. Two loaders feed it. Loader 1 queries favorites sorted
 * by orderId and its result goes to the parent class. LOADER_LOCATIONS builds a map from location
 * id to display name for the adapter. reloadData restarts both loaders and onDestroyView destroys
 * both. After the user reorders the list, onSequenceChanged writes each item with its new index
 * into the favorites provider.
 */
package be.quanovik.homecontrol.fragments.control;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.contentproviders.AbstractActionItemsContentProvider;
import be.quanovik.homecontrol.contentproviders.FavoritesContentProvider;
import be.quanovik.homecontrol.contentproviders.LocationsContentProvider;
import be.quanovik.homecontrol.database.tables.AbstractActionItemsTable;
import be.quanovik.homecontrol.models.AbstractActionItem;
import be.quanovik.homecontrol.models.ThermostatHVAC;
import be.quanovik.homecontrol.utils.Log;

import mobi.zennotix.utils.database.DatabaseUtils;

public class FavoritesFragment extends ActionsFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Kept apart from id 1, the favorites loader, so that onLoadFinished can route results by id.
     */
    protected static final int LOADER_LOCATIONS = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        view.setBackgroundColor(getResources().getColor(R.color.favorites_bg));

        return view;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

    }

    @Override
    public void onResume() {
        super.onResume();

        setActionBarTitle(R.string.favourites);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1:
                // Filters on the prefixed system column of the action-items table, limited to the
                // current system.
                String where = AbstractActionItemsTable.addPrefix("system") + " = ?";

                String[] selectionArgs = {getSystem()};
                return new CursorLoader(getActivity(),
                        AbstractActionItemsContentProvider.CONTENT_FAVORITE_URI, null, where, selectionArgs,
                        "orderId");
            case LOADER_LOCATIONS:
                String where2 = "system = ?";

                String[] selectionArgs2 = {getSystem()};
                return new CursorLoader(getActivity(),
                        LocationsContentProvider.CONTENT_URI, null, where2, selectionArgs2,
                        null);
        }
        // Any id other than 1 or LOADER_LOCATIONS is rejected.
        throw new IllegalArgumentException("This is not a correct loader.");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Every loader except LOADER_LOCATIONS, including id 1, is handled by ActionsFragment.
        if(loader.getId() != LOADER_LOCATIONS) {
            super.onLoadFinished(loader, cursor);
        }
        else {

            SparseArray<String> locations = new SparseArray<>();
            // A fresh cursor starts before the first row, so the loop visits every row; an empty
            // cursor gives an empty map.
            while(cursor.moveToNext()){
                int id = DatabaseUtils.getInt(cursor,
                        "id",
                        "locations");
                String name = DatabaseUtils.getString(cursor,
                        "name",
                        "locations");
                String originalName = DatabaseUtils.getString(cursor,
                        "original_name",
                        "locations");

                // A custom name takes priority. For example, name "Kitchen" with original "Room 1"
                // maps to "Kitchen", while an empty name maps to "Room 1".
                if (!TextUtils.isEmpty(name)) {
                    originalName = name;
                }

                locations.put(id, originalName);
            }

            actionsAdapter.setLocations(locations);
            actionsAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getLoaderManager().destroyLoader(LOADER_LOCATIONS);
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public void reloadData() {
        getLoaderManager().restartLoader(LOADER_LOCATIONS, null, this);
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    protected void openHvacFragment(ThermostatHVAC clickedHVAC, HVACActionFragment.Source source)
    {
        // The source passed in is ignored, so editors opened from here always report Favorites.
        super.openHvacFragment(clickedHVAC, HVACActionFragment.Source.Favorites);
    }

    @Override
    public void onSequenceChanged() {
        // Update database
        Log.d("Favorites", "Favorite order changed!");

        // Each item's orderId is its index in the adapter, so the first item gets 0 and the second
        // gets 1.
        int count = 0;
        for (AbstractActionItem item :actionsAdapter.getItems()) {
            insertAtOrder(item, count);
            count++;
        }
    }

    private void insertAtOrder(final AbstractActionItem item, int orderId) {
        ContentResolver contentResolver = getActivity().getContentResolver();

        // Stays 0 for any type other than the two thermostat kinds and UNKNOWN.
        int type =  0;

        if (item.getType() == AbstractActionItem.Type.THERMOSTAT) {
            type = 1; // type thermostat
        }
        else if (item.getType() == AbstractActionItem.Type.THERMOSTATHVAC) {
            type = 2; // type thermostat HVAC
        } else if (item.getType() == AbstractActionItem.Type.UNKNOWN) {
            // UNKNOWN items are not stored, but the counter still advances. For the items A,
            // UNKNOWN, B, A is stored at 0 and B at 2.
            return;
        }

        // Store the favorite with its new position
        ContentValues values = new ContentValues();
        values.put("action_id", item.getId());
        values.put("type", type);
        values.put("system", getSystem());
        values.put("orderId", orderId);

        // One insert is made per stored item, carrying its action id, type, system and new
        // position.
        contentResolver.insert(FavoritesContentProvider.CONTENT_URI, values);
    }
}
