/*
 * Each getter asks the private lookup for the column's index, then either returns its default or
 * reads the value at that index. The index is looked up again on every call and the cursor is
 * never moved, so the caller positions it on a row first.
 */
package mobi.zennotix.utils.database;

import android.database.Cursor;

import mobi.zennotix.utils.Log;

/**
 * Reads the columns of the row a {@link Cursor} is positioned on, by column name.
 * A column that is not in the cursor's projection gives 0, null or false instead of an
 * exception, so a model can be filled from a partial projection. A SQL NULL gives the same
 * values, as the {@link Cursor} getters do.
 * The tag argument only labels the log line of a missing column.
 */
public final class DatabaseUtils {

    private static final String TAG = "DatabaseUtils";

    /**
     * Private, so the class is never instantiated and offers only static methods.
     */
    private DatabaseUtils() {
    }

    public static int getInt(Cursor cursor, String column) {
        return getInt(cursor, column, TAG);
    }

    public static int getInt(Cursor cursor, String column, String tag) {
        int index = getColumnIndex(cursor, column, tag);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    public static String getString(Cursor cursor, String column) {
        return getString(cursor, column, TAG);
    }

    public static String getString(Cursor cursor, String column, String tag) {
        int index = getColumnIndex(cursor, column, tag);
        // null here means either a missing column or a SQL NULL, and the caller cannot tell which.
        return index < 0 ? null : cursor.getString(index);
    }

    public static long getLong(Cursor cursor, String column, String tag) {
        int index = getColumnIndex(cursor, column, tag);
        return index < 0 ? 0L : cursor.getLong(index);
    }

    public static float getFloat(Cursor cursor, String column, String tag) {
        int index = getColumnIndex(cursor, column, tag);
        return index < 0 ? 0f : cursor.getFloat(index);
    }

    /**
     * Booleans are stored as 0 or 1, so any value other than 0 is true.
     */
    public static boolean getBoolean(Cursor cursor, String column) {
        // A stored 2 gives true; 0 or a missing column gives false.
        return getInt(cursor, column, TAG) != 0;
    }

    private static int getColumnIndex(Cursor cursor, String column, String tag) {
        int index = cursor.getColumnIndex(column);
        if (index < 0) {
            // Logged at debug level and not thrown, so a missing column shows up only in logcat.
            Log.d(tag, "column '" + column + "' is not in the cursor");
        }
        return index;
    }
}
