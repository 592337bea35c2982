/*
 * Defines the vds table, which holds one row per vid with its name, a preview image stored as a
 * BLOB, several address columns, a button count, an action id and an online flag. onCreate builds
 * the table, every upgrade rebuilds it empty, and a downgrade rebuilds it only when coming from
 * version 13.
 */
package be.quanovik.homecontrol.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * A class that creates the vds table
 */
public class VdsTable extends AbstractTable {

	public static final String TABLENAME = "vds";

	public static final String COLUMN_VID = "vid";
	public static final String COLUMN__ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PREVIEW = "preview";
	public static final String COLUMN_ADDRESS = "address";
	public static final String COLUMN_IP_ADDRESS = "ip_address";
	public static final String COLUMN_RTSP_ADDRESS = "rtsp_address";
	public static final String COLUMN_BUTTONCOUNT = "buttoncount";
	public static final String COLUMN_ACTION = "action_id";
	public static final String COLUMN_ONLINE = "online";

	private static final String SQLCREATE = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " (" +
			COLUMN__ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_VID + " TEXT, " +
			COLUMN_NAME + " TEXT, " +
			COLUMN_PREVIEW + " BLOB, " +
			COLUMN_ADDRESS + " TEXT, " +
			COLUMN_IP_ADDRESS + " TEXT, " +
			COLUMN_RTSP_ADDRESS + " TEXT, " +
			COLUMN_BUTTONCOUNT + " INTEGER, " +
			COLUMN_ACTION + " numeric, " +
			COLUMN_ONLINE + " INTEGER);";

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQLCREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// This runs for every upgrade whatever the version numbers, so all stored rows, including
		// preview images, are lost each time the database version rises.
		db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// A downgrade from version 13 rebuilds the table empty; from any other version the table
		// and its rows are kept unchanged.
		if(oldVersion == 13){
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
			onCreate(sqLiteDatabase);
		}
	}

}
