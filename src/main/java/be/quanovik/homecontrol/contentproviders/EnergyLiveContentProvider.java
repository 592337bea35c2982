/*
 * Holds the most recent live energy samples in the energylive table and passes each incoming value
 * to EnergyLiveBroadcaster. Writes come through bulkInsert or the single-row insert from the base
 * class, and both finish by calling cleanup. cleanup trims the table to the 500 rows with the
 * newest timestamps. bulkInsert binds each row inside one transaction, notifies observers of the
 * URI when any row was written, and only then trims.
 */
package be.quanovik.homecontrol.contentproviders;

import android.content.ContentValues;
import android.database.SQLException;
import android.net.Uri;

import be.quanovik.homecontrol.contentproviders.broadcasting.EnergyLiveBroadcaster;
import be.quanovik.homecontrol.utils.Log;

import mobi.zennotix.utils.database.ITPQueryHelper;

public class EnergyLiveContentProvider extends AbstractContentProvider {

    public static final String PROVIDERNAME = "be.quanovik.homecontrol.contentproviders.energylive";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDERNAME);
    private static final int ENERGYLIVE = 1;
    /**
     * Size of the window kept by CLEANUP_QUERY: with 520 rows stored, the 20 with the oldest
     * timestamps are deleted.
     */
    private static final int LIVE_SAMPLES_TO_KEEP = 500;
    // Removes everything but the most recent samples
    private static final String CLEANUP_QUERY = "DELETE FROM " + "energylive" + " WHERE " + "_id" + " NOT IN (" +
            "SELECT " + "_id" + " FROM " + "energylive" +
            " ORDER BY " + "timestamp" + " DESC LIMIT " + LIVE_SAMPLES_TO_KEEP + ")";


    static {
        uriMatcher.addURI(PROVIDERNAME, null, ENERGYLIVE);
    }

    @Override
    protected String getTableName(Uri queryUri) {
        switch (uriMatcher.match(queryUri)) {
            case ENERGYLIVE:
                return "energylive";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + queryUri);
        }
    }

    @Override
    public String getType(Uri queryUri) {
        switch (uriMatcher.match(queryUri)) {
            case ENERGYLIVE:
                return "vnd.android.cursor.dir/" + PROVIDERNAME;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + queryUri);
        }
    }

    /**
     * Inserts a number of values into the database, and returns the number of successfully inserted results
     *
     * @param queryUri   The {@link Uri} pointing to the ContentProvider
     * @param bulkValues An array of ContentValues to be inserted
     * @return The number of successfully inserted values
     */
    @Override
    public int bulkInsert(Uri queryUri, ContentValues[] bulkValues) {
        int inserted = 0;
        ITPQueryHelper queryHelper = new ITPQueryHelper(database, "energylive");
        database.beginTransaction();

        try {
            for (ContentValues values : bulkValues) {
                queryHelper.prepareForReplace();
                // Unboxing into int means a row without channel or value throws
                // NullPointerException. That skips setTransactionSuccessful and rolls back the
                // batch.
                int channel = values.getAsInteger("channel");
                int value = values.getAsInteger("value");
                queryHelper.bind("channel", channel);
                queryHelper.bind("timestamp", values.getAsLong("timestamp"));
                queryHelper.bind("value", value);
                queryHelper.bind("system", values.getAsString("system"));


                if (queryHelper.execute() != -1)
                    inserted++;

                // The broadcaster receives the value whether or not execute succeeded, and before
                // the transaction commits.
                EnergyLiveBroadcaster.getInstance().setValue(value, channel);

            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            queryHelper.close();
        }

        if (inserted > 0)
            getContext().getContentResolver().notifyChange(queryUri, null);

        // Trimming runs after the insert transaction has ended, so a failed trim cannot undo the
        // inserted rows.
        cleanup();

        return inserted;
    }


    @Override
    public Uri insert(Uri queryUri, ContentValues values) {
        // The base insert runs first, so the new row is already present when the table is trimmed.
        Uri result = super.insert(queryUri, values);
        cleanup();
        return result;
    }

    private void cleanup() {
        database.beginTransaction();
        try {
            database.execSQL(CLEANUP_QUERY);
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("EnergyLiveContentProvider", "Failed to do cleanup", e);
        }
        database.endTransaction();
    }

}
