/*
 * Provides the shared SQLite plumbing for the app's content providers. Each subclass maps a URI to
 * a table name, and the inherited insert, update, delete and query run against that name on one
 * writable database. Changes that touch rows notify observers of the URI, and returned cursors are
 * registered on it so they can reload. All subclasses use one open helper held in a static field,
 * created on first use from the application context.
 */
package be.quanovik.homecontrol.contentproviders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import be.quanovik.homecontrol.database.DatabaseHelper;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

/**
 * Default implentation of a ContentProvider
 * Will act on subclass getTableName to run its queries
 *
 */
public abstract class AbstractContentProvider extends ContentProvider {
    //constants
    private static final String TAG = "AbstractContentProvider";

    //vars
    protected SQLiteDatabase database;
    protected SQLiteOpenHelper databaseHelper;
    /**
     * Static, so every provider in the process shares one helper and therefore one database.
     */
    private static SQLiteOpenHelper mSQLiteOpenHelper;

    //subclass content
    protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        databaseHelper = createSqLiteOpenHelper();
        // Opens the database once at creation; the provider is reported ready only when a database
        // object was obtained.
        database = databaseHelper.getWritableDatabase();
        return database != null;
    }

    protected synchronized SQLiteOpenHelper createSqLiteOpenHelper() {
        // Synchronized so two providers created at the same moment cannot each build their own
        // helper.
        if (mSQLiteOpenHelper == null) {
            mSQLiteOpenHelper = new DatabaseHelper(getContext().getApplicationContext());
        }

        return mSQLiteOpenHelper;
    }

    protected abstract String getTableName(Uri uri);

    @Override
    public Uri insert(Uri uri, ContentValues insertValues) {
        long id = 0;
        String tableName = getTableName(uri);

        try {
            // replaceOrThrow replaces any row that clashes on a unique constraint. A failure is
            // logged and leaves id at 0, so null is returned and nothing is notified.
            id = database.replaceOrThrow(tableName, null, insertValues);
        } catch (SQLException e) {
            e.printStackTrace();
            NikoLog.e(Topic.DB_WRITE, TAG, e.getMessage());
        }

        if (id > 0) {
            Uri _uri = ContentUris.withAppendedId(uri, id);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }

        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        String tableName = getTableName(uri);

        count = database.update(tableName, values, selection, selectionArgs);

        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);

        int count = database.delete(tableName, selection, selectionArgs);

        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        String tableName = getTableName(uri);

        Cursor c = database.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets the cursor's observers reload when a later write notifies this URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

}
