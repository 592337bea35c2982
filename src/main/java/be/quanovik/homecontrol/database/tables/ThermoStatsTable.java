/*
 * Describes the thermostats table, which adds five thermostat columns (ecosave, mode, overrule,
 * setpoint, measured) to the identity, name, system, location, sending-flag and sequence columns
 * inherited from the parent class. onCreate builds the table and then an index on sequence, and
 * addPrefix qualifies a column name with the table name. Neither upgrade nor downgrade alters the
 * table.
 */
package be.quanovik.homecontrol.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class ThermoStatsTable extends AbstractActionItemsTable {

	public static final String TABLENAME = "thermostats";
	public static final String COLUMN_THERMOSTAT_ECOSAVE = "thermostat_ecosave";
	public static final String COLUMN_THERMOSTAT_MODE = "thermostat_mode";
	public static final String COLUMN_THERMOSTAT_OVERRULE = "thermostat_overrule";
	public static final String COLUMN_THERMOSTAT_SETPOINT = "thermostat_setpoint";
	public static final String COLUMN_THERMOSTAT_MEASURED = "thermostat_measured";
	
	/**
	 * unique_id is the only UNIQUE column, so inserting a second row with the same unique_id
	 * conflicts, while id may repeat.
	 */
	private static final String SQLCREATE = "CREATE TABLE IF NOT EXISTS " + TABLENAME +
											" (" + COLUMN__ID + " numeric primary key, " +
											COLUMN_ID + " INTEGER, " +
											COLUMN_UNIQUE_ID + " TEXT UNIQUE, " +
											COLUMN_NAME + " TEXT, " +
											COLUMN_ORIGINAL_NAME + " TEXT, " +
											COLUMN_SYSTEM + " TEXT, " +
											COLUMN_THERMOSTAT_ECOSAVE + " INTEGER, " +
											COLUMN_THERMOSTAT_MODE + " INTEGER, " +
											COLUMN_THERMOSTAT_OVERRULE + " INTEGER, " +
											COLUMN_THERMOSTAT_SETPOINT + " INTEGER, " +
											COLUMN_THERMOSTAT_MEASURED + " INTEGER, " +
											COLUMN_LOCATION + " INTEGER, " +
											COLUMN_IS_SENDING + " NUMERIC," +
											COLUMN_SEQUENCE + " INTEGER);";
	
	private static final String INDEX_SEQUENCE = "CREATE INDEX IF NOT EXISTS idx_thermostats_sequence ON thermostats(sequence);";

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQLCREATE);
		db.execSQL(INDEX_SEQUENCE);
	}
	
	/**
	 * For example, addPrefix("sequence") returns "thermostats.sequence", which keeps the column
	 * apart from sequence columns of other tables in a join.
	 */
	public static String addPrefix(String column){
		return TABLENAME + "." + column;
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
	}

}
