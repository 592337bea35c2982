/*
 * Stores tariff records in the tariffs table behind one content URI. The match code is named
 * WEEKPROGRAMS but resolves to the tariffs table and the directory MIME type, and any other URI
 * throws IllegalArgumentException. bulkInsert writes each ContentValues row as a replace inside a
 * single transaction. It notifies observers of the URI when at least one row was written.
 */
package be.quanovik.homecontrol.contentproviders;

import android.content.ContentValues;
import android.net.Uri;

import mobi.zennotix.utils.database.ITPQueryHelper;

public class TariffsContentProvider extends AbstractContentProvider {

    public static final String PROVIDERNAME = "be.quanovik.homecontrol.contentproviders.tariffs";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDERNAME);
    private static final int WEEKPROGRAMS = 1;

    static {
        uriMatcher.addURI(PROVIDERNAME, null, WEEKPROGRAMS);
    }

    @Override
    protected String getTableName(Uri queryUri) {
        switch (uriMatcher.match(queryUri)) {
            case WEEKPROGRAMS:
                return "tariffs";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + queryUri);
        }
    }

    @Override
    public String getType(Uri queryUri) {
        switch (uriMatcher.match(queryUri)) {
            case WEEKPROGRAMS:
                return "vnd.android.cursor.dir/" + PROVIDERNAME;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + queryUri);
        }
    }

    @Override
    public int bulkInsert(Uri queryUri, ContentValues[] bulkValues) {
        int inserted = 0;
        ITPQueryHelper queryHelper = new ITPQueryHelper(database, "tariffs");
        // One transaction covers the batch, so an exception while binding or executing any row
        // rolls back the earlier rows too.
        database.beginTransaction();

        try{
            for (ContentValues values : bulkValues) {
                queryHelper.prepareForReplace();
                queryHelper.bind("tariff1", values.getAsInteger("tariff1"));
                queryHelper.bind("tariff2", values.getAsInteger("tariff2"));
                queryHelper.bind("tariff3", values.getAsInteger("tariff3"));
                queryHelper.bind("tariff4", values.getAsInteger("tariff4"));
                // startdate is read as a Long, while the four tariff columns, energy and
                // weekprogram are read as Integers.
                queryHelper.bind("startdate", values.getAsLong("startdate"));
                queryHelper.bind("energy", values.getAsInteger("energy"));
                queryHelper.bind("weekprogram", values.getAsInteger("weekprogram"));
                queryHelper.bind("system", values.getAsString("system"));


                // Rows for which execute returns -1 are left out of the count without stopping the
                // loop. A count of zero also suppresses the change notification below.
                if (queryHelper.execute() != -1)
                    inserted++;
            }

            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
            queryHelper.close();
        }

        if(inserted > 0)
            getContext().getContentResolver().notifyChange(queryUri, null);

        return inserted;
    }

}
