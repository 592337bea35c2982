/*
 * Shows the current system's locations in a grid fed by a cursor loader over the locations content
 * provider, and lets the user select, rename and reorder them. The loader is restarted on resume,
 * on service connection in simulator mode and when certain command results arrive. onLoadFinished
 * swaps in new data only when it differs from the adapter's cursor, and in checkable mode
 * re-checks the remembered item and reports it to the parent fragment. Syncs issue batches of list
 * commands, capped by retryCount. Ending a drag writes each location's new index to the sequence
 * column on a background task.
 */
package be.quanovik.homecontrol.fragments.control;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.control.LocationsListCursorAdapter;
import be.quanovik.homecontrol.adapters.control.MoveableLocationListAdapter;
import be.quanovik.homecontrol.commands.GetAlarmsCommand;
import be.quanovik.homecontrol.commands.ListActionsCommand;
import be.quanovik.homecontrol.commands.ListEnergyCommand;
import be.quanovik.homecontrol.commands.ListLocationsCommand;
import be.quanovik.homecontrol.commands.ListThermostatCommand;
import be.quanovik.homecontrol.commands.ListThermostatHVACCommand;
import be.quanovik.homecontrol.commands.ReadTarrifDataCommand;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.contentproviders.LocationsContentProvider;
import be.quanovik.homecontrol.fragments.GridFragment;
import be.quanovik.homecontrol.models.Location;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.Logger;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;
import be.quanovik.homecontrol.views.MoveableGridView;

import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.utils.Log;

public class LocationsFragment extends GridFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, LocationsListCursorAdapter.OnMoreOverflowClickListener, AdapterView.OnItemLongClickListener, MoveableGridView.DragListener {

    private static final String TAG = "LocationsFragment";
    /**
     * Loader id used for every restart and destroy and matched in all three loader callbacks;
     * onCreateLoader returns null for any other id.
     */
    protected static final int LOADER_LOCATIONS = 0;

    private MoveableLocationListAdapter locationsCursorAdapter;
    /**
     * The adapter copies this flag only in onActivityCreated, so setCheckable must be called
     * before then to affect item rendering; later calls still change the click and reload
     * behaviour here.
     */
    private boolean checkable;
    protected ProgressBar progressBarGridView;
    protected TextView emptyView;

    /**
     * Limits refreshData to five command batches per fragment instance; it is decremented per
     * batch and never reset, so later startSync calls send nothing.
     */
    private int retryCount = 5;
    /**
     * Index of the last clicked location, re-checked after reloads in checkable mode.
     */
    private int currentPosition = 0;

    /**
     * Listener interface to notify parent Fragments of events
     */
    public interface LocationsFragmentListener {

        void onLocationSelected(int position, Location location);

        void onLocationDeselected(int position, Location location);
    }

    //region ##### ACCESSORS

    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }
    //endregion

    //region ##### LIFECYCLE METHODS
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // nothing yet
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //create the adapter
        locationsCursorAdapter = new MoveableLocationListAdapter(getActivity());
        // The adapter is created here, after onViewCreated has set up gridView.
        locationsCursorAdapter.setCheckable(checkable);
        locationsCursorAdapter.setOnItemClickListener(this);
        locationsCursorAdapter.setOnItemLongClickListener(this);
        locationsCursorAdapter.setOnMoreOverflowClickListener(this);

        gridView.setAdapter(locationsCursorAdapter);

        //Enable rearranging of locations by dragging
        gridView.setDragListener(this);

        // setChoiceMode is only available from API 11, so older releases keep the grid's default
        // choice mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        }
        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void onResume() {
        if (gridView.getCount() > 0) {
            gridView.setSelection(0);
        }

        if (isPaused)
            getActivity().invalidateOptionsMenu();

        // Clear the checked items on v11.0+ for non-touch builds
        if (!BuildConfig.IS_TOUCH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Unchecks every item so non-touch builds resume with no highlighted location;
            // onLoadFinished may check one again in checkable mode.
            for (int i = 0; i < gridView.getAdapter().getCount(); i++) {
                gridView.setItemChecked(i, false);
            }
        }

        // restartLoader rather than initLoader, so a fresh query runs on every resume and the
        // progress bar is shown meanwhile.
        getLoaderManager().restartLoader(LOADER_LOCATIONS, null, this);
        super.onResume();

        if (NikoNetworkManager.getInstance().isInSimulatorMode()) {
            startSync();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setLoading uses both views, so they must be looked up before the first loader callback.
        progressBarGridView = (ProgressBar) view.findViewById(R.id.progressbar_gridview);
        progressBarGridView.setVisibility(View.GONE);
        //Initialize empty view.
        emptyView = (TextView) view.findViewById(R.id.textview_empty);
        gridView.setEmptyView(emptyView);

        setActionBarTitle(R.string.control);
    }

    @Override
    public void onDestroy() {
        getLoaderManager().destroyLoader(LOADER_LOCATIONS);
        super.onDestroy();
    }
    //endregion

    //region ##### LOADER METHODS

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_LOCATIONS:

                // The grid shows the progress bar in its empty-view slot until onLoadFinished
                // calls setLoading(false).
                setLoading(true);

                // Only rows whose system column equals getSystem() are loaded, ordered by the
                // sequence values that UpdateLocationsAsyncTask writes.
                String[] filterArgs = new String[]{getSystem()};

                CursorLoader cursorLoader = new CursorLoader(getActivity(), LocationsContentProvider.CONTENT_URI, null, "system = ?", filterArgs, "sequence ASC");
                loader = cursorLoader;
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        setLoading(false);
        switch (loader.getId()) {
            case LOADER_LOCATIONS:
                // An empty result swaps nothing; in simulator mode it triggers another sync,
                // bounded by retryCount.
                if(cursor.getCount() > 0) {
                    if (locationsCursorAdapter != null) {

                        boolean dirty = false;

                        if (locationsCursorAdapter != null) {
                            Cursor oldCursor = locationsCursorAdapter.getCursor();
                            // CursorJoiner walks both cursors using every column as a key; a row
                            // found on only one side yields LEFT or RIGHT and marks the data
                            // dirty. Example: old rows A,B and new rows A,B,C give BOTH, BOTH,
                            // RIGHT, so dirty is true.
                            if (oldCursor != null && !oldCursor.isClosed()) {
                                // compare the new with the old
                                CursorJoiner joiner = new CursorJoiner(oldCursor, oldCursor.getColumnNames(), cursor, cursor.getColumnNames());

                                // test if all rows match
                                for (CursorJoiner.Result joinerResult : joiner) {
                                    switch (joinerResult) {
                                        case LEFT:
                                        case RIGHT:
                                            dirty = true;
                                            break;
                                    }
                                }

                                // everything is the same
                                if (!dirty) {
                                    // Identical data leaves the adapter, the check state and the
                                    // parent fragment untouched.
                                    return;
                                }
                            }
                        }

                        // Replaces the adapter's data with the new cursor; onLoaderReset passes
                        // null here instead.
                        locationsCursorAdapter.swapLocations(cursor);

                        if (checkable) {
                            // Any exception is caught and ignored, including the
                            // ClassCastException when the parent does not implement
                            // LocationsFragmentListener, so the swap above still stands.
                            try {
                                int position = 0;
                                // Example: with currentPosition 4, a 6-row cursor re-checks item
                                // 4, while a 3-row cursor checks item 0 and resets currentPosition
                                // to 0.
                                if (cursor.getCount() > currentPosition) {
                                    position = currentPosition;
                                } else {
                                    currentPosition = 0;
                                }
                                gridView.setItemChecked(position, true);
                                Location location = (Location) locationsCursorAdapter.getItem(position);
                                ((LocationsFragmentListener) getParentFragment()).onLocationSelected(position, location);
                            } catch (Exception e) {

                            }

                        }

                    }
                }else{
                    Logger.log("SOCKET-Command","LocationsFragment:onLoadFinished");
                    if (NikoNetworkManager.getInstance().isInSimulatorMode()) {

                        startSync();
                    }
                }
                break;
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_LOCATIONS:
                // With the adapter emptied, the progress bar fills the empty-view slot until the
                // next load finishes.
                setLoading(true);
                if (locationsCursorAdapter != null) {
                    locationsCursorAdapter.swapLocations(null);
                }
                break;
        }
    }
    //endregion

    //region ##### LISTENER METHODS
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Location location = (Location) locationsCursorAdapter.getItem(position);
        // Both branches notify a parent implementing LocationsFragmentListener; checkable mode
        // also marks the item checked on API 11 and later.
        if (checkable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                gridView.isItemChecked(position);
                gridView.setItemChecked(position, true);
            }
            if ((getParentFragment() != null) && (getParentFragment() instanceof LocationsFragmentListener)) {
                ((LocationsFragmentListener) getParentFragment()).onLocationSelected(position, location);
            }
        } else {
            if ((getParentFragment() != null) && (getParentFragment() instanceof LocationsFragmentListener)) {
                ((LocationsFragmentListener) getParentFragment()).onLocationSelected(position, location);
            }
        }

        if (currentPosition != position) {
            if (getParentFragment() != null) {
                getParentFragment().getView().findViewById(R.id.framelayout_actions);
            }
        }
        // Remembered so onLoadFinished can restore this item as checked after the next reload.
        currentPosition = position;

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Delegates to MoveableGridView; the returned value tells the framework whether the long
        // click was consumed.
        return gridView.onItemLongClick(parent, view, position, id);
    }

    @Override
    public void onRenameLocationClicked(int position) {
        // Opens EditLocationFragment with the location under the key "location"; positions with no
        // item are ignored.
        final Location location = (Location) locationsCursorAdapter.getItem(position);
        //Check if location is valid.
        if (location != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("location", location);
            startPage(new PageChange(EditLocationFragment.class, bundle));
        }
    }
    //endregion

    //region ##### COMMANDSERVICE

    @Override
    public void onCommandServiceStatusChanged(Class<? extends AbstractCommandService> service, AbstractCommandService.Status status) {

        super.onCommandServiceStatusChanged(service, status);
        // Only a CONNECTED status in simulator mode starts a sync and reloads the grid.
        if (status == AbstractCommandService.Status.CONNECTED) {
            Logger.log("SOCKET-Command", "LocationsFragment:onCommandServiceStatusChanged");
            if (NikoNetworkManager.getInstance().isInSimulatorMode()) {

                startSync();
                getLoaderManager().restartLoader(LOADER_LOCATIONS, null, this);
            }

        }
    }

    @Override
    public void onCommandResult(int commandCode, int resultCode, Bundle data) {
        super.onCommandResult(commandCode, resultCode, data);
        // These are the request codes given to startCommandForResult for the location, action and
        // thermostat list commands, so only their results reload the grid; results for 0x06, 0x09
        // and 0x0d do not.
        if (commandCode == 0x03 || commandCode == 0x04 || commandCode == 0x08 || commandCode == 0x0e) {
            getLoaderManager().restartLoader(LOADER_LOCATIONS, null, this);
        }
    }
    //endregion

    private void refreshDataOnItemClick() {
        // Sends four of the list commands, with locations last, without consuming retryCount or
        // showing the progress bar.
        Logger.log("SOCKET-Command", "LocationsFragment:refreshDataOnItemClick");
        startCommandForResult(0x04, ListActionsCommand.class);
        startCommandForResult(0x08, ListThermostatCommand.class);
        startCommandForResult(0x0e, ListThermostatHVACCommand.class);
        startCommandForResult(0x03, ListLocationsCommand.class);
    }

    private void refreshData() {
        // Each batch sends seven commands and shows the progress bar; results with codes 0x03,
        // 0x04, 0x08 and 0x0e then restart the loader through onCommandResult.
        if (retryCount > 0) {
            Logger.log("SOCKET-Command", "LocationsFragment:refreshData");
            startCommandForResult(0x03, ListLocationsCommand.class);
            startCommandForResult(0x04, ListActionsCommand.class);
            startCommandForResult(0x08, ListThermostatCommand.class);
            startCommandForResult(0x0e, ListThermostatHVACCommand.class);
            startCommandForResult(0x06, ListEnergyCommand.class);
            startCommandForResult(0x09, GetAlarmsCommand.class);
            startCommandForResult(0x0d, ReadTarrifDataCommand.class);
            setLoading(true);
            retryCount--;
        }
    }

    private void startSync() {
        Log.d(TAG, "startSync()");

        // Does nothing while the fragment is not attached to an activity.
        if (getActivity() == null)
            return;

        if (NikoNetworkManager.getInstance().isInSimulatorMode()) {
            refreshData();
        }

    }

    /**
     * A GridView shows its empty view only when the adapter has no items. This chooses whether the
     * progress bar or the empty text fills that slot, and hides the other explicitly, because
     * setEmptyView leaves the previous view's visibility as it was.
     */
    private void setLoading(boolean loading) {
        NikoLog.d(Topic.UI_UPDATE, TAG, "setLoading(): " + loading);
        if (loading) {
            gridView.setEmptyView(progressBarGridView);
            emptyView.setVisibility(View.GONE);
        } else {
            gridView.setEmptyView(emptyView);
            progressBarGridView.setVisibility(View.GONE);
        }
    }

    @Override
    public void drag(int from, int to) {
        if (locationsCursorAdapter != null) {
            locationsCursorAdapter.drag(from, to);
        }
    }

    @Override
    public void startDrag(int startPosition) {
        if (locationsCursorAdapter != null) {
            locationsCursorAdapter.startDrag(startPosition);
        }
    }

    @Override
    public void stopDrag() {
        if (locationsCursorAdapter != null) {
            locationsCursorAdapter.stopDrag();
            // The adapter's list is copied into a new ArrayList, so drags made while the task runs
            // do not alter the list being written.
            List<Location> locations = new ArrayList<>(locationsCursorAdapter.getLocations());
            new UpdateLocationsAsyncTask().execute(locations);
        }
    }

    /**
     * Writes each location's list index as its sequence, matched by unique_id. It reports success
     * only when the updated row counts add up to the list size. Example: three locations each
     * updating one row give count 3, which is true; rows skipped because the activity detached
     * give a smaller count, which is false.
     */
    private class UpdateLocationsAsyncTask extends AsyncTask<List<?>, Void, Boolean> {
        @Override
        protected Boolean doInBackground(List<?>... params) {
            int count = 0;
            List<Location> locations = (List<Location>) params[0];
            for (int i = 0; i < locations.size(); i++) {
                Location location = locations.get(i);
                ContentValues cv = new ContentValues();
                cv.put("sequence", i);
                String[] vars = new String[]{String.valueOf(location.getUniqueId())};
                // The task runs off the main thread, so the fragment can detach mid-loop; the
                // remaining rows are then skipped with a warning.
                if (LocationsFragment.this.getActivity() != null) {
                    count += LocationsFragment.this.getActivity().getContentResolver().update(LocationsContentProvider.CONTENT_URI, cv, "unique_id = ?", vars);
                } else {
                    NikoLog.w(Topic.UI_UPDATE, TAG, "LocationsFragment.this.getActivity() is null, no db update!");
                }
            }

            return (count == locations.size()) ? true : false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A failure is only logged; the adapter keeps the dragged order even if the database
            // does not.
            if (!result) {
                Log.e("Rearranging", "rearranging failed");
            }
        }
    }
}
