/*
 * Stores alarms in the alarms table under one URI. A bulk load swaps the whole table for the given
 * rows inside one transaction, single inserts replace on conflict, and queries default to newest
 * first. Update, delete and query run through the base provider, which looks up the table name
 * from getTableName.
 */
package be.quanovik.homecontrol.contentproviders;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import mobi.zennotix.utils.StringUtils;
import mobi.zennotix.utils.database.ITPQueryHelper;

public class AlarmContentProvider extends AbstractContentProvider {

    //constants
    private static final String TAG = "AlarmContentProvider";
    public static final String PROVIDERNAME = "be.quanovik.homecontrol.contentproviders.alarm";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDERNAME);

    private static final int ALARMS = 1;

    static {
        uriMatcher.addURI(PROVIDERNAME, null, ALARMS);
    }

    @Override
    protected String getTableName(Uri uri) {
        String retVal;

        switch (uriMatcher.match(uri)) {
            case ALARMS:
                retVal = "alarms";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return retVal;
    }

    @Override
    public String getType(Uri uri) {
        String retVal;

        switch (uriMatcher.match(uri)) {
            case ALARMS:
                retVal = "vnd.android.cursor.dir/" + PROVIDERNAME;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return retVal;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = 0;
        String tableName = getTableName(uri);

        try {
            // Unlike the base insert, success returns the provider URI itself rather than one with
            // the row id appended, and notifies that same URI.
            id = database.replaceOrThrow(tableName, null, values);
        } catch (SQLException e) {
            e.printStackTrace();
            NikoLog.e(Topic.DB_WRITE, TAG, e.getMessage());
        }

        if (id > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        return null;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int added = 0;

        ITPQueryHelper queryHelper = new ITPQueryHelper(database, "alarms");
        database.beginTransaction();
        // Deletes every existing alarm inside the transaction, so the table ends up holding only
        // this batch. If an insert throws, the rollback restores the old alarms as well.
        database.delete("alarms", null, null);

        try {
            for (ContentValues contentValues : values) {
                queryHelper.prepareForInsert();
                queryHelper.bind("id", contentValues.getAsInteger("id"));
                queryHelper.bind("type", contentValues.getAsInteger("type"));
                queryHelper.bind("timestamp", contentValues.getAsLong("timestamp"));
                queryHelper.bind("message", contentValues.getAsString("message"));
                // confirmed must be present, because getAsBoolean returns a Boolean and unboxing
                // null throws; true is stored as 1 and false as 0.
                queryHelper.bind("confirmed", contentValues.getAsBoolean("confirmed") ? 1 : 0);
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

        // Observers are notified only when at least one row was inserted, so an empty batch clears
        // the table without a notification.
        if (added > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return added;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = super.update(uri, values, selection, selectionArgs);

        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With no sort order given, alarms come back by timestamp, latest first.
        if (StringUtils.isEmpty(sortOrder)) {
            sortOrder = "timestamp" + " DESC";
        }

        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
