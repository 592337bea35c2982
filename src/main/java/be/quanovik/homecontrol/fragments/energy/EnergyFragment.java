/*
 * Hosts the energy screen: three spinners choose a channel, a period and a graph type, and that
 * choice decides whether a live or a history child fragment fills the frame layout. Channels come
 * from a content provider through a cursor loader. In local mode a list command runs first and its
 * result restarts the loader; in remote mode the loader is restarted directly. Each selection
 * change updates the shared channel, period and graphType fields, then calls reloadData, which
 * swaps the child fragment and re-syncs the spinners. Period and channel positions are saved to
 * shared preferences on pause and restored when the view is built and when channels load.
 */
package be.quanovik.homecontrol.fragments.energy;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.energy.EnergyChannelListAdapter;
import be.quanovik.homecontrol.adapters.energy.EnergyGraphTypeListAdapter;
import be.quanovik.homecontrol.adapters.energy.EnergyPeriodListAdapter;
import be.quanovik.homecontrol.commands.ListEnergyCommand;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.contentproviders.EnergyChannelsContentProvider;
import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.fragments.AbstractFragment;
import be.quanovik.homecontrol.models.EnergyChannel;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.ResourceUtils;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;
import be.quanovik.homecontrol.views.NikoBasicSpinner;

import java.util.Date;

public class EnergyFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = "EnergyFragment";
    private Constants.GraphType graphType = Constants.GraphType.CONSUMPTION;
    private Constants.GraphPeriod period = Constants.GraphPeriod.LIVE;
    /**
     * Read from the "index" key and appended to both preference keys, so each index keeps its own
     * saved spinner positions.
     */
    private int mIndex = 0;
    /**
     * Period that onNothingSelected falls back to when the period spinner loses its selection.
     */
    private Constants.GraphPeriod mDefaultPeriod = Constants.GraphPeriod.LIVE;
    protected Context mContext;
    private static final int LOADER_CHANNELS = 1;
    private SharedPreferences mPrefs;
    private NikoBasicSpinner energyChannelSpinner;
    private NikoBasicSpinner energyPeriodSpinner;
    private NikoBasicSpinner energyGraphTypeSpinner;
    private EnergyChannelListAdapter energyChannelListAdapter;
    private EnergyPeriodListAdapter energyPeriodListAdapter;
    private EnergyGraphTypeListAdapter energyGraphTypeListAdapter;
    /**
     * Channel spinner position read from preferences, held until the first channel cursor arrives;
     * 0 means nothing to restore.
     */
    private int channelToRestore = 0;
    /**
     * Currently selected channel, shared by the selection handlers and reloadData; null means no
     * channel, which disables the period and graph type spinners.
     */
    private EnergyChannel channel;
    /**
     * Last history fragment shown by a switchToX method; it stays null until a non-live period has
     * been displayed.
     */
    private EnergyHistoryFragment mEnergyHistoryFragment;
    private EnergyLiveFragment liveFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is copied first and arguments second, so an "index" passed in the arguments
        // overrides a saved one.
        Bundle savedState = new Bundle();
        if (savedInstanceState != null) {
            savedState.putAll(savedInstanceState);
        }
        if (getArguments() != null) {
            savedState.putAll(getArguments());
        }

        if (savedState.containsKey("index"))
            mIndex = savedState.getInt("index");
        mPrefs = ResourceUtils.getNhcSharedPreferences(getAbstractActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        closeSpinners();

        // Stores the period spinner position under the "energychannel" key and the channel spinner
        // position under "energychannelchannel", both suffixed with system and index; onCreateView
        // reads them back.
        mPrefs.edit().putInt("energychannel" + getSystem() + mIndex, energyPeriodSpinner.getSelectedItemPosition())
                .commit();
        mPrefs.edit()
                .putInt("energychannelchannel" + getSystem() + mIndex, energyChannelSpinner.getSelectedItemPosition())
                .commit();
        // The loader is destroyed here and restarted in onResume, so cursors are not delivered
        // while paused.
        getLoaderManager().destroyLoader(LOADER_CHANNELS);
    }

    private void closeSpinners() {
        closeSpinner(energyChannelSpinner);
        closeSpinner(energyPeriodSpinner);
        closeSpinner(energyGraphTypeSpinner);
    }

    private void closeSpinner(NikoBasicSpinner spinner) {
        if (spinner != null) {
            spinner.closeSpinner();
        }
    }

    private EnergyLiveFragment getLiveEnergyFragment() {
        // Created once and cached, so switchToLive and every swapChannel call reach the same
        // instance.
        if (liveFragment == null) {
            liveFragment = new EnergyLiveFragment();
        }
        return liveFragment;
    }

    private EnergyHistoryFragment getHistoryEnergyFragment() {
        // Looks the fragment up by its class-name tag in the child manager; if none is attached
        // yet, a new unattached instance is returned and not stored, so calls made before one is
        // added each get a different object.
        EnergyHistoryFragment historyFragment = (EnergyHistoryFragment) getChildFragmentManager().findFragmentByTag(
                EnergyHistoryFragment.class.getSimpleName());
        if (historyFragment == null) {
            historyFragment = new EnergyHistoryFragment();

        }
        return historyFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = inflater.getContext();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_energy, container, false);

        energyChannelListAdapter = new EnergyChannelListAdapter(mContext);

        // With no channel yet, the period list is built as if live were supported, which includes
        // the LIVE entry.
        energyPeriodListAdapter = new EnergyPeriodListAdapter(mContext, channel == null || channel.isSupportsLive());
        energyGraphTypeListAdapter = new EnergyGraphTypeListAdapter(mContext);

        ImageButton helpIcon = (ImageButton) layout.findViewById(R.id.helpicon);
        helpIcon.setOnClickListener(this);

        energyChannelSpinner = (NikoBasicSpinner) layout.findViewById(R.id.spinner_energytype);
        energyChannelSpinner.setOnItemSelectedListener(this);
        energyChannelSpinner.setAdapter(energyChannelListAdapter);

        energyPeriodSpinner = (NikoBasicSpinner) layout.findViewById(R.id.spinner_period);
        energyPeriodSpinner.setOnItemSelectedListener(this);
        energyPeriodSpinner.setAdapter(energyPeriodListAdapter);

        energyGraphTypeSpinner = (NikoBasicSpinner) layout.findViewById(R.id.spinner_graphtype);
        energyGraphTypeSpinner.setOnItemSelectedListener(this);
        energyGraphTypeSpinner.setAdapter(energyGraphTypeListAdapter);

        // The saved period position is applied only when it fits the adapter; for example, a saved
        // 4 against a shorter list is ignored and the spinner keeps its default.
        int periodToRestore = mPrefs.getInt("energychannel" + getSystem() + mIndex, 0);
        if (periodToRestore < energyPeriodListAdapter.getCount()) {
            energyPeriodSpinner.setSelection(periodToRestore);
        }

        // The channel position cannot be applied yet because the channel adapter has no cursor;
        // onLoadFinished applies it.
        channelToRestore = mPrefs.getInt("energychannelchannel" + getSystem() + mIndex, 0);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        // In local mode ListEnergyCommand is sent with request code 6, and onCommandResult
        // restarts the loader when it returns; in remote mode the loader is restarted at once.
        if (!NikoNetworkManager.isInRemoteMode()) {
            refreshChannels();
        } else {
            getLoaderManager().restartLoader(LOADER_CHANNELS, null, this);
        }

        setActionBarTitle(R.string.energy);
    }

    private void refreshChannels() {
        startCommandForResult(6, ListEnergyCommand.class);

    }

    private void showHelp() {
        FragmentManager fm = getChildFragmentManager();
        EnergyHelpFragment helpFragment = (EnergyHelpFragment) fm.findFragmentByTag(EnergyHelpFragment.class
                .getSimpleName());
        if (helpFragment == null) {
            helpFragment = new EnergyHelpFragment();
        }
        helpFragment.show(fm, EnergyHelpFragment.class.getSimpleName());
    }

    /**
     * Rebuilds every adapter from scratch and resets the period spinner to the LIVE position.
     */
    protected void reloadUiData() {
        NikoLog.d(Topic.UI_UPDATE, this.getClass().getSimpleName(), "reloadUiData");

        energyChannelListAdapter = new EnergyChannelListAdapter(mContext);
        energyGraphTypeListAdapter = new EnergyGraphTypeListAdapter(mContext);
        energyChannelSpinner.setAdapter(energyChannelListAdapter);

        energyPeriodListAdapter = new EnergyPeriodListAdapter(mContext, channel == null || channel.isSupportsLive());
        energyPeriodSpinner.setAdapter(energyPeriodListAdapter);
        energyGraphTypeSpinner.setAdapter(energyGraphTypeListAdapter);

        energyPeriodSpinner.setSelection(Constants.GraphPeriod.LIVE.ordinal());
    }

    protected void reloadBackgroundData() {
        getLoaderManager().restartLoader(LOADER_CHANNELS, null, this);
    }

    @Override
    public void onCommandServiceStatusChanged(Class<? extends AbstractCommandService> commandService,
                                              AbstractCommandService.Status status) {
        super.onCommandServiceStatusChanged(commandService, status);
        // Requests the channel list again whenever the command service reports CONNECTED.
        if (status == AbstractCommandService.Status.CONNECTED)
            refreshChannels();
    }

    @Override
    public void onCommandResult(int requestCode, int resultCode, Bundle data) {
        super.onCommandResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 6:
                // Request code 6 matches the ListEnergyCommand sent by refreshChannels.
                getLoaderManager().restartLoader(LOADER_CHANNELS, null, this);
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_CHANNELS:
                // Selects only channels whose system column equals getSystem(), ordered by energy
                // and then by type.
                return new CursorLoader(getActivity(), EnergyChannelsContentProvider.CONTENT_URI, null, "system = ?",
                        new String[]{getSystem()}, "energy ASC, type ASC");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_CHANNELS:
                energyChannelListAdapter.swapCursor(data);
                if (energyChannelListAdapter.getCount() > 0)
                    NikoLog.d(TAG, "Updating channel list - Channel0.endDate = " + new Date(energyChannelListAdapter
                            .getItem(0).getEndDate()).toString());

                // The saved channel position is applied once and then cleared, so later reloads do
                // not move the user's current selection.
                if (channelToRestore != 0) {
                    energyChannelSpinner.setSelection(channelToRestore);
                    channelToRestore = 0;
                }

                try {
                    if (energyChannelListAdapter != null && getHistoryEnergyFragment() != null) {
                        EnergyChannel channel;
                        int selected = energyChannelSpinner.getSelectedItemPosition();
                        // getSelectedItemPosition can be negative when nothing is selected, so the
                        // first channel is used instead.
                        channel = energyChannelListAdapter.getItem(selected < 0 ? 0 : selected);
                        // The current channel is pushed to the history fragment on every load, so
                        // it picks up fresh channel data such as a new end date.
                        getHistoryEnergyFragment().swapChannel(channel);
                        Log.e(TAG, "swapChannel successful " + channel.getName() + " ends on " + new Date(channel
                                .getEndDate()));
                    }
                } catch (Exception e) {

                    Log.e(TAG, e.getMessage());
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_CHANNELS:
                // Drops the adapter's cursor when the loader resets.
                energyChannelListAdapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        EnergyHistoryFragment historyFragment = getHistoryEnergyFragment();
        EnergyLiveFragment liveFragment = getLiveEnergyFragment();
        try {
            NikoLog.d(Topic.UI_UPDATE, "EnergyFragment", "item selected: " + parent.getSelectedItem().toString());
        } catch (Exception e) {
        }

        if (parent == energyChannelSpinner) {
            // A new period adapter is needed because the LIVE entry appears only when the channel
            // supports live.
            channel = energyChannelListAdapter.getItem(position);
            energyPeriodListAdapter = new EnergyPeriodListAdapter(mContext, channel == null || channel
                    .isSupportsLive());
            energyPeriodSpinner.setAdapter(energyPeriodListAdapter);

            liveFragment.swapChannel(channel);
            if (historyFragment != null) {
                historyFragment.swapChannel(channel);
            }
        } else if (parent == energyPeriodSpinner) {
            // Without live support the period list has no LIVE entry, so positions are shifted by one
            int positionToSet = position;
            // For example, on a channel without live, position 0 becomes index 1 of
            // GraphPeriod.values().
            if (channel != null && channel.isSupportsLive() == false)
                positionToSet++;
            period = Constants.GraphPeriod.values()[positionToSet];

            if (historyFragment != null) {
                historyFragment.swapPeriod(Constants.GraphPeriod.fromOrdinal(positionToSet));
            }
        } else if (parent == energyGraphTypeSpinner) {
            graphType = Constants.GraphType.values()[position];
            if (Constants.GraphPeriod.values()[position] == Constants.GraphPeriod.LIVE &&
                    graphType == Constants.GraphType.COST) {
                // The early return skips the reload below.
                energyGraphTypeSpinner.setSelection(Constants.GraphType.CONSUMPTION.ordinal(), false);
                return;
            }

            if (historyFragment != null) {
                historyFragment.swapGraphType(Constants.GraphType.fromOrdinal(position));
            }

        }

        // The history fragment's current start date is carried over, so the reload keeps the same
        // date range where it applies.
        Date startDate = null;
        if (mEnergyHistoryFragment != null)
            startDate = mEnergyHistoryFragment.getStartDate();
        reloadData(startDate);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Each spinner that loses its selection falls back to a default: no channel,
        // mDefaultPeriod, or CONSUMPTION.
        if (parent == energyChannelSpinner) {
            channel = null;
            EnergyLiveFragment liveFragment = getLiveEnergyFragment();
            liveFragment.swapChannel(channel);
        } else if (parent == energyPeriodSpinner) {
            period = mDefaultPeriod;
        } else if (parent == energyGraphTypeSpinner) {
            graphType = Constants.GraphType.CONSUMPTION;
        }
        // Passing null means no start date is restored after the switch.
        reloadData(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.helpicon:
                showHelp();
                break;
        }
    }

    private void reloadData(Date restoreTime) {
        int channelCount = energyChannelListAdapter.getCount();
        // All three spinners are enabled only when at least one channel is loaded; the lines below
        // then refine this per channel and period.
        setButtonsEnabled(channelCount > 0);

        if (channel == null) {
            showEmptyView();
            energyPeriodSpinner.setEnabled(false);
            energyGraphTypeSpinner.setEnabled(false);
            return;
        }
        energyPeriodSpinner.setEnabled(true);
        energyGraphTypeSpinner.setEnabled(true);

        // A channel without live cannot show LIVE, so the period falls back to DAY; for example,
        // LIVE with such a channel displays the DAY history.
        if (!channel.isSupportsLive() && period == Constants.GraphPeriod.LIVE)
            period = Constants.GraphPeriod.DAY;

        // The graph type spinner is disabled for LIVE and enabled for any history period.
        energyGraphTypeSpinner.setEnabled(period != Constants.GraphPeriod.LIVE);

        switch (period) {
            case LIVE:
                switchToLive();
                break;
            case DAY:
                switchToDay();
                break;
            case WEEK:
                switchToWeek();
                break;
            case MONTH:
                switchToMonth();
                break;
            case YEAR:
                switchToYear();
                break;
        }

        // mEnergyHistoryFragment is set by the switchToX call just made, so it exists whenever a
        // non-live period reaches this point.
        if (period != Constants.GraphPeriod.LIVE && restoreTime != null) {
            mEnergyHistoryFragment.setStartDate(restoreTime);
        }

        // Re-syncs the channel and period spinners with the fields, since a value such as LIVE
        // forced to DAY can differ from what the spinner shows.
        updateButtons();
    }

    private void showEmptyView() {

    }

    private void updateButtons() {
        updateChannelButton();
        updatePeriodButton();
    }

    /**
     * Replaces the frame content with the cached live fragment each time it is called, even if it
     * is already shown.
     */
    public EnergyLiveFragment switchToLive() {
        EnergyLiveFragment liveFragment = getLiveEnergyFragment();

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.framelayout, liveFragment, EnergyLiveFragment.class.getSimpleName());
        fragmentTransaction.commit();
        return liveFragment;
    }

    private EnergyHistoryFragment switchToHistory() {
        EnergyHistoryFragment historyFragment = getHistoryEnergyFragment();

        // The frame is replaced only when the history fragment is not yet added; a newly attached
        // instance then receives the current channel, graph type and period.
        if (!historyFragment.isAdded()) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction
                    .replace(R.id.framelayout, historyFragment, EnergyHistoryFragment.class.getSimpleName());
            fragmentTransaction.commit();

            historyFragment.swapChannel(channel);
            historyFragment.swapGraphType(graphType);
            historyFragment.swapPeriod(period);
        }

        return historyFragment;
    }

    private void switchToDay() {
        EnergyHistoryFragment historyFragment = switchToHistory();
        // The reference is kept for getStartDate, setStartDate and notifyHistoryDataDownloaded.
        mEnergyHistoryFragment = historyFragment;
        historyFragment.swapPeriod(Constants.GraphPeriod.DAY);
    }

    private void switchToWeek() {
        EnergyHistoryFragment historyFragment = switchToHistory();
        mEnergyHistoryFragment = historyFragment;
        historyFragment.swapPeriod(Constants.GraphPeriod.WEEK);
    }

    private void switchToMonth() {
        EnergyHistoryFragment historyFragment = switchToHistory();
        mEnergyHistoryFragment = historyFragment;
        historyFragment.swapPeriod(Constants.GraphPeriod.MONTH);
    }

    private void switchToYear() {
        EnergyHistoryFragment historyFragment = switchToHistory();
        mEnergyHistoryFragment = historyFragment;
        historyFragment.swapPeriod(Constants.GraphPeriod.YEAR);
    }

    private void updateChannelButton() {
        EnergyChannel channel = this.channel;
        // The spinner position comes from the adapter's lookup of the current channel.
        int position = energyChannelListAdapter.getItemPosition(channel);

        // The listener is detached while the position is set and reattached afterwards.
        energyChannelSpinner.setOnItemSelectedListener(null);
        energyChannelSpinner.setSelection(position);
        energyChannelSpinner.setOnItemSelectedListener(this);
    }

    private void updatePeriodButton() {
        // This is the reverse of the shift in onItemSelected; for example, ordinal 1 on a channel
        // without live gives position 0.
        int position = period.ordinal();
        if (channel != null && channel.isSupportsLive() == false)
            position--;

        energyPeriodSpinner.setOnItemSelectedListener(null);
        energyPeriodSpinner.setSelection(position);
        energyPeriodSpinner.setOnItemSelectedListener(this);
    }

    public void disableButtons() {
        setButtonsEnabled(false);
    }

    public void enableButtons() {
        setButtonsEnabled(true);
    }

    /**
     * Sets all three spinners at once; reloadData later adjusts the period and graph type spinners
     * on their own.
     */
    public void setButtonsEnabled(boolean enable) {
        energyChannelSpinner.setEnabled(enable);
        energyGraphTypeSpinner.setEnabled(enable);
        energyPeriodSpinner.setEnabled(enable);
    }

    public void notifyHistoryDataDownloaded() {
        // The call is forwarded only once a history period has been shown; before that it does
        // nothing.
        if (mEnergyHistoryFragment != null) {
            mEnergyHistoryFragment.notifyHistoryDataDownloaded();
        }
    }
}
