/*
 * Finds which energy channels do not have a full set of raw 10-minute samples between
 * previousStartTimestamp and endTimestamp. The selected channel is always checked, plus the yield
 * channels when it is an electricity global meter. Each channel's stored count comes from
 * ContentProviderUtils and is compared with the span divided by ten minutes. Ids of mismatching
 * channels go to the listener in onPostExecute, progress is reported per channel, and cancellation
 * is checked between steps.
 */
package be.quanovik.homecontrol.tasks;

import android.content.Context;

import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.models.EnergyChannel;
import be.quanovik.homecontrol.utils.ContentProviderUtils;
import be.quanovik.homecontrol.utils.EnergyUtils;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import java.util.ArrayList;
import java.util.List;

public class EnergyHistoryGraphDataCheck extends EnergyHistoryGraphTask<Void, Float, Integer[]> {

    private EnergyHistoryGraphDataCheckListener listener;

    public EnergyHistoryGraphDataCheckListener getListener() {
        return this.listener;
    }

    public void setListener(EnergyHistoryGraphDataCheckListener listener) {
        this.listener = listener;
    }

    public EnergyHistoryGraphDataCheck(final Context context, final EnergyChannel channel,
            final Constants.Period period, final Constants.GraphPeriod graphPeriod,
            final Constants.GraphType graphType, final long startTimestamp, final long previousStartTimestamp,
            final long endTimestamp, final long previousEndTimestamp, final String system) {
        super(context, channel, period, graphPeriod, graphType, startTimestamp, previousStartTimestamp, endTimestamp,
                previousEndTimestamp, system);
    }

    @Override
    protected Integer[] doInBackground(Void... arg0) {
        NikoLog.d(Topic.DB_READ, TAG, "doInBackground");
        publishProgress(0f);
        if (isCancelled()) {
            // Every cancellation exit returns an empty array rather than null, so doInBackground
            // never produces a null result.
            return new Integer[0];
        }

        // Calculate expected number of samples in period
        final long expectedCount = EnergyUtils.getNumberOfSamplesInPeriod(this.period, this.previousStartTimestamp,
                this.endTimestamp);
        final List<EnergyChannel> channelsToDownload = getChannelsToCheck(this.context, this.channel, this.system);
        final List<Integer> channelIds = new ArrayList<>();

        // Check every energy channel
        if (isCancelled()) {
            return new Integer[0];
        }
        final int channelsToDownloadCount = channelsToDownload.size();
        for (int i = 0; i < channelsToDownloadCount; i++) {
            final EnergyChannel channel = channelsToDownload.get(i);
            if (isCancelled()) {
                return new Integer[0];
            }

            // Check if amount of samples mismatches expectation
            final long samplesCount = ContentProviderUtils.getEnergyDataCount(this.context, channel,
                    this.previousStartTimestamp, this.endTimestamp, this.system);
            // Ten minutes is 600000 ms, so a two-day span of 172800000 ms expects 288 samples. The
            // integer division drops any partial slot, and a channel with even one row too many or
            // too few is listed.
            final long expectedSamplesCount = (this.endTimestamp - this.previousStartTimestamp) / 600000;
            NikoLog.d(Topic.DB_READ, TAG, "samplesCount = " + samplesCount);
            NikoLog.d(Topic.DB_READ, TAG, "expectedCount = " + expectedSamplesCount);
            if (samplesCount != expectedSamplesCount) {
                channelIds.add(channel.getId());
            }
            // Progress is published after channel i is checked, so with four channels the updates
            // read 0, 0.25, 0.5 and 0.75; 1 follows only after the loop.
            final float progress = ((float) i) / ((float) channelsToDownloadCount);
            publishProgress(progress);
        }

        if (isCancelled()) {
            return new Integer[0];
        }
        // Ids keep the order of channelsToDownload, so the selected channel, if it mismatches,
        // comes first.
        final Integer[] result = new Integer[channelIds.size()];
        channelIds.toArray(result);
        NikoLog.d(Topic.DB_READ, TAG, "channelsToDownload.size = " + channelIds.size());
        if (isCancelled()) {
            return new Integer[0];
        }
        publishProgress(1f);
        if (isCancelled()) {
            return new Integer[0];
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);

        // Null values and anything outside 0 to 1 are dropped instead of being passed to the
        // listener.
        if (this.listener != null && values[0] != null) {
            final float progress = values[0];
            if (0f <= progress && progress <= 1f) {
                this.listener.onDataCheckProgress(progress);
            }
        }
    }

    /**
     * The given channel must not be null, because its energy and type are read. It is added first,
     * and yield channels from ContentProviderUtils are appended after it.
     */
    private static List<EnergyChannel> getChannelsToCheck(final Context context, final EnergyChannel channel,
            final String system) {
        final List<EnergyChannel> channels = new ArrayList<>();
        channels.add(channel);

        // If the channel is an electricity global meter, check the yield channels as well
        if (channel.getEnergy() == Constants.EnergyType.ELECTRICITY.ordinal()
                && channel.getType() == Constants.EnergyMeterType.GLOBAL_METER.ordinal()) {
            channels.addAll(ContentProviderUtils.getYieldChannels(context, system));
        }

        return channels;
    }

    @Override
    protected void onPostExecute(Integer[] result) {
        super.onPostExecute(result);
        NikoLog.d(Topic.DB_READ, TAG, "onPostExecute " + ((listener != null) && !isCancelled()));

        // A cancelled task does not report its result here, so the empty arrays returned on
        // cancellation do not reach the listener through this call.
        if (listener != null && !isCancelled()) {
            listener.onDataCheckPostExecute(result);
        }
    }

    public interface EnergyHistoryGraphDataCheckListener {
        void onDataCheckProgress(float progress);

        void onDataCheckPostExecute(Integer[] channels);
    }
}
