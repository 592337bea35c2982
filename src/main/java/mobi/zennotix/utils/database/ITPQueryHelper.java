/*
 * Wraps one InsertHelper for one table. Each bind looks its column up by name, binds NULL for a
 * null value and otherwise unboxes it, and execute runs the row that was prepared and bound. Calls
 * go prepareFor..., then the binds, then execute, once per row; close ends the use of the helper.
 */
package mobi.zennotix.utils.database;

import android.database.DatabaseUtils.InsertHelper;
import android.database.sqlite.SQLiteDatabase;

/**
 * Binds the columns of a bulk insert by name, on top of the framework's {@link InsertHelper}.
 * <pre>
 * helper.prepareForReplace();
 * helper.bind("name", name);
 * long rowId = helper.execute();
 * </pre>
 * Every prepareFor... call clears the bindings of the previous row, so a column that is not
 * bound is written as NULL, or as its declared default. A row that fails gives -1 from
 * {@link #execute()}. An unknown column name throws IllegalArgumentException.
 */
@SuppressWarnings("deprecation")
public class ITPQueryHelper {

    private final InsertHelper insertHelper;

    public ITPQueryHelper(SQLiteDatabase database, String table) {
        insertHelper = new InsertHelper(database, table);
    }

    /**
     * Prepares a plain INSERT for the next row.
     */
    public void prepareForInsert() {
        // A plain INSERT fails on a UNIQUE or PRIMARY KEY clash, so execute then gives -1 instead
        // of replacing the row.
        insertHelper.prepareForInsert();
    }

    /**
     * Prepares an INSERT OR REPLACE for the next row: a row that clashes with a UNIQUE or
     * PRIMARY KEY column is replaced.
     */
    public void prepareForReplace() {
        insertHelper.prepareForReplace();
    }

    /**
     * Same as {@link #prepareForReplace()}. The key is the value of the table's UNIQUE column,
     * which INSERT OR REPLACE already resolves on.
     */
    public void prepareForReplace(String uniqueKey) {
        insertHelper.prepareForReplace();
    }

    /**
     * A literal null matches all four bind overloads and does not compile, so cast it, as in
     * bind("name", (String) null).
     */
    public void bind(String column, Integer value) {
        int index = insertHelper.getColumnIndex(column);
        if (value == null) {
            insertHelper.bindNull(index);
        } else {
            insertHelper.bind(index, value.intValue());
        }
    }

    public void bind(String column, Long value) {
        int index = insertHelper.getColumnIndex(column);
        if (value == null) {
            insertHelper.bindNull(index);
        } else {
            insertHelper.bind(index, value.longValue());
        }
    }

    public void bind(String column, Float value) {
        int index = insertHelper.getColumnIndex(column);
        if (value == null) {
            insertHelper.bindNull(index);
        } else {
            insertHelper.bind(index, value.floatValue());
        }
    }

    public void bind(String column, String value) {
        int index = insertHelper.getColumnIndex(column);
        if (value == null) {
            insertHelper.bindNull(index);
        } else {
            insertHelper.bind(index, value);
        }
    }

    /**
     * Runs the prepared row.
     *
     * @return the rowid of the row, or -1 when SQLite refused it.
     */
    public long execute() {
        // After each execute, call prepareFor... again before binding the next row.
        return insertHelper.execute();
    }

    public void close() {
        // Ends the use of the wrapped InsertHelper; make no more calls on this helper after it.
        insertHelper.close();
    }
}
