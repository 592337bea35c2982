/*
 * Defines and creates the vdsbutton table, which stores per-button rows keyed by vid and bid with
 * a name, metadata and a subscribed flag; no migration runs on upgrade or downgrade.
 */
package be.quanovik.homecontrol.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class VdsButtonTable extends AbstractTable {

	public static final String TABLENAME = "vdsbutton";
	public static final String COLUMN__ID = "_id";
	public static final String COLUMN_VID = "vid";
	public static final String COLUMN_BID = "bid";
	public static final String COLUMN_BNAME = "bname";
	public static final String COLUMN_METADATA = "metadata";
	public static final String COLUMN_SUBSCRIBED = "subscribed";
	
	/**
	 * AUTOINCREMENT makes SQLite assign increasing _id values and never reuse the id of a deleted
	 * row; vid and bid have no UNIQUE constraint, so duplicate pairs are accepted.
	 */
	private static final String SQLCREATE = "CREATE TABLE IF NOT EXISTS " + TABLENAME +
			" (" + COLUMN__ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			COLUMN_VID + " TEXT, " +
			COLUMN_BID + " TEXT, " +
			COLUMN_BNAME + " TEXT, " +
			COLUMN_METADATA + " TEXT, " +
			COLUMN_SUBSCRIBED + " INTEGER);";

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQLCREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
	}

}
