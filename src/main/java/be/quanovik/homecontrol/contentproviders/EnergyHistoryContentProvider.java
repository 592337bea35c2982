/*
 * Stores energy history records in the energyhistory table behind a single content URI.
 * getTableName and getType resolve only the bare authority URI and reject any other with
 * IllegalArgumentException. bulkInsert writes each ContentValues row as a replace of channel,
 * tariff, timestamp, type, value, period and system, all inside one transaction. It returns how
 * many executes did not report -1.
 */
package be.quanovik.homecontrol.contentproviders;

import android.content.ContentValues;
import android.net.Uri;

import mobi.zennotix.utils.database.ITPQueryHelper;

public class EnergyHistoryContentProvider extends AbstractContentProvider {

    public static final String PROVIDERNAME = "be.quanovik.homecontrol.contentproviders.energyhistory";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDERNAME);
    private static final int ENERGYHISTORY = 1;

    static {
        uriMatcher.addURI(PROVIDERNAME, null, ENERGYHISTORY);
    }

    @Override
    protected String getTableName(Uri queryUri) {
        switch (uriMatcher.match(queryUri)) {
            case ENERGYHISTORY:
                return "energyhistory";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + queryUri);
        }
    }

    @Override
    public String getType(Uri queryUri) {
        switch (uriMatcher.match(queryUri)) {
            case ENERGYHISTORY:
                return "vnd.android.cursor.dir/" + PROVIDERNAME;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + queryUri);
        }
    }

    @Override
    public int bulkInsert(Uri queryUri, ContentValues[] bulkValues) {

        int inserted = 0;
        ITPQueryHelper queryHelper = new ITPQueryHelper(database, "energyhistory");
        // Opening the transaction before the loop means an exception in any row leaves it
        // unmarked, so endTransaction rolls back the whole batch, including rows already executed.
        database.beginTransaction();

        try{
            for (ContentValues values : bulkValues) {
                queryHelper.prepareForReplace();
                queryHelper.bind("channel", values.getAsInteger("channel"));
                queryHelper.bind("tariff", values.getAsInteger("tariff"));
                queryHelper.bind("timestamp", values.getAsLong("timestamp"));
                queryHelper.bind("type", values.getAsInteger("type"));
                // value is read as a Float here, while the other energy providers read their value
                // column as an Integer.
                queryHelper.bind("value", values.getAsFloat("value"));
                queryHelper.bind("period", values.getAsInteger("period"));
                queryHelper.bind("system", values.getAsString("system"));

                // Rows whose execute returns -1 are left out of the count, but the loop continues
                // with the next row.
                if (queryHelper.execute() != -1)
                    inserted++;
            }

            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
            queryHelper.close();
        }

        return inserted;
    }

}
