package be.quanovik.homecontrol.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import be.quanovik.homecontrol.contentproviders.EnergyHistoryContentProvider;
import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.models.EnergyChannel;
import be.quanovik.homecontrol.models.EnergyHistory;
import be.quanovik.homecontrol.utils.EnergyUtils;
import be.quanovik.homecontrol.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads energy history for one channel and splits the values into a previous and a current range,
 * one list per tariff.
 */
public class HistoryLoader extends AsyncTaskLoader<HistoryLoader.ConvertHistoryToListsResult> {

	private final Constants.Period period;
	private final Constants.GraphPeriod graphPeriod;
	private final Constants.GraphType graphType;
	private final EnergyChannel channel;

	private final long startTimestamp, previousStartTimestamp, endTimestamp, previousEndTimestamp;

	private ConvertHistoryToListsResult result;
	private final String system;

	/**
	 * Constructor for the HistoryLoader Class
	 *
	 * @param context			The context used by the loader.
	 * @param channel			The channel to query.
	 * @param period			The period of the query (Month, Year, Minute...).
	 * @param graphType			The type of the query (Energy, Water, Gas).
	 * @param start				Start of the current range.
	 * @param pStart			Start of the previous range.
	 * @param end				End of the current range.
	 * @param pEnd				End of the previous range.
	 * @param system			The system to query.
 	 */
	public HistoryLoader( Context context, EnergyChannel channel, Constants.Period period, Constants.GraphPeriod graphPeriod, Constants.GraphType graphType, long start, long pStart, long end, long pEnd, String system ) {
		super(context);
		this.period = period;
		this.graphPeriod = graphPeriod;
		this.graphType = graphType;
		this.channel = channel;
		this.startTimestamp = start;
		this.previousStartTimestamp = pStart;
		this.endTimestamp = end;
		this.previousEndTimestamp = pEnd;
		this.system = system;
	}

	@Override
    public void deliverResult(ConvertHistoryToListsResult data) {
        // The loader was reset while the query ran, so the result is discarded instead of cached.
        if (isReset()) {
            // An async query came in while the loader is stopped
            releaseResources(data);
            return;
        }
        ConvertHistoryToListsResult oldData = result;
        result = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldData != null && oldData != data) {
            releaseResources(oldData);
        }
    }

	/**
	 * Returns the result of this AsyncTaskLoader.
	 */
	@Override
	public ConvertHistoryToListsResult loadInBackground() {
		final ConvertHistoryToListsResult result = new ConvertHistoryToListsResult();

		// Counts samples across both ranges, from the previous start up to the current end.
		long totalNumberOfSamples = EnergyUtils.getNumberOfSamplesInPeriod(period, previousStartTimestamp, endTimestamp);

		Cursor cursor = queryHistory();
		// Every sample has a row for each of the three tariffs; incomplete data gives empty lists.
		if(cursor.getCount()/3 != totalNumberOfSamples) {
			cursor.close();
			return result;
		}

		// One instance is refilled by constructFromCursor for every row.
		EnergyHistory energyHistory = new EnergyHistory();
		if(!cursor.isClosed() && cursor.moveToFirst()) {
	    	do {
				energyHistory.constructFromCursor(cursor);
				// Rows before previousEndTimestamp belong to the previous range, and all later
				// rows to the current one. The tariff indexes a three-entry list, so a tariff
				// outside 0..2 throws.
				if(energyHistory.getTimestamp() < previousEndTimestamp)
					result.previous.get(energyHistory.getTariff()).add(energyHistory.getValue());
				else
					result.current.get(energyHistory.getTariff()).add(energyHistory.getValue());
			} while(cursor.moveToNext());
		} else {
			Log.e("HistoryGraph.saveHistory", "The cursor is closed. How can this be?");
		}

		cursor.close();

		return result;
	}

	/**
	 * Releases the resources of a canceled result.
	 * @param data		The data to use in the loader.
	 */
	@Override
	public void onCanceled(ConvertHistoryToListsResult data) {
		super.onCanceled(data);
		releaseResources(data);
	}

	/**
	 * Handles a request to reset the loader.
	 */
	@Override
	protected void onReset() {
		// Cancel the running load before dropping the cached result.
		onStopLoading();  // Ensure the loader has been stopped.

		// release data
		if(result != null) {
			releaseResources(result);

			result = null;
		}
	}

	/**
	 * Delivers a cached result and starts loading when there is none or the content changed.
	 */
	@Override
	protected void onStartLoading() {
		// Show the cached result at once, then reload only if there is none or the content has
		// changed.
		if(result != null)
			deliverResult(result);

		if(takeContentChanged() || result == null) {
			forceLoad();
		}
	}

	/**
	 * Handles a request to stop the loader.
	 */
	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	/**
	 * Queries the database for the results in {@link #loadInBackground()}.
	 * @return 		the cursor with the values to query.
	 */
	private Cursor queryHistory() {
		StringBuilder whereClause = new StringBuilder();
		ArrayList<String> selectionArgs = new ArrayList<String>();

		whereClause.append("channel" + " = ?");
		// With no channel the query uses id -1.
		selectionArgs.add(String.valueOf(this.channel == null ? -1 : this.channel.getId()));
		// The range is half-open: previousStart <= timestamp < end.
		whereClause.append(" AND ? <= " + "timestamp");
		selectionArgs.add(String.valueOf(previousStartTimestamp));
		whereClause.append(" AND " + "timestamp" + " < ?");
		selectionArgs.add(String.valueOf(endTimestamp));
		whereClause.append(" AND " + "period" + " = ?");
		// Period and GraphType are matched by ordinal, so reordering their constants changes which
		// rows match.
		selectionArgs.add(String.valueOf(period.ordinal()));
		whereClause.append(" AND " + "type" + " = ?");
		selectionArgs.add(String.valueOf(graphType.ordinal()));
		whereClause.append(" AND " + "system" + " = ?");
		selectionArgs.add(system);

		String[] selectionArgsStr = new String[selectionArgs.size()];
		selectionArgs.toArray(selectionArgsStr);

		return getContext().getContentResolver().query(EnergyHistoryContentProvider.CONTENT_URI, null, whereClause.toString(), selectionArgsStr, null);
	}

	private void releaseResources(ConvertHistoryToListsResult data) {
		// For a simple List<> there is nothing to do. For something
        // like a Cursor, we would close it here.
	}

	/**
	 * Inner class with two lists, previous and current, each holding three per-tariff lists
	 * indexed by tariff. All of them stay empty when the sample count check fails.
	 */
	public class ConvertHistoryToListsResult {
		public final List<List<Float>> previous;
		public final List<List<Float>> current;

		public ConvertHistoryToListsResult() {
			List<List<Float>> tmp = new ArrayList<>(3);
			tmp.add(new ArrayList<Float>());
			tmp.add(new ArrayList<Float>());
			tmp.add(new ArrayList<Float>());
			this.current = tmp;
			tmp = new ArrayList<>(3);
			tmp.add(new ArrayList<Float>());
			tmp.add(new ArrayList<Float>());
			tmp.add(new ArrayList<Float>());
			this.previous = tmp;
		}


	}

}
