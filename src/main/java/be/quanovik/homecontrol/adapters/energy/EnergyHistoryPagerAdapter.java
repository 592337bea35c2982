/*
 * Feeds a ViewPager with one energy history graph fragment per view model in a replaceable list.
 * Each page's item id combines its position with a hash of the model's channel id, graph type,
 * graph period and time range, and fragments are cached under that id, so an unchanged page reuses
 * its fragment. Because getItemPosition returns POSITION_NONE, a data change makes the pager
 * instantiate every page again, and a model that changed yields a new id and so a new fragment.
 */
package be.quanovik.homecontrol.adapters.energy;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.LongSparseArray;

import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.fragments.energy.EnergyHistoryGraphFragment;
import be.quanovik.homecontrol.models.EnergyChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EnergyHistoryPagerAdapter extends FragmentPagerAdapter {

    /**
     * Fragments are cached by item id, which follows the page's view model: a page keeps its
     * fragment (and a download it started) while its model stays the same, and gets a new one
     * when the channel, graph type or period changes.
     */
    private final LongSparseArray<EnergyHistoryGraphFragment> frags = new LongSparseArray<>();
    /**
     * Replaced as a whole by setViewModels; getCount treats null as zero pages.
     */
    private List<EnergyHistoryGraphViewModel> viewModels = new ArrayList<>();

    public EnergyHistoryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public List<EnergyHistoryGraphViewModel> getViewModels() {
        return viewModels;
    }

    public void setViewModels(List<EnergyHistoryGraphViewModel> viewModels) {
        this.viewModels = viewModels;
    }

    @Override
    public long getItemId(int position) {
        EnergyHistoryGraphViewModel vm = viewModels.get(position);
        // Position fills the high 32 bits and the hash the low 32; the mask keeps a negative hash
        // from sign-extending over the position. Example: position 2 with hash -1 gives
        // 0x00000002FFFFFFFF. The period field is not part of the hash.
        return (long) position << 32 | Objects.hash(vm.energyChannel.getId(), vm.graphType, vm.graphPeriod,
                vm.startTimestamp, vm.endTimestamp) & 0xffffffffL;
    }

    @Override
    public EnergyHistoryGraphFragment getItem(int position) {
        long id = getItemId(position);
        EnergyHistoryGraphFragment result = frags.get(id);
        if (result == null)
        {
            int count = getCount();
            EnergyHistoryGraphViewModel vm = viewModels.get(position);
            result = new EnergyHistoryGraphFragment();
            // The first page has no previous and the last no next; with a single page both flags
            // are false.
            result.setHasPrevious(position > 0);
            result.setHasNext(position != count - 1);
            result.setEnergyHistoryParameters(
                vm.energyChannel,
                vm.startTimestamp,
                vm.endTimestamp,
                vm.graphType,
                vm.period,
                vm.graphPeriod);

            frags.put(id, result);
        }

        return result;
    }

    @Override
    public int getCount() {
        return viewModels != null ? viewModels.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as gone on a data change, so each page is looked up again
        // through the id-keyed cache.
        return POSITION_NONE;
    }

    public static class EnergyHistoryGraphViewModel {
        public final long startTimestamp;
        public final long endTimestamp;
        public final EnergyChannel energyChannel;
        public final Constants.GraphType graphType;
        public final Constants.Period period;
        public final Constants.GraphPeriod graphPeriod;

        public EnergyHistoryGraphViewModel(long startTimestamp, long endTimestamp, EnergyChannel energyChannel, Constants.GraphType graphType, Constants.Period period, Constants.GraphPeriod graphPeriod) {
            this.startTimestamp = startTimestamp;
            this.endTimestamp = endTimestamp;
            this.energyChannel = energyChannel;
            this.graphType = graphType;
            this.period = period;
            this.graphPeriod = graphPeriod;
        }
    }
}
