/*
 * Defines the SQLite schema for the locations table and its index on sequence, and creates both in
 * onCreate. For databases at version 2 or lower, an upgrade drops the table and builds it again
 * empty, so its rows are discarded; downgrades leave it as it is.
 */
package be.quanovik.homecontrol.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class LocationsTable extends AbstractTable {

	public static final String TABLENAME = "locations";
	public static final String TABLENAME_PREFIX = "l";
	public static final String COLUMN__ID = "_id";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_UNIQUE_ID = "unique_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_ORIGINAL_NAME = "original_name";
	public static final String COLUMN_SYSTEM = "system";
	public static final String COLUMN_ICON = "icon";
	public static final String COLUMN_SEQUENCE = "sequence";

	/**
	 * Because _id is declared numeric rather than INTEGER, it is not an alias of the SQLite rowid,
	 * so ids are stored as supplied instead of being assigned. A second row with an existing
	 * unique_id violates the UNIQUE constraint, and a row inserted without an icon gets -1.
	 */
	private static final String SQLCREATE = "CREATE TABLE IF NOT EXISTS " + TABLENAME +
			" (" + COLUMN__ID + " numeric primary key, " +
			COLUMN_ID + " INTEGER, " +
			COLUMN_UNIQUE_ID + " TEXT UNIQUE, " +
			COLUMN_NAME + " TEXT, " +
			COLUMN_ORIGINAL_NAME + " TEXT, " +
			COLUMN_SYSTEM + " TEXT, " +
			COLUMN_ICON + " INTEGER DEFAULT -1, " +
			COLUMN_SEQUENCE + " INTEGER);";
	
	private static final String INDEX_SEQUENCE = "CREATE INDEX IF NOT EXISTS idx_locations_sequence ON locations(sequence);";

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQLCREATE);
		// The index is built after the table because it references the sequence column, and IF NOT
		// EXISTS lets onCreate run again after a drop without error.
		db.execSQL(INDEX_SEQUENCE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if(oldVersion <= 2){
			database.execSQL("DROP TABLE IF EXISTS locations");
			onCreate(database);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}

}
