/*
 * Reads stored history rows for one channel, period, graph type and system on a background thread
 * and sorts their values into two sets of three tariff lists: one for rows before
 * previousEndTimestamp and one for the rest. doInBackground first checks the row count against the
 * sample count from EnergyUtils, and on a mismatch it gives up with a null result. Progress and
 * the result reach the optional listener on the UI thread through onProgressUpdate and
 * onPostExecute.
 */
package be.quanovik.homecontrol.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import be.quanovik.homecontrol.contentproviders.EnergyHistoryContentProvider;
import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.models.EnergyChannel;
import be.quanovik.homecontrol.models.EnergyHistory;
import be.quanovik.homecontrol.utils.EnergyUtils;
import be.quanovik.homecontrol.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ConvertHistoryToListsTask extends AsyncTask<Void, Float, ConvertHistoryToListsTask.ConvertHistoryToListsResult> {
    private final Context context;
    private final EnergyChannel channel;
    private final Constants.Period period;
    private final Constants.GraphType graphType;
    private final Constants.GraphPeriod graphPeriod;
    /**
     * startTimestamp is used only for the sample count. The query reads from
     * previousStartTimestamp up to, but not including, endTimestamp, and previousEndTimestamp
     * splits the rows between the two result sets.
     */
    private final long startTimestamp;
    private final long endTimestamp;
    private final long previousStartTimestamp;
    private final long previousEndTimestamp;
    private final String system;

    private ConvertHistoryToListsTaskListener listener;

    public ConvertHistoryToListsTaskListener getListener() {
        return listener;
    }

    public void setListener(ConvertHistoryToListsTaskListener listener) {
        this.listener = listener;
    }

    public ConvertHistoryToListsTask(final Context context, final EnergyChannel channel, final Constants.Period period,
                                     final Constants.GraphPeriod graphPeriod, final Constants.GraphType graphType,
                                     final long startTimestamp, final long previousStartTimestamp, final long endTimestamp, final long previousEndTimestamp,
                                     final String system) {
        this.context = context;
        this.period = period;
        this.graphPeriod = graphPeriod;
        this.graphType = graphType;
        this.channel = channel;
        this.startTimestamp = startTimestamp;
        this.previousStartTimestamp = previousStartTimestamp;
        this.endTimestamp = endTimestamp;
        this.previousEndTimestamp = previousEndTimestamp;
        this.system = system;
    }


    @Override
    protected ConvertHistoryToListsResult doInBackground(Void... params) {
        // Calculate number of samples
        final long samplesCount = EnergyUtils.getNumberOfSamplesInPeriod(period, startTimestamp, endTimestamp);

        // Validate data
        final Cursor cursor = queryHistory();
        final int historyCount = cursor.getCount();
        // The row count divided by six, truncated, must equal the sample count: for 24 samples,
        // 144 to 149 rows pass and 143 or 150 fail. On failure the cursor is closed and null is
        // returned, which onPostExecute passes to the listener as is.
        if (historyCount / 6 != samplesCount) {
            cursor.close();
            return null;
        }

        final EnergyHistory energyHistory = new EnergyHistory();
        // Index 0 to 2 of each outer list is a tariff, so each row's tariff must be 0, 1 or 2; any
        // other value throws from list.get.
        List<List<Float>> energyHistoryList = new ArrayList<>(3);
        energyHistoryList.add(new ArrayList<Float>());
        energyHistoryList.add(new ArrayList<Float>());
        energyHistoryList.add(new ArrayList<Float>());

        List<List<Float>> energyHistoryListPrevious = new ArrayList<>(3);
        energyHistoryListPrevious.add(new ArrayList<Float>());
        energyHistoryListPrevious.add(new ArrayList<Float>());
        energyHistoryListPrevious.add(new ArrayList<Float>());

        if (!cursor.isClosed() && cursor.moveToFirst()) {
            do {
                // One EnergyHistory is reused; constructFromCursor overwrites it from the current
                // row before its fields are read.
                energyHistory.constructFromCursor(cursor);
                // A row strictly before previousEndTimestamp goes to the previous lists, and a row
                // exactly at it counts as current. Within a tariff list, values keep the cursor's
                // row order.
                List<List<Float>> list = (energyHistory.getTimestamp() < previousEndTimestamp) ? energyHistoryListPrevious : energyHistoryList;
                list.get(energyHistory.getTariff()).add(energyHistory.getValue());

                // Position is zero-based, so for 60 rows the updates run 0, 1/60, up to 59/60; the
                // value 1 is published only after the loop.
                publishProgress((float) cursor.getPosition() / (float) historyCount);
            } while (cursor.moveToNext());

        } else {
            // An empty cursor also lands here. It gets past the count check only when the sample
            // count is zero, and the result then holds six empty lists.
            Log.e("HistoryGraph.saveHistory", "The cursor is closed. How can this be?");
        }
        cursor.close();

        ConvertHistoryToListsResult convertHistoryToListsResult = new ConvertHistoryToListsResult();
        convertHistoryToListsResult.current = energyHistoryList;
        convertHistoryToListsResult.previous = energyHistoryListPrevious;

        publishProgress(1f);

        return convertHistoryToListsResult;
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);

        if (listener != null) {
            listener.onConvertProgressUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(ConvertHistoryToListsResult energyHistory) {
        super.onPostExecute(energyHistory);

        if (listener != null) {
            listener.onConvertPostExecute(energyHistory);
        }
    }

    private Cursor queryHistory() {
        StringBuilder selectionBuilder = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();
        selectionBuilder.append("channel").append(" = ?");
        // A missing channel is queried as id -1. Every value is bound through a ? placeholder, and
        // period and type are matched by their enum ordinal.
        selectionArgs.add(String.valueOf(channel == null ? -1 : channel.getId()));
        selectionBuilder.append(" AND ? <= ").append("timestamp");
        selectionArgs.add(String.valueOf(previousStartTimestamp));
        selectionBuilder.append(" AND ").append("timestamp").append(" < ?");
        selectionArgs.add(String.valueOf(endTimestamp));
        selectionBuilder.append(" AND ").append("period").append(" = ?");
        selectionArgs.add(String.valueOf(period.ordinal()));
        selectionBuilder.append(" AND ").append("type").append(" = ?");
        selectionArgs.add(String.valueOf(graphType.ordinal()));
        selectionBuilder.append(" AND ").append("system").append(" = ?");
        selectionArgs.add(system);

        String[] args = new String[selectionArgs.size()];
        selectionArgs.toArray(args);
        return context.getContentResolver().query(EnergyHistoryContentProvider.CONTENT_URI, null, selectionBuilder.toString(), args, null);
    }


    public interface ConvertHistoryToListsTaskListener {
        void onConvertProgressUpdate(float progress);

        void onConvertPostExecute(ConvertHistoryToListsResult result);
    }

    /**
     * This is a non-static inner class, so an instance needs an enclosing task; current and
     * previous each hold three tariff lists.
     */
    public class ConvertHistoryToListsResult {
        public List<List<Float>> current;
        public List<List<Float>> previous;
    }
}
