/*
 * Rebuilds the stored graph history for one channel from raw 10-minute energy samples between
 * previousStartTimestamp and endTimestamp. convertData checks the raw row count, groups the
 * samples by period through EnergyUtils, and sums each group into three tariff zones for
 * consumption and for cost, with zones and prices from TariffDataManager. For an electricity
 * global meter, each yield channel is converted the same way and its sums are subtracted group by
 * group. saveToEnergyHistory writes everything in one bulk insert, and the listener gets progress
 * and success.
 */
package be.quanovik.homecontrol.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import be.quanovik.homecontrol.contentproviders.EnergyHistoryContentProvider;
import be.quanovik.homecontrol.energy.TariffDataManager;
import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.energy.utils.DateUtil;
import be.quanovik.homecontrol.models.EnergyChannel;
import be.quanovik.homecontrol.models.EnergyHistory;
import be.quanovik.homecontrol.utils.ContentProviderUtils;
import be.quanovik.homecontrol.utils.EnergyUtils;
import be.quanovik.homecontrol.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.zennotix.utils.database.DatabaseUtils;

public class EnergyHistoryGraphDataConversion extends EnergyHistoryGraphTask<Void, Float, Boolean> {
    private EnergyHistoryGraphDataConversionListener listener;
    /**
     * total is the number of channels to convert and is used to scale progress. progress is the
     * offset added before that division, and it is set to 1 after each convertData call.
     */
    private float total;
    private float progress = 0f;

    public EnergyHistoryGraphDataConversion(Context context, EnergyChannel channel, Constants.Period period,
            Constants.GraphPeriod graphPeriod, Constants.GraphType graphType, long startTimestamp,
            long previousStartTimestamp, long endTimestamp, long previousEndTimestamp, String system) {
        super(context, channel, period, graphPeriod, graphType, startTimestamp, previousStartTimestamp, endTimestamp,
                previousEndTimestamp, system);
        this.total = 1f;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        this.progress = 0f;
        if (this.isCancelled()) {
            return false;
        }

        // With no channel, the task returns false without touching the database.
        if (this.channel == null) {
            return false;
        }
        List<EnergyChannel> yieldChannels = null;

        if (this.channel.getType() == Constants.EnergyMeterType.GLOBAL_METER.ordinal()
                && this.channel.getEnergy() == Constants.EnergyType.ELECTRICITY.ordinal()) {
            yieldChannels = ContentProviderUtils.getYieldChannels(this.context, this.system);
        }

        if (this.isCancelled()) {
            return false;
        }

        // For a global meter with two yield channels, total is 3, so every progress update is
        // divided by 3.
        this.total = yieldChannels == null ? 1f : yieldChannels.size() + 1;
        List<List<List<Float>>> result = convertData(this.channel, this.period, this.previousStartTimestamp,
                this.endTimestamp, this.system);
        // If the main channel has missing or extra raw samples, the whole task fails. A yield
        // channel with such a mismatch is skipped below and simply not subtracted.
        if (result == null) {
            return false;
        }

        if (this.isCancelled()) {
            return false;
        }
        // Subtract the yields from the values of the global meter
        if (this.channel.getType() == Constants.EnergyMeterType.GLOBAL_METER.ordinal()
                && this.channel.getEnergy() == Constants.EnergyType.ELECTRICITY.ordinal()) {
            // Index 0 of a convertData result is consumption and index 1 is cost; each holds one
            // three-value list per group.
            List<List<Float>> energyValues = result.get(0);
            List<List<Float>> costValues = result.get(1);

            for (EnergyChannel yieldChannel : yieldChannels) {
                List<List<List<Float>>> yieldResult = convertData(yieldChannel, this.period,
                        this.previousStartTimestamp, this.endTimestamp, this.system);
                if (yieldResult == null) {
                    continue;
                }
                if (this.isCancelled()) {
                    return false;
                }

                List<List<Float>> yieldEnergyValues = yieldResult.get(0);
                List<List<Float>> yieldCostValues = yieldResult.get(1);

                // Groups are matched by index; if a yield result has fewer groups, the extra main
                // groups keep their values. Each group has exactly three tariff values from
                // accumulateSamples, so i runs from 0 to 2.
                for (int index = 0; index < energyValues.size(); index++) {
                    List<Float> energyValueList = energyValues.get(index);
                    if (this.isCancelled()) {
                        return false;
                    }
                    List<Float> yieldEnergyValueList;
                    try {
                        yieldEnergyValueList = yieldEnergyValues.get(index);
                    } catch (IndexOutOfBoundsException e) {
                        continue;
                    }

                    for (int i = 0; i < 3; i++) {
                        // If a yield channel is a solar meter, its sums are zero or negative, so
                        // subtracting them raises the main value: 2.0 minus -0.5 gives 2.5.
                        energyValueList.set(i, energyValueList.get(i) - yieldEnergyValueList.get(i));
                    }
                }

                // The cost pass loops over energyValues.size(). This equals the number of cost
                // groups, because convertData adds one entry to each list per group.
                for (int index = 0; index < energyValues.size(); index++) {
                    if (this.isCancelled()) {
                        return false;
                    }
                    List<Float> costValueList = costValues.get(index);
                    List<Float> yieldCostValueList;
                    try {
                        yieldCostValueList = yieldCostValues.get(index);
                    } catch (IndexOutOfBoundsException e) {
                        continue;
                    }

                    for (int i = 0; i < 3; i++) {
                        costValueList.set(i, costValueList.get(i) - yieldCostValueList.get(i));
                    }
                }
            }
        }
        if (this.isCancelled()) {
            return false;
        }

        // Rows are saved from previousStartTimestamp, so group 0 takes that time and each later
        // group steps forward by one period.
        boolean returnValue = saveToEnergyHistory(this.context, result, this.channel, this.period, this.graphType,
                this.previousStartTimestamp, this.endTimestamp, this.system);
        this.progress = 1f;
        this.publishProgress(this.progress);

        return returnValue;
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);

        // Null values and values outside 0 to 1 are dropped before reaching the listener.
        if (this.listener != null && values[0] != null) {
            final float progress = values[0];
            if (0f <= progress && progress <= 1f) {
                this.listener.onEnergyHistoryGraphDataConversionProgress(values[0]);
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // The listener gets false when there is no channel, when the main channel's raw count does
        // not match, or when not every row was inserted.
        if (this.listener != null) {
            this.listener.onEnergyHistoryGraphDataConversionPostExecute(result);
        }

    }

    protected List<List<List<Float>>> convertData(final EnergyChannel channel, final Constants.Period period,
            final long startTimestamp, final long endTimestamp, final String system) {
        // Each call creates a new TariffDataManager for the given system, which supplies the zone
        // and price for each sample time.
        TariffDataManager dataManager = new TariffDataManager(this.context, system);

        // Calculate number of samples
        final long numSamples = EnergyUtils.getNumberOfSamplesInPeriod(period, startTimestamp, endTimestamp);

        // Validate data
        final Cursor cursor = ContentProviderUtils.getEnergyData(this.context, channel.getId(), system, startTimestamp,
                endTimestamp);
        // The raw cursor must hold exactly one row per 10 minutes: a one-day span of 86400000 ms
        // needs 144 rows. Any other count closes the cursor and returns null.
        final long expectedSamples = (endTimestamp - startTimestamp) / 600000;
        if (expectedSamples != cursor.getCount()) {
            cursor.close();
            return null;
        }

        // Create structure to store stuff in
        final List<List<Float>> consumption = new ArrayList<>();
        final List<List<Float>> costs = new ArrayList<>();

        // Fill the list
        for (int currentSampleIndex = 0; currentSampleIndex < numSamples; currentSampleIndex++) {
            // Get the sums for the current group
            final long start = EnergyUtils.getStartIndex(period, currentSampleIndex, startTimestamp);
            final long end = EnergyUtils.getEndIndex(period, currentSampleIndex, startTimestamp);
            final float[][] accumulatedSamples = accumulateSamples(cursor, channel, startTimestamp, (int) start,
                    (int) end, dataManager);

            final float[] energyValues = accumulatedSamples[0];
            final float[] costValues = accumulatedSamples[1];

            List<Float> consumptionGroup = new ArrayList<>();
            for (float value : energyValues) {
                consumptionGroup.add(value);
            }
            List<Float> costsGroup = new ArrayList<>();
            for (float value : costValues) {
                costsGroup.add(value);
            }

            consumption.add(consumptionGroup);
            costs.add(costsGroup);

            // For the first channel, with progress 0 and total 3, sample 12 of 24 reports (0 +
            // 0.5) / 3, about 0.17.
            this.publishProgress(((this.progress) + (float) currentSampleIndex / (float) numSamples) / this.total);
        }
        cursor.close();

        List<List<List<Float>>> result = new ArrayList<>();
        result.add(consumption);
        result.add(costs);

        // After the last group the offset becomes 1, and later calls add it before dividing by
        // total.
        this.publishProgress(((this.progress) + 1) / this.total);
        this.progress = 1f;

        return result;
    }

    /**
     * Sums the raw samples with indexes from start to end (exclusive) into three tariff slots, for
     * energy and for cost. The cursor row at each index is read as the sample at startTimestamp
     * plus index times 10 minutes, so the rows must be one per slot, in time order.
     */
    private static float[][] accumulateSamples(final Cursor cursor, final EnergyChannel channel,
            final long startTimestamp, final int start, final int end, final TariffDataManager dataManager) {
        // Calculate sums for current group
        float[] energyValues = new float[3];
        float[] costValues = new float[3];
        // Sum all the values of the set we have (day or subsets of months and hours)
        for (int index = start; index < end; index++) {
            // Each sample covers 10 minutes, counted from the start timestamp
            long sampleTimestamp = startTimestamp + (long) index * 60 * 10 * 1000;

            // Don't forget to take -1 in order to start at index 0 for the zones and not at 1
            int tariffZone = dataManager.tariffZone(new Date(sampleTimestamp), channel.getEnergy()) - 1;
            final int tariffCost = dataManager.tariffCost(new Date(sampleTimestamp), channel.getEnergy());

            // Calculate the energy usage of the current time slot
            int value;
            try {
                // A missing row or a read error counts as 0, so gaps lower the sums without
                // stopping the conversion.
                if (cursor.moveToPosition(index)) {
                    value = DatabaseUtils.getInt(cursor, "value", "energydata");
                } else {
                    Log.e("conversion", "Out of bounds?");
                    value = 0;
                }
            } catch (Exception e) {
                Log.e("CONVERSION", "Error with getting data (" + e.getMessage() + ")");
                value = 0;
            }
            if (channel.getType() == Constants.EnergyMeterType.SOLAR_METER.ordinal()) {
                // Solar samples are always counted as negative: 40 becomes -40 and -40 stays -40.
                value = -Math.abs(value);
            }

            // Add the sample to the total cost or consumption depending on the list we're extending
            if (tariffZone < 0 || tariffZone >= energyValues.length) {
                tariffZone = 0;
            }
            energyValues[tariffZone] += value;

            if (channel.getEnergy() == Constants.EnergyType.WATER.ordinal()
                    || channel.getEnergy() == Constants.EnergyType.GAS.ordinal()) {
                // Water and gas prices are divided by 10000 and the others by 1000: a value of 50
                // at price 2500 adds 12.5 for water or gas and 125 otherwise.
                costValues[tariffZone] += value * (tariffCost / 10000f);
            } else {
                costValues[tariffZone] += value * (tariffCost / 1000f);
            }
        }

        // Convert to correct units if required
        if (channel.getEnergy() == Constants.EnergyType.ELECTRICITY.ordinal()) {
            for (int i = 0; i < energyValues.length; i++) {
                energyValues[i] /= 6f;
            }

            for (int i = 0; i < costValues.length; i++) {
                costValues[i] /= 6f;
            }
        }

        // Solar sums are capped at 0, so they never come out positive, even when a price is
        // negative.
        if (channel.getType() == Constants.EnergyMeterType.SOLAR_METER.ordinal()) {
            for (int i = 0; i < energyValues.length; i++) {
                float value = energyValues[i];
                if (value > 0) {
                    value = 0;
                }
                energyValues[i] = value;
            }

            for (int i = 0; i < costValues.length; i++) {
                float value = costValues[i];
                if (value > 0) {
                    value = 0;
                }
                costValues[i] = value;
            }
        }

        return new float[][] { energyValues, costValues };
    }

    /**
     * Writes two rows per group and tariff, first all consumption rows and then all cost rows, so
     * 48 groups produce 288 rows. Success means bulkInsert reported every row as inserted.
     */
    private static boolean saveToEnergyHistory(final Context context, final List<List<List<Float>>> result,
            final EnergyChannel channel, final Constants.Period period, final Constants.GraphType graphType,
            final long startTimestamp, final long endTimestamp, final String system) {
        // One EnergyHistory is reused: timestamp, tariff and value are overwritten before each
        // getContentValues call, while channel, period and system stay fixed.
        EnergyHistory energyHistory = new EnergyHistory();
        energyHistory.setChannel(channel.getId());
        energyHistory.setPeriod(period);
        energyHistory.setSystem(system);

        List<List<Float>> consumption = result.get(0);
        List<List<Float>> costs = result.get(1);

        ArrayList<ContentValues> contentValueses = new ArrayList<>();

        energyHistory.setType(Constants.GraphType.CONSUMPTION);
        for (int i = 0; i < consumption.size(); i++) {
            List<Float> list = consumption.get(i);
            long sampleTimestamp = calculateSampleTimestamp(period, startTimestamp, i);
            energyHistory.setTimestamp(sampleTimestamp);
            for (int tariff = 0; tariff < list.size(); tariff++) {
                float value = list.get(tariff);

                energyHistory.setTariff(tariff);
                energyHistory.setValue(value);
                contentValueses.add(energyHistory.getContentValues());
            }
        }

        energyHistory.setType(Constants.GraphType.COST);
        for (int i = 0; i < costs.size(); i++) {
            List<Float> list = costs.get(i);
            long sampleTimestamp = calculateSampleTimestamp(period, startTimestamp, i);
            energyHistory.setTimestamp(sampleTimestamp);
            for (int tariff = 0; tariff < list.size(); tariff++) {
                float value = list.get(tariff);

                energyHistory.setTariff(tariff);
                energyHistory.setValue(value);
                contentValueses.add(energyHistory.getContentValues());
            }
        }

        ContentValues[] cv = new ContentValues[contentValueses.size()];
        contentValueses.toArray(cv);
        return context.getContentResolver().bulkInsert(EnergyHistoryContentProvider.CONTENT_URI, cv) == cv.length;
    }

    /**
     * Group i's time is startTimestamp moved forward by i hours, days or months through DateUtil;
     * for DAY, index 3 lands three days after the start. Any other period throws
     * IllegalArgumentException.
     */
    private static long calculateSampleTimestamp(final Constants.Period period, final long startTimestamp,
            final int currentSampleIndex) {
        switch (period) {
        case HOUR:
            return DateUtil.addHours(startTimestamp, currentSampleIndex).getTime();

        case DAY:
            return DateUtil.addDays(startTimestamp, currentSampleIndex).getTime();

        case MONTH:
            Date date = new Date(startTimestamp);
            return DateUtil.addMonths(date, currentSampleIndex).getTime();

        default:
            throw new IllegalArgumentException();
        }
    }

    public EnergyHistoryGraphDataConversionListener getListener() {
        return listener;
    }

    public void setListener(EnergyHistoryGraphDataConversionListener listener) {
        this.listener = listener;
    }

    public interface EnergyHistoryGraphDataConversionListener {
        void onEnergyHistoryGraphDataConversionProgress(float progress);

        void onEnergyHistoryGraphDataConversionPostExecute(boolean success);
    }
}
