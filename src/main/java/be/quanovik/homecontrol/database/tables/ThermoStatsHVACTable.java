/*
 * Describes the thermostatshvac table. The identity, name, system, location, sending-flag and
 * sequence columns are inherited from the parent class, and this class adds nine HVAC state
 * columns such as setpoint, fan speed, measured value and power. onCreate builds the table and
 * then an index on sequence, and addPrefix qualifies a column with the table name for queries that
 * combine tables. Upgrades and downgrades leave the schema unchanged, so an edit to SQLCREATE
 * reaches only newly created databases.
 */
package be.quanovik.homecontrol.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class ThermoStatsHVACTable extends AbstractActionItemsTable {

	public static final String TABLENAME = "thermostatshvac";
	public static final String COLUMN_THERMOSTATHVAC_ECOSAVE = "thermostathvac_ecosave";
	public static final String COLUMN_THERMOSTATHVAC_PROTECT = "thermostathvac_protect";
	public static final String COLUMN_THERMOSTATHVAC_MODE = "thermostathvac_mode";
	public static final String COLUMN_THERMOSTATHVAC_OVERRULE = "thermostathvac_overrule";
	public static final String COLUMN_THERMOSTATHVAC_SETPOINT = "thermostathvac_setpoint";
	public static final String COLUMN_THERMOSTATHVAC_FANSPEED = "thermostathvac_fanspeed";
	public static final String COLUMN_THERMOSTATHVAC_MEASURED = "thermostathvac_measured";
	public static final String COLUMN_THERMOSTATHVAC_SETPOINT_STATE = "thermostathvac_setpoint_state";
	public static final String COLUMN_THERMOSTATHVAC_POWER = "thermostathvac_power";
	
	/**
	 * Only unique_id is UNIQUE, so two rows may share id but not unique_id; every HVAC value is
	 * stored as an INTEGER.
	 */
	private static final String SQLCREATE = "CREATE TABLE IF NOT EXISTS " + TABLENAME +
											" (" + COLUMN__ID + " numeric primary key, " +
											COLUMN_ID + " INTEGER, " +
											COLUMN_UNIQUE_ID + " TEXT UNIQUE, " +
											COLUMN_NAME + " TEXT, " +
											COLUMN_ORIGINAL_NAME + " TEXT, " +
											COLUMN_SYSTEM + " TEXT, " +
											COLUMN_THERMOSTATHVAC_ECOSAVE + " INTEGER, " +
                                            COLUMN_THERMOSTATHVAC_PROTECT + " INTEGER, " +
                                            COLUMN_THERMOSTATHVAC_MODE + " INTEGER, " +
                                            COLUMN_THERMOSTATHVAC_OVERRULE + " INTEGER, " +
											COLUMN_THERMOSTATHVAC_SETPOINT + " INTEGER, " +
                                            COLUMN_THERMOSTATHVAC_FANSPEED + " INTEGER, " +
                                            COLUMN_THERMOSTATHVAC_MEASURED + " INTEGER, " +
											COLUMN_THERMOSTATHVAC_SETPOINT_STATE + " INTEGER, " +
                                            COLUMN_THERMOSTATHVAC_POWER + " INTEGER, " +
											COLUMN_LOCATION + " INTEGER, " +
											COLUMN_IS_SENDING + " NUMERIC," +
											COLUMN_SEQUENCE + " INTEGER);";
	
	private static final String INDEX_SEQUENCE = "CREATE INDEX IF NOT EXISTS idx_thermostatshvac_sequence ON thermostatshvac(sequence);";

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQLCREATE);
		db.execSQL(INDEX_SEQUENCE);
	}
	
	/**
	 * For example, addPrefix("name") returns "thermostatshvac.name", which keeps the column
	 * unambiguous when a join also selects a name column from another table.
	 */
	public static String addPrefix(String column){
		return TABLENAME + "." + column;
	}

	/**
	 * No migration runs here, so an existing database keeps the columns it was created with even
	 * if SQLCREATE gains new ones.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

}
