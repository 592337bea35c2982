/*
 * Exposes the energydata table through one content URI and writes batches of samples into it. Only
 * the bare authority URI is registered, so getTableName and getType accept just that URI and throw
 * IllegalArgumentException for any other. bulkInsert binds channel, timestamp, value and system
 * for each row through an ITPQueryHelper inside a single transaction. It then notifies observers
 * of the caller's URI when at least one row went in, and returns the count.
 */
package be.quanovik.homecontrol.contentproviders;

import android.content.ContentValues;
import android.net.Uri;

import be.quanovik.homecontrol.utils.Log;

import mobi.zennotix.utils.database.ITPQueryHelper;

public class EnergyDataContentProvider extends AbstractContentProvider {

    public static final String PROVIDERNAME = "be.quanovik.homecontrol.contentproviders.energydata";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDERNAME);
    private static final int ENERGYDATA = 1;

    static {
        // A null path registers the authority alone, so the bare CONTENT_URI matches and a URI
        // with any appended path does not.
        uriMatcher.addURI(PROVIDERNAME, null, ENERGYDATA);
    }

    @Override
    protected String getTableName(Uri queryUri) {
        switch (uriMatcher.match(queryUri)) {
            case ENERGYDATA:
                return "energydata";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + queryUri);
        }
    }

    @Override
    public String getType(Uri queryUri) {
        switch (uriMatcher.match(queryUri)) {
            case ENERGYDATA:
                return "vnd.android.cursor.dir/" + PROVIDERNAME;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + queryUri);
        }
    }

    @Override
    public int bulkInsert(Uri queryUri, ContentValues[] bulkValues) {
        String tag = "EnergyDownload";

        Log.d(tag, "EnergyDataContentProvider - insert - begin of " + bulkValues.length);
        int inserted = 0;
        ITPQueryHelper queryHelper = new ITPQueryHelper(database, "energydata");
        // All rows share one transaction. If a bind or execute throws, setTransactionSuccessful is
        // skipped and endTransaction in the finally block rolls back every row of the batch.
        database.beginTransaction();

        try{
            for (ContentValues values : bulkValues) {
                queryHelper.prepareForReplace();
                queryHelper.bind("channel", values.getAsInteger("channel"));
                queryHelper.bind("timestamp", values.getAsLong("timestamp"));
                queryHelper.bind("value", values.getAsInteger("value"));
                queryHelper.bind("system", values.getAsString("system"));

                // A result of -1 marks a row that was not written. It is left out of the count but
                // does not stop the loop, so three rows with one failure return 2.
                if (queryHelper.execute() != -1)
                    inserted++;
            }

            database.setTransactionSuccessful();
        }
        finally {
            Log.d(tag, "EnergyDataContentProvider - insert - finally");
            database.endTransaction();
            queryHelper.close();
        }

        if(inserted > 0) {
            getContext().getContentResolver().notifyChange(queryUri, null);
        }

        Log.d(tag, "EnergyDataContentProvider - insert - end");
        return inserted;
    }

}
