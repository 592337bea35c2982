/*
 * Holds the energy channel list in the energychannels table under a single URI. bulkInsert
 * replaces the whole table with the given channels in one transaction, and notifies observers when
 * any row was written. Query, update, delete and insert come from the base provider and use the
 * same table name.
 */
package be.quanovik.homecontrol.contentproviders;

import android.content.ContentValues;
import android.net.Uri;

import mobi.zennotix.utils.database.ITPQueryHelper;

public class EnergyChannelsContentProvider extends AbstractContentProvider {
    //constants
    public static final String PROVIDERNAME = "be.quanovik.homecontrol.contentproviders.energychannels";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDERNAME);

    private static final int ENERGYCHANNELS = 1;

    static {
        uriMatcher.addURI(PROVIDERNAME, null, ENERGYCHANNELS);
    }

    @Override
    protected String getTableName(Uri uri) {
        String retVal;

        switch (uriMatcher.match(uri)) {
            case ENERGYCHANNELS:
                retVal = "energychannels";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return retVal;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int added = 0;

        ITPQueryHelper queryHelper = new ITPQueryHelper(database, "energychannels");
        database.beginTransaction();
        // Clearing the table inside the transaction means a failed batch rolls back to the
        // previous channels rather than leaving the table empty or half-filled.
        database.delete("energychannels", null, null);

        try {
            for (ContentValues contentValues : values) {
                queryHelper.prepareForInsert();
                queryHelper.bind("id", contentValues.getAsInteger("id"));
                queryHelper.bind("name", contentValues.getAsString("name"));
                // live must be present, as unboxing a null Boolean throws; true is stored as 1 and
                // false as 0.
                queryHelper.bind("live", contentValues.getAsBoolean("live") ? 1 : 0);
                queryHelper.bind("energy", contentValues.getAsString("energy"));
                queryHelper.bind("type", contentValues.getAsString("type"));
                // Start and end dates are stored as the strings supplied, without parsing.
                queryHelper.bind("startdate", contentValues.getAsString("startdate"));
                queryHelper.bind("enddate", contentValues.getAsString("enddate"));
                queryHelper.bind("system", contentValues.getAsString("system"));

                final long insertId = queryHelper.execute();
                if (insertId != -1) {
                    added++;
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            queryHelper.close();
        }

        if (added > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return added;
    }

    @Override
    public String getType(Uri uri) {
        String retVal;

        switch (uriMatcher.match(uri)) {
            case ENERGYCHANNELS:
                retVal = "vnd.android.cursor.dir/" + PROVIDERNAME;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return retVal;
    }

}
