/*
 * Shows the controllable items of one location, read from the action items content provider, in a
 * draggable list, and turns gestures on each item into device commands. Loader callbacks fill the
 * adapter. While a query runs, the progress bar is the list's empty view, and afterwards the
 * regular empty view is. Toggle, dimmer, fan and thermostat setpoint changes go through
 * ActionCommandsHandler's delayed senders, while blinds and thermostat mode changes start commands
 * directly with a request id. Favorites and blinds state are written straight to content
 * providers, and reordering runs a background task that pauses the loader until it ends.
 */
package be.quanovik.homecontrol.fragments.control;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.MoveableAdapter;
import be.quanovik.homecontrol.adapters.control.ActionsAdapter;
import be.quanovik.homecontrol.commands.ExecuteActionsCommand;
import be.quanovik.homecontrol.commands.ExecuteBlindsActionsCommand;
import be.quanovik.homecontrol.commands.ExecuteThermostatCommand;
import be.quanovik.homecontrol.commands.ExecuteThermostatHVACCommand;
import be.quanovik.homecontrol.commands.ListActionsCommand;
import be.quanovik.homecontrol.commands.ListLocationsCommand;
import be.quanovik.homecontrol.commands.ListThermostatCommand;
import be.quanovik.homecontrol.commands.ListThermostatHVACCommand;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.contentproviders.AbstractActionItemsContentProvider;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.contentproviders.FavoritesContentProvider;
import be.quanovik.homecontrol.fragments.ListFragment;
import be.quanovik.homecontrol.handlers.ActionCommandsHandler;
import be.quanovik.homecontrol.models.AbstractActionItem;
import be.quanovik.homecontrol.models.Action;
import be.quanovik.homecontrol.models.BlindsAction;
import be.quanovik.homecontrol.models.Thermostat;
import be.quanovik.homecontrol.models.ThermostatHVAC;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.network.ConnectionInfo;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.tasks.UpdateActionSequencesTask;
import be.quanovik.homecontrol.utils.Logger;
import be.quanovik.homecontrol.views.actionviews.AbstractActionView;

import mobi.zennotix.utils.TaskUtils;

public class ActionsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ActionsAdapter.OnActionPerformedListener, AdapterView.OnItemLongClickListener,
        MoveableAdapter.OnSequenceChangedListener,
        UpdateActionSequencesTask.UpdateActionSequencesListener {

    private static final String TAG = "ActionsFragment";
    /**
     * The only loader id handled here; onCreateLoader and onLoadFinished throw for any other id.
     */
    protected static final int LOADER_ACTIONS = 1;
    protected ActionsAdapter actionsAdapter;
    /**
     * -1 means no location is chosen, and reloadData does nothing while the value is negative. It
     * is set from the "locationId" argument in onActivityCreated or through setLocationId.
     */
    private int locationId = -1;
    private ActionCommandsHandler actionCommandsHandler;
    ProgressBar progressListView;

    /**
     * When set, HVAC edit clicks go to this listener instead of opening HVACActionFragment.
     */
    protected HVACEditListener hvacListener;
    private String locationString;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds the handler and adapter, registers this fragment as the adapter's long-click,
        // reorder and action listener, and makes the adapter the list's drag listener. The
        // location id is read from the arguments before reloadData, which would otherwise skip the
        // load because locationId is still -1.
        actionCommandsHandler = new ActionCommandsHandler(getAbstractActivity());

        actionsAdapter = new ActionsAdapter();
        actionsAdapter.setOnItemLongClickListener(this);
        actionsAdapter.setOnSequenceChangedListener(this);
        actionsAdapter.setOnActionPerformedListener(this);

        listView.setAdapter(actionsAdapter);
        listView.setDragListener(actionsAdapter);
        listView.setDragEnabled(true);

        // No empty view until the first load begins; setLoading assigns one from then on.
        listView.setEmptyView(null);

        if (getArguments() != null) {
            locationId = getArguments().getInt("locationId", -1);
        }
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        reloadData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressListView = (ProgressBar) view.findViewById(R.id.progressbar_listview);
        // Starts hidden and only appears once setLoading makes it the list's empty view while the
        // list has no rows.
        progressListView.setVisibility(View.GONE);

        // Non-touch builds show the location name, when one is given, under the control title in
        // the action bar.
        if (!BuildConfig.IS_TOUCH) {
            if (getArguments() != null) {
                locationString = getArguments().getString("locationName");
                setActionBarTitle(getString(R.string.control), locationString);
            } else {
                setActionBarTitle(getString(R.string.control), null);
            }
        }
    }

    private void setLoading(boolean loading) {
        Logger.log(getClass().getSimpleName(), "setLoading(): " + loading);
        // Swaps the view the list shows when it has no rows: the progress bar while loading and
        // the regular empty view afterwards. The other view is hidden, so the two never show
        // together.
        if (loading) {
            listView.setEmptyView(progressListView);
            mEmptyView.setVisibility(View.GONE);
        } else {
            listView.setEmptyView(mEmptyView);
            progressListView.setVisibility(View.GONE);
        }
    }

    /**
     * Connection seen at the previous resume; null until the first resume.
     */
    private ConnectionInfo lastConnectionInfo;

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is compared on the first resume. On a later resume, if the manager reports a
        // connection different from the stored one, the activity goes back home instead of showing
        // this list.
        if (lastConnectionInfo != null &&
                !lastConnectionInfo.equals(NikoNetworkManager.getInstance().getConnectionInfo())) {
            getNavigationActivity().showHome();
        }
        lastConnectionInfo = NikoNetworkManager.getInstance().getConnectionInfo();
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    /**
     * Request a refresh of the locations, actions and thermostats.
     */
    private void refreshData() {
        Logger.log("SOCKET-Command", "ActionsFragment:refreshData");
        // Each result comes back through onCommandResult with these request ids (3, 4, 8, 14), but
        // only 4 is handled in this class.
        startCommandForResult(3, ListLocationsCommand.class);
        startCommandForResult(4, ListActionsCommand.class);
        startCommandForResult(8, ListThermostatCommand.class);
        startCommandForResult(14, ListThermostatHVACCommand.class);
    }

    /**
     * Reload the actionlist from the database.
     */
    public void reloadData() {
        // Skipped when the fragment is detached or no location is set. restartLoader drops any
        // query still running, so back-to-back calls end in one fresh result.
        if (isDetached()) {
            return;
        }
        if (locationId < 0) {
            return;
        }
        getLoaderManager().restartLoader(LOADER_ACTIONS, null, this);
    }

    @Override
    public void onCommandServiceStatusChanged(Class<? extends AbstractCommandService> commandServiceClass, AbstractCommandService.Status status) {
        super.onCommandServiceStatusChanged(commandServiceClass, status);
        // Only a CONNECTED status in simulator mode triggers a refresh. Other statuses, and
        // connections outside simulator mode, leave the data as it is.
        if (status == AbstractCommandService.Status.CONNECTED) {
            if (NikoNetworkManager.getInstance().isInSimulatorMode()) {
                refreshData();
                // The database is reloaded right away as well, without waiting for the list result
                // in onCommandResult.
                getLoaderManager().restartLoader(LOADER_ACTIONS, null, ActionsFragment.this);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Marks the list as loading before the query runs. The query keeps rows for this location
        // and system, leaves out rows whose original name starts with #door#, #bell#, #chim# or
        // #call#, and orders them by the sequence column, which onSequenceChanged keeps in the
        // user's order.
        setLoading(true);
        Uri uri;
        CursorLoader loader;
        switch (id) {
            case LOADER_ACTIONS:
                uri = AbstractActionItemsContentProvider.CONTENT_URI;
                loader = new CursorLoader(getActivity(), uri, null, "location = ? AND system = ? AND NOT ( original_name LIKE '#door#%' OR original_name LIKE '#bell#%' OR original_name LIKE '#chim#%' OR original_name LIKE '#call#%') ", new String[]{String.valueOf(locationId), getSystem()}, "sequence");
                break;
            default:
                throw new IllegalArgumentException("This is not a correct loader.");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Hands the new cursor to the adapter and brings back the regular empty view.
        setLoading(false);
        switch (loader.getId()) {
            case LOADER_ACTIONS:
                actionsAdapter.swapItems(data);
                listView.setEmptyView(mEmptyView);
                break;
            default:
                throw new IllegalArgumentException("This is not a correct loader.");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // No adapter state is cleared when the loader is reset.
        switch (loader.getId()) {
            case LOADER_ACTIONS:
                break;
        }
    }

    @Override
    public void onActionToggle(Action action, boolean isOn) {
        // Null actions are ignored. The toggle bundle goes to sendDelayedAction with the action id
        // and a last argument of 0, like the dimmer and fan changes below.
        if (action == null) {
            return;
        }

        Bundle bundle = ExecuteActionsCommand.createToggleBundle(action.getId(), isOn);
        actionCommandsHandler.sendDelayedAction(action.getId(), bundle, 0);
    }

    @Override
    public void onDimmerValueChanged(Action action, int value) {
        if (action == null) {
            return;
        }

        // A value of 0 is sent as 255. For example, a slider moved to 0 produces a dimmer bundle
        // with 255, while 120 goes out as 120.
        if (value == 0) {
            value = 255;
        }

        Bundle bundle = ExecuteActionsCommand.createDimmerBundle(action.getId(), value);
        actionCommandsHandler.sendDelayedAction(action.getId(), bundle, 0);
    }

    @Override
    public void onCommandResult(int commandId, int resultCode, Bundle data) {
        super.onCommandResult(commandId, resultCode, data);
        switch (commandId) {
            // Matches the request id given to ListActionsCommand in refreshData. Any result code
            // except RESULT_FAILED reloads the list from the database.
            case 4:
                if (resultCode != AbstractCommandService.RESULT_FAILED) {
                    Logger.log(TAG, "ActionsFragment:listActions result OK");
                    // The regular empty view is restored before reloadData, whose onCreateLoader
                    // marks the list as loading again.
                    setLoading(false);
                    reloadData();
                }
                break;
        }
    }

    @Override
    public void onFanValueChanged(Action action, int value) {
        // Only FAN items pass this check. The fan level is sent in the same dimmer bundle as
        // dimmers, but without the change from 0 to 255.
        if (action == null || action.getType() != AbstractActionItem.Type.FAN) {
            return;
        }

        Bundle bundle = ExecuteActionsCommand.createDimmerBundle(action.getId(), value);
        actionCommandsHandler.sendDelayedAction(action.getId(), bundle, 0);
    }

    @Override
    public void onToggleFavoriteClicked(int position, boolean isFavorite, AbstractActionView.ActionViewType actionViewType) {
        // Favorites are stored by action id, system and a numeric type: 1 for thermostats, 2 for
        // HVAC thermostats and 0 for every other known type. UNKNOWN items are never stored or
        // removed.
        AbstractActionItem actionItem = actionsAdapter.getItem(position);
        ContentResolver cr = getActivity().getContentResolver();

        // Parse type to the models equivalent type.
        int type = 0;
        if (actionItem.getType() == AbstractActionItem.Type.THERMOSTAT) {
            type = 1;
        } else if (actionItem.getType() == AbstractActionItem.Type.THERMOSTATHVAC) {
            type = 2;
        } else if (actionItem.getType() == AbstractActionItem.Type.UNKNOWN) {
            return;
        }

        // isFavorite is the current state, so true removes the matching favorite and false inserts
        // a new one.
        if (isFavorite) {
            // Delete the favorite
            String[] projection = new String[]{String.valueOf(actionItem.getId()), getSystem(), String.valueOf(type)};
            cr.delete(FavoritesContentProvider.CONTENT_URI,
                    "action_id = ? AND system = ? AND type = ?"
                    , projection);
        } else {
            // Add the favorite
            ContentValues values = new ContentValues();
            values.put("action_id", actionItem.getId());
            values.put("type", type);
            values.put("system", getSystem());
            cr.insert(FavoritesContentProvider.CONTENT_URI, values);
        }
    }

    @Override
    public void onRenameActionClicked(int position, AbstractActionView.ActionViewType actionViewType) {
        // The item itself goes to the dialog as a parcelable argument under "action".
        AbstractActionItem actionItem = actionsAdapter.getItem(position);
        RenameActionDialogFragment renameDialog = new RenameActionDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("action", actionItem);
        renameDialog.setArguments(bundle);

        renameDialog.show(getFragmentManager(), RenameActionDialogFragment.class.getSimpleName());
    }

    @Override
    public void onBlindsDown(Action action) {
        // Blinds commands start directly with request id 5 rather than through the delayed
        // handler, and the action's id and current value go into the bundle.
        if (action == null) {
            return;
        }
        Bundle bundle;
        bundle = ExecuteBlindsActionsCommand.createBlindsGoingDownBundle(action.getId(), action.getValue());
        startCommandForResult(5, ExecuteBlindsActionsCommand.class, bundle, bundle);
    }

    @Override
    public void onBlindsPause(Action action) {
        // Works out where the blinds stopped from how far the movement got: the start value plus
        // the percentage done when moving up, or minus it when moving down, clamped to 0..100. For
        // example, a start of 40 with 30 done gives 70 going up and 10 going down; a start of 20
        // going down with 30 done gives -10, which is sent as 0.
        if (action == null) {
            return;
        }
        int value;
        BlindsAction.BlindsProperties blindsProperties = BlindsAction.getBlindsProperties(action);
        int percentage = blindsProperties.getPercentageDone();

        if (blindsProperties.movingUp) {
            value = blindsProperties.startValue + percentage;
        } else {
            value = blindsProperties.startValue - percentage;
        }

        if (value < 0) {
            value = 0;
        } else if (100 < value) {
            value = 100;
        }
        Bundle bundle = ExecuteBlindsActionsCommand.createBlindsStopBundle(action.getId(), value);
        startCommandForResult(5, ExecuteBlindsActionsCommand.class , bundle ,bundle);
    }

    @Override
    public void onBlindsUp(Action action) {
        if (action == null) {
            return;
        }
        Bundle bundle;
        bundle = ExecuteBlindsActionsCommand.createBlindsGoingUpBundle(action.getId(), action.getValue());
        startCommandForResult(5, ExecuteBlindsActionsCommand.class, bundle, bundle);
    }

    @Override
    public void onBlindsDone(Action action) {
        // Needs an attached activity for the content resolver.
        if (action == null || null == getActivity()) {
            return;
        }

        final int ACTION_ID = action.getId();
        Context context = getActivity().getApplicationContext();
        ContentValues contentValues = new ContentValues();
        // Stores new blinds extras, built from 253 and the action's current value, in this
        // action's row for the current system, so later reads of that row get the updated extras.
        contentValues.put("extras", BlindsAction.createBlindsExtras(253, action.getValue()).toString());

        String systemString = getSystem();
        context.getContentResolver().update(ActionsContentProvider.CONTENT_URI, contentValues, "id = ? AND system = ?", new String[]{String.valueOf(ACTION_ID), systemString});
    }


    @Override
    public void onThermostatModeChanged(Thermostat thermostat, int position, Thermostat.ThermostatMode mode) {
        // Mode changes start at once with request id 10, unlike setpoint changes, which go through
        // the delayed handler.
        if (thermostat == null) {
            return;
        }
        Bundle bundle = ExecuteThermostatCommand.createThermostatBundle(thermostat.getId(), mode);
        startCommandForResult(10, ExecuteThermostatCommand.class, bundle, bundle);

    }

    @Override
    public void onThermostatHVACModeChanged(ThermostatHVAC thermostat, int position, ThermostatHVAC.ThermostatHVACMode mode) {
        // HVAC mode changes use request id 15, and the whole thermostat goes into the bundle along
        // with its id and the new mode.
        if (thermostat == null) {
            return;
        }
        Bundle bundle = ExecuteThermostatHVACCommand.createThermostatHVACBundle(thermostat.getId(), thermostat, mode);
        startCommandForResult(15, ExecuteThermostatHVACCommand.class, bundle, bundle);

    }

    @Override
    public void onThermostatValueChanged(Thermostat thermostat, int position, int value) {
        // Setpoint changes go through sendDelayedThermostat rather than starting a command
        // directly; the HVAC variant below does the same with sendDelayedThermostatHVAC.
        if (thermostat == null) {
            return;
        }
        Bundle bundle = ExecuteThermostatCommand.createThermostatBundle(thermostat.getId(), value);

        actionCommandsHandler.sendDelayedThermostat(thermostat.getId(), bundle );
    }

    @Override
    public void onThermostatHVACValueChanged(ThermostatHVAC thermostat, int position, int value) {
        if (thermostat == null) {
            return;
        }
        Bundle bundle = ExecuteThermostatHVACCommand.createThermostatHVACBundle(thermostat.getId(), value);
        actionCommandsHandler.sendDelayedThermostatHVAC(thermostat.getId(), bundle);
    }

    @Override
    public void onThermostatHVACEditClicked(ThermostatHVAC thermostat) {
        // A registered HVACEditListener takes over the click; otherwise HVACActionFragment opens
        // with the Control source.
        if (hvacListener != null) {
            hvacListener.onHVACEditClicked(thermostat);
        } else {
            openHvacFragment(thermostat, HVACActionFragment.Source.Control);
        }


    }

    protected void openHvacFragment(ThermostatHVAC thermostat, HVACActionFragment.Source source) {
        PageChange pageChange = new PageChange(HVACActionFragment.class);
        // The cast relies on startPage returning the new instance of the class named in the page
        // change. The thermostat and source are set on that instance only after startPage returns.
        HVACActionFragment hvacActionFragment = (HVACActionFragment) startPage(pageChange);

        hvacActionFragment.setThermostatHVAC(thermostat);
        hvacActionFragment.setSource(source);
    }

    /**
     * Sends the opposite state: a value of 50 or less gives isOn true, and a value above 50 gives
     * false. For example, 0 sends true and 100 sends false.
     */
    private void onToggleQuickActionTouched(Action action) {
        boolean isOn = action.getValue() <= 50;
        Bundle bundle = ExecuteActionsCommand.createToggleBundle(action.getId(), isOn);

        if (NikoNetworkManager.getInstance().isInRemoteMode()) {
        }
        actionCommandsHandler.sendDelayedAction(action.getId(), bundle, 0);
    }

    private void onPushQuickActionTouched(Action action) {
        // only switch on push buttons
        if (action.getValue() < 50) {
            Bundle bundle = ExecuteActionsCommand.createToggleBundle(action.getId(), action.getValue() <= 50);
            actionCommandsHandler.sendDelayedAction(action.getId(), bundle, 0);
        }
    }

    /**
     * The local value is set before sending: 0 becomes 254 and anything else becomes 255. Neither
     * is 0, so onDimmerValueChanged sends it unchanged.
     */
    private void onDimmerQuickActionTouched(Action action) {
        if (action != null) {
            if (action.getValue() == 0) {
                // switch on to full
                action.setValue(254);
                onDimmerValueChanged(action, action.getValue());
            } else {
                action.setValue(255);
                onDimmerValueChanged(action, action.getValue()); // off
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Hands the long click to the list view and returns its answer about whether the click was
        // consumed.
        return listView.onItemLongClick(parent, view, position, id);
    }

    @Override
    public void onSequenceChanged() {
        // Called after a reorder. The adapter's current item order is written back by a task run
        // with TaskUtils.executeParallel, and this fragment is told when it starts and ends.
        UpdateActionSequencesTask task = new UpdateActionSequencesTask(actionsAdapter.getItems(), getActivity());
        task.setListener(this);
        TaskUtils.executeParallel(task);
    }

    @Override
    public void onQuickActionTouched(AbstractActionItem quickAction) {
        if (quickAction.isSending()) {
            // ignore touches while a command is being sent
            return;
        }
        // Only DIMMER, TOGGLE and PUSH items react, each cast to Action. Other types pass through
        // the switch with no effect.
        switch (quickAction.getType()) {
            case DIMMER:
                onDimmerQuickActionTouched((Action) quickAction);
                break;
            case TOGGLE:
                onToggleQuickActionTouched((Action) quickAction);
                break;
            case PUSH:
                onPushQuickActionTouched((Action) quickAction);
                break;
        }
    }

    @Override
    public void updateActionSequencesStarted() {
        // The loader is removed while sequences are written, so no query result reaches the
        // adapter mid-update. updateActionSequencesEnded starts it again.
        getLoaderManager().destroyLoader(LOADER_ACTIONS);
    }

    @Override
    public void updateActionSequencesEnded() {
        if (isAdded()) { // Check if the fragment is still added
            getLoaderManager().restartLoader(LOADER_ACTIONS, null, this);
        }
    }

    public void setHVACListener(HVACEditListener hvacListener) {
        this.hvacListener = hvacListener;
    }

    /**
     * Lets a host take over HVAC edit clicks once registered through setHVACListener.
     */
    public interface HVACEditListener {
        public void onHVACEditClicked(ThermostatHVAC thermostatHVAC);
    }
}
