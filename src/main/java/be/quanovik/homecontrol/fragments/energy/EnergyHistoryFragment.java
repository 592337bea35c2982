/*
 * Builds the list of history pages for one energy channel and feeds them to a ViewPager.
 * refreshData cuts the channel's start-to-end span into day, week, month or year windows. Each
 * window becomes a view model for EnergyHistoryPagerAdapter, and swapping the channel, graph type
 * or period rebuilds that list. mStartDate holds the start of the page the user last selected, so
 * after a rebuild moveToLastItem returns to the page nearest that date, or to the newest page when
 * no date is known. notifyHistoryDataDownloaded asks every child graph fragment to re-check its
 * data.
 */
package be.quanovik.homecontrol.fragments.energy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.adapters.energy.EnergyHistoryPagerAdapter;
import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.energy.utils.DateUtil;
import be.quanovik.homecontrol.models.EnergyChannel;
import be.quanovik.homecontrol.utils.log.NikoLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class EnergyHistoryFragment extends AbstractEnergyChannelFragment implements ViewPager.OnPageChangeListener {

    private static final String TAG = "EnergyHistoryFragment";

    private ViewPager viewPager;
    private EnergyHistoryPagerAdapter energyHistoryPagerAdapter;

    /**
     * Start of the selected page, set by onPageSelected or setStartDate. While it is null,
     * moveToLastItem shows the newest page.
     */
    private Date mStartDate;

    /**
     * Both values go into every view model. period also picks the windowing branch in refreshData
     * and must be set before refreshData reaches its switch.
     */
    private Constants.GraphType graphType;
    private Constants.GraphPeriod period;

    public Constants.GraphType getGraphType() {
        return graphType;
    }

    public Constants.GraphPeriod getPeriod() {
        return period;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built with the child fragment manager, so each page's graph fragment is a
        // child of this fragment, which notifyHistoryDataDownloaded relies on.
        energyHistoryPagerAdapter = new EnergyHistoryPagerAdapter(getChildFragmentManager());
        if (viewPager != null) {
            viewPager.setAdapter(energyHistoryPagerAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_historyenergy, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The fragment listens to its own pager so onPageSelected can record which window is being
        // viewed.
        viewPager.addOnPageChangeListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The rebuild must come before positioning because moveToLastItem reads the adapter's page
        // count and page start dates.
        refreshData();
        moveToLastItem();
    }

    public void refreshData() {
        NikoLog.d(TAG, "refreshData " + channel + " " + energyHistoryPagerAdapter);
        // Does nothing until both a channel and the adapter exist, so swapChannel or swapGraphType
        // calls made before onActivityCreated change fields only; onResume rebuilds later.
        if (channel == null) {
            return;
        }
        if (energyHistoryPagerAdapter == null) {
            return;
        }
        Date endDate = new Date(channel.getEndDate());
        Date startDate = new Date(channel.getStartDate());
        List<EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel> viewModels = new ArrayList<>();
        // Each branch aligns the channel start down to the start of its unit and adds one page per
        // whole unit. When the last boundary is not the aligned end, it then adds a tail page
        // ending exactly at that end. Week and month pages plot days, year pages plot months, and
        // the default branch plots hours.
        switch (period) {
            case WEEK:
                Date date = DateUtil.startOfTheWeek(startDate);
                endDate = DateUtil.startOfDay(endDate);
                long weekEnd = 0;
                // Example: if weeksBetween returns 3, the pages are [date, date+1w), [date+1w,
                // date+2w) and [date+2w, date+3w). If date+3w is not endDate, the block below adds
                // the week ending at endDate, which can overlap the page before it. With 0 weeks,
                // weekEnd stays 0, so the tail page is the only page.
                int weeks = DateUtil.weeksBetween(date, endDate);
                for (int i = 0; i < weeks; i++) {
                    long time = DateUtil.addWeeks(date, i).getTime();
                    weekEnd = DateUtil.addWeeks(date, i + 1).getTime();
                    EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel viewModel = new EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel(
                            time, weekEnd,
                            channel,
                            graphType,
                            Constants.Period.DAY,
                            period);
                    viewModels.add(viewModel);
                }
                if (weekEnd != endDate.getTime()) {
                    long time = endDate.getTime();
                    long weekStart = DateUtil.addWeeks(time, -1).getTime();
                    EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel viewModel = new EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel(
                            weekStart, time,
                            channel,
                            graphType,
                            Constants.Period.DAY,
                            period);
                    viewModels.add(viewModel);
                }
                break;
            case MONTH:
                date = DateUtil.startOfMonth(startDate);
                endDate = DateUtil.startOfDay(endDate);
                long time = 0;
                int months = DateUtil.monthsBetween(date, endDate);
                for (int i = 0; i < months; i++) {
                    long sd = DateUtil.addMonths(date, i).getTime();
                    time = DateUtil.addMonths(date, i + 1).getTime();
                    EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel viewModel = new EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel(
                            sd, time,
                            channel,
                            graphType,
                            Constants.Period.DAY,
                            period);
                    viewModels.add(viewModel);
                }
                if (time != endDate.getTime()) {
                    long sd = endDate.getTime();
                    // The tail month reaches back by the day count daysInMonth returns for the end
                    // date, not by one calendar month.
                    long monthStart = DateUtil.addDays(sd, -DateUtil.daysInMonth(sd)).getTime();
                    EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel viewModel = new EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel(
                            monthStart, sd,
                            channel,
                            graphType,
                            Constants.Period.DAY,
                            period);
                    viewModels.add(viewModel);
                }
                break;
            case YEAR:
                date = DateUtil.startOfYear(startDate);
                // The year range ends at the start of the end date's month, so a tail page covers
                // the year before that month.
                endDate = DateUtil.startOfMonth(endDate);
                long ey = 0;
                int years = DateUtil.yearsBetween(date, endDate);
                for (int i = 0; i < years; i++) {
                    long sy = DateUtil.addYears(date, i).getTime();
                    ey = DateUtil.addYears(date, i + 1).getTime();
                    EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel viewModel = new EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel(
                            sy, ey,
                            channel,
                            graphType,
                            Constants.Period.MONTH,
                            period);
                    viewModels.add(viewModel);
                }
                if (ey != endDate.getTime()) {
                    long sy = endDate.getTime();
                    long yearStart = DateUtil.addYears(sy, -1).getTime();
                    EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel viewModel = new EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel(yearStart,
                            sy,
                            channel,
                            graphType,
                            Constants.Period.MONTH,
                            period);
                    viewModels.add(viewModel);
                }
                break;
            // DAY and any other value not handled above give one page per day with hourly values.
            // These models are always tagged GraphPeriod.DAY.
            default:
                date = DateUtil.startOfDay(startDate);
                long sdc = 0;
                long ec = 0;
                // Only the end is cut to the hour, so a span that ends mid-day still gets a tail
                // page for the day ending at that hour.
                endDate = DateUtil.startOfHour(endDate);
                int days = DateUtil.daysBetween(date, endDate);
                NikoLog.d(TAG, "refreshData " + "from " + date + " to " + endDate);
                for (int i = 0; i < days; i++) {
                    sdc = DateUtil.addDays(date, i).getTime();
                    ec = DateUtil.addDays(date, i + 1).getTime();
                    EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel viewModel = new EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel(
                            sdc,
                            ec,
                            channel,
                            graphType,
                            Constants.Period.HOUR,
                            Constants.GraphPeriod.DAY);
                    viewModels.add(viewModel);
                }
                if (ec != endDate.getTime()) {
                    long sd = endDate.getTime();
                    sdc = DateUtil.addDays(sd, -1).getTime();
                    ec = sd;
                    EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel viewModel = new EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel(
                            sdc,
                            ec,
                            channel,
                            graphType,
                            Constants.Period.HOUR,
                            Constants.GraphPeriod.DAY);
                    viewModels.add(viewModel);
                }

                // Adds a page when either bound is not positive, which happens when neither block
                // above assigned them, for example zero days and an end at the epoch.
                if (ec <= 0 || sdc <= 0) {
                    EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel viewModel = new EnergyHistoryPagerAdapter.EnergyHistoryGraphViewModel(
                            sdc,
                            ec,
                            channel,
                            graphType,
                            Constants.Period.HOUR,
                            Constants.GraphPeriod.DAY);
                    viewModels.add(viewModel);
                }
                break;
        }
        energyHistoryPagerAdapter.setViewModels(viewModels);
        // The pager is notified only while the fragment is attached to an activity.
        if (getActivity() != null) {
            energyHistoryPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void swapChannel(EnergyChannel channel) {
        super.swapChannel(channel);
        refreshData();
    }

    public void swapGraphType(Constants.GraphType graphType) {
        this.graphType = graphType;
        refreshData();
    }

    /**
     * Unlike the other swaps, a period change also repositions the pager, because page count and
     * boundaries change entirely.
     */
    public void swapPeriod(Constants.GraphPeriod period) {
        this.period = period;
        refreshData();
        moveToLastItem();
    }

    private void moveToLastItem() {
        if (energyHistoryPagerAdapter != null && viewPager != null) {
            // Pages are matched by start date, so after a rebuild the pager lands on the window
            // whose start is nearest the one last viewed, with no scroll animation.
            if (mStartDate != null) {
                List<Date> dates = new LinkedList<>();
                for (int i = 0; i < energyHistoryPagerAdapter.getCount(); i++) {
                    dates.add(energyHistoryPagerAdapter.getItem(i).getStartDate());
                }

                int index = closestIndex(mStartDate, dates);

                if (index != -1) {
                    viewPager.setCurrentItem(index, false);
                }
            } else {
                // Without a remembered date, the pager jumps to the last page, the latest window.
                viewPager.setCurrentItem(energyHistoryPagerAdapter.getCount() - 1, false);
            }
        }
    }

    /**
     * Linear scan returning the index of the date nearest target by absolute millisecond
     * difference, or -1 for an empty list. Ties keep the earlier index because the test is strict:
     * target 10 with dates 4, 12, 8 gives distances 6, 2, 2 and returns 1.
     */
    public int closestIndex(Date target, List<Date> dates) {
        Long minDistance = Long.MAX_VALUE;
        int index = 0;
        int resultIndex = -1;
        for (Date date : dates) {
            Long distance = Math.abs(date.getTime() - target.getTime());
            if (distance < minDistance) {
                minDistance = distance;
                resultIndex = index;
            }
            index++;
        }
        return resultIndex;
    }

    @Override
    public void onPageSelected(int position) {
        // Remembers the selected window's start so a later rebuild can return to it.
        mStartDate = energyHistoryPagerAdapter.getItem(position).getStartDate();
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }


    public Date getStartDate() {
        return mStartDate;
    }

    public void setStartDate(Date startDate) {
        this.mStartDate = startDate;
    }

    public void notifyHistoryDataDownloaded() {
        // Only EnergyHistoryGraphFragment children get recheckData. A null list from the child
        // manager means there is nothing to notify.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments == null) {
            return;
        }
        for (Fragment f : fragments) {
            if (f instanceof EnergyHistoryGraphFragment) {
                EnergyHistoryGraphFragment historyGraphFragment = (EnergyHistoryGraphFragment) f;
                historyGraphFragment.recheckData();
            }
        }
    }
}
