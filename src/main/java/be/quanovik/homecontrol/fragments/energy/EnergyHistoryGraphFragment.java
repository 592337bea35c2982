/*
 * Draws one history graph page for a channel and a single time window. It loads data from local
 * storage through a HistoryLoader and downloads from the network when the store lacks it.
 * setEnergyHistoryParameters must run first: it fixes the current window, derives the previous
 * window one graph period earlier and seeds current with three null slots. onLoadFinished stores
 * the series; if the first series is empty and the auto-refresh budget allows, it starts a
 * download whose completion restarts the loader. isRefreshingData and the hasAllData field drive
 * updateViews, which shows exactly one of the progress, error or graph panels.
 */
package be.quanovik.homecontrol.fragments.energy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.energy.history.EnergyHistoryDayView;
import be.quanovik.homecontrol.energy.history.EnergyHistoryMonthView;
import be.quanovik.homecontrol.energy.history.EnergyHistoryView;
import be.quanovik.homecontrol.energy.history.EnergyHistoryWeekView;
import be.quanovik.homecontrol.energy.history.EnergyHistoryYearView;
import be.quanovik.homecontrol.energy.historydownload.EnergyHistoryDownloader;
import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.energy.utils.DateUtil;
import be.quanovik.homecontrol.fragments.AbstractFragment;
import be.quanovik.homecontrol.loaders.HistoryLoader;
import be.quanovik.homecontrol.models.EnergyChannel;
import be.quanovik.homecontrol.utils.Log;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EnergyHistoryGraphFragment extends AbstractFragment implements
        EnergyHistoryView.EnergyHistoryListener, EnergyHistoryDownloader.EnergyHistoryManagerCallbacks, LoaderManager.LoaderCallbacks<HistoryLoader.ConvertHistoryToListsResult>,
        View.OnClickListener {
    private static final String TAG = "EnergyHistoryGraphFragment";

    /**
     * Number of automatic downloads a page may start after finding its data missing. A download
     * that fails to start gives its turn back.
     */
    private static final int MAX_AUTO_REFRESH_COUNT = 1;

    private EnergyHistoryDayView energyHistoryDayView;
    private EnergyHistoryWeekView energyHistoryWeekView;
    private EnergyHistoryMonthView energyHistoryMonthView;
    private View energyHistoryYearView;

    private ViewGroup graphs;
    private ViewGroup progress;
    private ViewGroup error;
    private TextView errorTextView;
    private Button retryButton;

    protected EnergyChannel channel;
    private Constants.GraphType graphType = Constants.GraphType.CONSUMPTION;
    private Constants.Period period = Constants.Period.HOUR;
    /**
     * The previous window ends where the current one starts and is one graph period long. Both
     * windows go to the loader so the current and previous values come back together.
     */
    private long startTimestamp, endTimestamp, previousStartTimestamp, previousEndTimestamp;
    private Constants.GraphPeriod graphPeriod = Constants.GraphPeriod.DAY;

    /**
     * current holds three series. previous is used only when it also holds exactly three;
     * otherwise getPreviousTariffs falls back to current.
     */
    private List<List<Float>> current, previous;
    /**
     * The hasAllData field is true when the first current series has values, while the
     * hasAllData() method requires all three slots to be non-null. updateViews and the retry logic
     * use the field; getCurrentTariffs uses the method.
     */
    private boolean hasNext, hasPrevious, hasAllData;
    /**
     * Remaining automatic download attempts, kept between 0 and MAX_AUTO_REFRESH_COUNT.
     */
    private int autoRefreshDataCount = MAX_AUTO_REFRESH_COUNT;
    private boolean isRefreshingData;

    /**
     * Shared by every instance. When it is false, the next page that finds data missing skips its
     * automatic download and sets the flag back to true, so it suppresses one download only.
     */
    public static boolean autostartDownload = true;

    @Override
    public EnergyChannel getChannel() {
        return channel;
    }

    @Override
    public List<List<Float>> getCurrentTariffs() {
        // Returns null until each of the three slots is filled, so callers never get partly loaded
        // series.
        if (!hasAllData()) {
            return null;
        }
        return current;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    @Override
    public Constants.GraphType getGraphType() {
        return graphType;
    }

    public Constants.Period getPeriod() {
        return period;
    }

    @Override
    public List<List<Float>> getPreviousTariffs() {
        // Falls back to the current series, which may itself be null, when previous data is absent
        // or does not hold three lists.
        if (previous == null || previous.size() != 3) {
            return getCurrentTariffs();
        }
        return previous;
    }

    @Override
    public Date getStartDate() {
        return new Date(getStartTimestamp());
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    @Override
    public boolean hasPrevious() {
        return hasPrevious;
    }

    @Override
    public boolean isInverted() {
        // Compares the channel's integer type with the ordinal of SOLAR_METER, so channel must be
        // set.
        return channel.getType() == Constants.EnergyMeterType.SOLAR_METER.ordinal();
    }

    public void setEnergyHistoryParameters(EnergyChannel channel, long startTimestamp, long endTimestamp,
                                           Constants.GraphType graphType, Constants.Period period, Constants.GraphPeriod graphPeriod) {
        this.channel = channel;
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.graphType = graphType;
        this.period = period;
        this.graphPeriod = graphPeriod;
        // Example: a MONTH page starting on the first of a month gets a previous window from the
        // first of the prior month up to that start. A DAY page gets the previous day via addDays.
        previousEndTimestamp = this.startTimestamp;

        switch (graphPeriod) {
            case WEEK:
                previousStartTimestamp = DateUtil.addWeeks(previousEndTimestamp, -1).getTime();
                break;
            case MONTH:
                previousStartTimestamp = DateUtil.addMonths(previousEndTimestamp, -1).getTime();
                break;
            case YEAR:
                previousStartTimestamp = DateUtil.addYears(previousEndTimestamp, -1).getTime();
                break;
            case DAY:
            default:
                previousStartTimestamp = DateUtil.addDays(previousEndTimestamp, -1).getTime();
                break;
        }
        // The three null placeholders keep hasAllData() false until the loader fills them, and
        // they give onLoadFinished a list to read even if the result is null.
        current = new ArrayList<>();
        current.add(null);
        current.add(null);
        current.add(null);
    }

    public EnergyHistoryGraphFragment() {
        Log.d("SOCKET", "Create new EnergyHistoryGraphFragment");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("SOCKET", "EnergyHistoryGraphFragment - onActivityCreated");

        // The loader id is this instance's hashCode, and onCreateLoader builds a loader only for
        // that id. restartLoader drops any earlier loader, so the current parameters are used.
        getLoaderManager().restartLoader(hashCode(), null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_energyhistorygraph, container, false);

        graphs = (ViewGroup) layout.findViewById(R.id.view_graphs);
        progress = (ViewGroup) layout.findViewById(R.id.view_progress);
        error = (ViewGroup) layout.findViewById(R.id.view_error);
        errorTextView = (TextView) layout.findViewById(R.id.energy_error_textview);

        retryButton = (Button) layout.findViewById(R.id.button_retry);
        retryButton.setOnClickListener(this);

        // The four period views are built once and start hidden; updateViews later shows only the
        // one matching graphPeriod.
        energyHistoryDayView = new EnergyHistoryDayView(container.getContext(), this);
        energyHistoryWeekView = new EnergyHistoryWeekView(container.getContext(), this);
        energyHistoryMonthView = new EnergyHistoryMonthView(container.getContext(), this);
        energyHistoryYearView = new EnergyHistoryYearView(container.getContext(), this);

        progress.setVisibility(View.GONE);
        graphs.setVisibility(View.GONE);

        energyHistoryDayView.setVisibility(View.GONE);
        energyHistoryWeekView.setVisibility(View.GONE);
        energyHistoryMonthView.setVisibility(View.GONE);
        energyHistoryYearView.setVisibility(View.GONE);

        graphs.addView(energyHistoryDayView);
        graphs.addView(energyHistoryWeekView);
        graphs.addView(energyHistoryMonthView);
        graphs.addView(energyHistoryYearView);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    public void setHasPrevious(boolean hasPrevious) {
        this.hasPrevious = hasPrevious;
    }

    private boolean hasAllData() {
        if (current == null) {
            return false;
        }
        for (int i = 0; i < current.size(); i++) {
            if (current.get(i) == null) {
                return false;
            }
        }
        return true;
    }

    public void reloadData() {
        NikoLog.d(Topic.DB_READ, TAG, "reloadData() - restart loader");
        // Restarting the loader needs an attached fragment, so calls that arrive after detach,
        // such as a download callback, are dropped. Any exception from restartLoader is ignored.
        if (!isAdded() || isDetached()) {
            return;
        }

        try {
            getLoaderManager().restartLoader(hashCode(), null, this);
        } catch (Exception e) {
        }
    }

    private void updateViews() {
        // Without a channel that has data there is nothing to load, so the error panel shows the
        // no-data text without a retry button. Otherwise the retry button and the failure text are
        // prepared for the error branch below.
        if (channel == null || !channel.hasData()) {
            graphs.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            errorTextView.setText(R.string.energy_channel_nodata);
            return;
        }
        retryButton.setVisibility(View.VISIBLE);
        errorTextView.setText(R.string.energy_fail);

        if( isRefreshingData ) {
            graphs.setVisibility(View.GONE);
            error.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else if (!isRefreshingData && !hasAllData) {
            graphs.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        } else {
            error.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            graphs.setVisibility(View.VISIBLE);
            if (energyHistoryDayView != null) {
                energyHistoryDayView.setVisibility(graphPeriod == Constants.GraphPeriod.DAY ? View.VISIBLE : View.GONE);
            }
            if (energyHistoryWeekView != null) {
                energyHistoryWeekView.setVisibility(graphPeriod == Constants.GraphPeriod.WEEK ? View.VISIBLE : View.GONE);
            }
            if (energyHistoryMonthView != null) {
                energyHistoryMonthView.setVisibility(graphPeriod == Constants.GraphPeriod.MONTH ? View.VISIBLE : View.GONE);
            }
            if (energyHistoryYearView != null) {
                energyHistoryYearView.setVisibility(graphPeriod == Constants.GraphPeriod.YEAR ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Every change of the flag immediately recomputes which panel is visible.
     */
    private void setIsRefreshingData(boolean isRefreshingData) {
        this.isRefreshingData = isRefreshingData;
        updateViews();
    }

    @Override public Loader<HistoryLoader.ConvertHistoryToListsResult> onCreateLoader(int id, Bundle args) {
        if (id == hashCode()) {
            // The page is marked as refreshing before the load begins, so the progress panel shows
            // while HistoryLoader reads both windows.
            setIsRefreshingData(true);
            return new HistoryLoader(getActivity(),
                    channel, period, graphPeriod,
                    graphType, startTimestamp,
                    previousStartTimestamp,
                    endTimestamp, previousEndTimestamp,
                    getSystem());
        }
        return null;
    }

    @Override public void onLoaderReset(Loader<HistoryLoader.ConvertHistoryToListsResult> listLoader) {
    }

    @Override
    public void onLoadFinished(Loader<HistoryLoader.ConvertHistoryToListsResult> listLoader, HistoryLoader.ConvertHistoryToListsResult result) {
        // A null result keeps the earlier series, so the check below reads the seeded or previous
        // current list.
        if (result != null) {
            this.current = result.current;
            this.previous = result.previous;
        }

        // All four views are invalidated so whichever one is visible redraws with the new series.
        energyHistoryDayView.invalidate();
        energyHistoryWeekView.invalidate();
        energyHistoryMonthView.invalidate();
        energyHistoryYearView.invalidate();

        // Only the first current series decides completeness: it must be non-null and non-empty.
        hasAllData = current.get(0) != null && current.get(0).size() != 0;

        if (!hasAllData && autoRefreshDataCount != 0) {
            NikoLog.d(Topic.DB_READ, TAG, "onLoadFinished() - Needs to download more data in " + hashCode());
            // One turn is spent before downloading. With MAX_AUTO_REFRESH_COUNT at 1, the budget
            // goes 1 to 0, and the next empty load takes the else branch unless a failed start
            // gave the turn back.
            autoRefreshDataCount = Math.max(0, autoRefreshDataCount - 1);

            if( autostartDownload ) {
                setIsRefreshingData(true);
                refreshData();
            } else {
                autostartDownload = true;
                setIsRefreshingData(false);
            }
        } else {
            // Also reached when data is still missing but the budget is spent. updateViews then
            // shows the error panel, and notifyFinished still runs.
            NikoLog.d(Topic.DB_READ, TAG, "onLoadFinished() - Already has enough data in " + hashCode());
            setIsRefreshingData(false);
            notifyFinished();
        }
    }

    public void refreshData() {
        if (channel != null && channel.hasData()) {
            final EnergyHistoryDownloader downloader = getAbstractActivity().getEnergyHistoryDownloader();
            // A missing downloader ends the refresh so the progress panel does not stay up.
            if (downloader == null) {
                NikoLog.e(TAG, "refreshData() - downloader is null");
                setIsRefreshingData(false);
                return;
            }

            long sd, ed, sdc;
            // By default the download spans from the previous window's start to the current
            // window's end, so one request covers both series. sdc carries the current window's
            // start.
            sd = previousStartTimestamp;
            ed = endTimestamp;
            sdc = startTimestamp;

            // The day graph downloads the whole preceding week.
            if(graphPeriod == Constants.GraphPeriod.DAY) {
                // 7 × 24 × 3,600,000 ms = 604,800,000 ms, so a day page starting at T requests
                // data from T − 604,800,000 onward.
                sd = startTimestamp - (60*60*1000) * 24 * 7;
            }

            NikoLog.d(TAG, "refreshData() - " + "From " + new Date(sd) + " to " + new Date(ed));

            boolean success = downloader.startEnergyHistoryDownload(EnergyHistoryDownloader.createEnergyHistoryDownloadParams(
                    channel,
                    graphPeriod,
                    graphType,
                    startTimestamp,
                    sd,
                    ed,
                    sdc,
                    getSystem()
            ), this);
            // When the downloader refuses to start, the spent turn is given back, capped at the
            // maximum, and refreshing is cleared so that retry or recheckData can try again.
            if (!success) {
                autoRefreshDataCount = Math.min(MAX_AUTO_REFRESH_COUNT, autoRefreshDataCount + 1);
                setIsRefreshingData(false);
            }

            if (success) {
                Log.d("DOWNLOADER", "started");
            }
        } else {
            updateViews();
        }
    }

    @Override
    public void downloadFinished(boolean success) {
        // The success flag is ignored: the loader always rereads local data, and onLoadFinished
        // decides whether enough arrived.
        reloadData();
    }

    @Override
    public void onClick(View v) {
        if (v == retryButton) {
            refreshData();
        }
    }

    private void notifyFinished() {
        NikoLog.d(TAG, "History load finished in " + hashCode());

        FragmentActivity activity = getActivity();
        if (activity != null) {
            List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
            if (fragments == null) {
                return;
            }
            for (Fragment f : fragments) {
                // Only the first ConsumptionFragment found among the activity's fragments is
                // notified, and the search stops there.
                if (f instanceof ConsumptionFragment) {
                    ((ConsumptionFragment) f).notifyHistoryDataDownloaded();
                    return;
                }
            }
        }
    }

    public void recheckData() {
        NikoLog.d(TAG, "Checking in " + hashCode() + " if we have to download more data (" + hasAllData + ") -> " + autoRefreshDataCount);
        // A page still missing data with turns left restarts its loader, which may then spend a
        // turn downloading. Otherwise its progress panel is cleared.
        if ( !hasAllData && autoRefreshDataCount > 0) {
            getLoaderManager().restartLoader(hashCode(), null, this);
        } else {
            setIsRefreshingData(false);
        }
    }
}
