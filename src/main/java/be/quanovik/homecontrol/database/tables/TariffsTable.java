/*
 * Holds the column names and create statement for the tariffs table, where each row carries four
 * tariff values, a start date, energy, a week program and a system. onCreate builds the table, an
 * upgrade from version 2 or lower runs a drop statement followed by onCreate, and downgrades do
 * nothing.
 */
package be.quanovik.homecontrol.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * A class that creates the tarrifs table
 */
public class TariffsTable extends AbstractTable {
	
	public static final String TABLENAME = "tariffs";
	public static final String COLUMN__ID = "_id";
	public static final String COLUMN_TARRIF1 = "tariff1";
	public static final String COLUMN_TARRIF2 = "tariff2";
	public static final String COLUMN_TARRIF3 = "tariff3";
	public static final String COLUMN_TARRIF4 = "tariff4";
	public static final String COLUMN_STARTDATE = "startdate";
	public static final String COLUMN_ENERGY = "energy";
	public static final String COLUMN_WEEKPROGRAM = "weekprogram";
	public static final String COLUMN_SYSTEM = "system";
	
	/**
	 * _id is numeric, not INTEGER, so it is a plain primary key rather than a rowid alias, and its
	 * value comes from the caller.
	 */
	private static final String SQLCREATE = "CREATE TABLE IF NOT EXISTS " + TABLENAME + 
			" (" + COLUMN__ID + " numeric primary key, " + 
			COLUMN_TARRIF1 + " INTEGER, " + 
			COLUMN_TARRIF2 + " INTEGER, " + 
			COLUMN_TARRIF3 + " INTEGER, " + 
			COLUMN_TARRIF4 + " INTEGER, " + 
			COLUMN_STARTDATE + " INTEGER, " +
			COLUMN_ENERGY + " INTEGER, " +
			COLUMN_WEEKPROGRAM + " INTEGER, " +
			COLUMN_SYSTEM + " TEXT);";

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQLCREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// Only databases whose old version is 2 or lower take this branch; since SQLCREATE uses IF
		// NOT EXISTS, the onCreate call creates the tariffs table only when it is absent and
		// otherwise leaves existing rows as they are.
		if(oldVersion <= 2){
			database.execSQL("DROP TABLE IF EXISTS tarrifs");
			onCreate(database);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase database, int oldVersion,
                            int newVersion) {
	}
	
	

}
