/*
 * Defines and creates the weekprograms table, where each row gives a program number, start and end
 * values, a tariff, a line index, energy and a system. An upgrade from version 2 or lower drops
 * and recreates the table, discarding its rows; downgrades do nothing.
 */
package be.quanovik.homecontrol.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * A class that creates the weekprograms table
 */
public class WeekProgramsTable extends AbstractTable {
	
	public static final String TABLENAME = "weekprograms";
	public static final String COLUMN__ID = "_id";
	public static final String COLUMN_PROGRAM = "program";
	public static final String COLUMN_START = "start";
	public static final String COLUMN_END = "end";
	public static final String COLUMN_TARIFF = "tariff";
	public static final String COLUMN_LINEINDEX = "lineindex";
	public static final String COLUMN_ENERGY = "energy";
	public static final String COLUMN_SYSTEM = "system";
	
	/**
	 * _id is numeric rather than INTEGER, so it is not a rowid alias and must be supplied by the
	 * caller; every other column except system is INTEGER.
	 */
	private static final String SQLCREATE = "CREATE TABLE IF NOT EXISTS " + TABLENAME + 
			" (" + COLUMN__ID + " numeric primary key, " + 
			COLUMN_PROGRAM + " INTEGER, " + 
			COLUMN_START + " INTEGER, " + 
			COLUMN_END + " INTEGER, " + 
			COLUMN_TARIFF + " INTEGER, " + 
			COLUMN_LINEINDEX + " INTEGER, " + 
			COLUMN_ENERGY + " INTEGER, " +
            COLUMN_SYSTEM + " TEXT);";
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQLCREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Only old versions 2 and below are rebuilt; from version 3 upward the table and its rows
		// stay as they are.
		if(oldVersion <= 2){
			database.execSQL("DROP TABLE IF EXISTS weekprograms");
			onCreate(database);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase database, int oldVersion,
                            int newVersion) {
	}
}
