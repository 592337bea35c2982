/*
 * Creates the energyhistory table of values per channel, tariff, type and period, with the values
 * stored as REAL, unlike the INTEGER values of the data and live tables. onCreate creates the
 * table and then runs each statement from SQLINDEXES in turn. Upgrades from version 2 or lower
 * drop the table and recreate it empty.
 */
package be.quanovik.homecontrol.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class EnergyHistoryTable extends AbstractTable
{
	public static final String TABLENAME = "energyhistory";
	public static final String COLUMN__ID = "_id";
	public static final String COLUMN_CHANNEL = "channel";
	public static final String COLUMN_TARIFF = "tariff";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_VALUE = "value";
	public static final String COLUMN_PERIOD = "period";
	public static final String COLUMN_SYSTEM = "system";

	private static final String SQLCREATE = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
			+ COLUMN__ID + " numeric primary key, "
			+ COLUMN_CHANNEL + " INTEGER, "
			+ COLUMN_TARIFF + " INTEGER, "
			+ COLUMN_TIMESTAMP + " INTEGER, "
			+ COLUMN_TYPE + " INTEGER, "
			+ COLUMN_VALUE + " REAL, "
			+ COLUMN_PERIOD + " INTEGER, "
			+ COLUMN_SYSTEM + " TEXT"
			+ ")";


	/**
	 * Kept as an array so each statement goes to its own execSQL call. The unique key covers
	 * channel, tariff, timestamp, type and period but not system, so two rows that differ only in
	 * system conflict.
	 */
	private static final String[] SQLINDEXES = new String[]
			{
					"CREATE INDEX IF NOT EXISTS idx_energyhistory_system ON " + TABLENAME + "(system);",
					"CREATE INDEX IF NOT EXISTS idx_energyhistory_channel ON " + TABLENAME + "(channel);",
					"CREATE INDEX IF NOT EXISTS idx_energyhistory_timestamp ON " + TABLENAME + "(timestamp);",
					"CREATE INDEX IF NOT EXISTS idx_energyhistory_type ON " + TABLENAME + "(type);",
					"CREATE INDEX IF NOT EXISTS idx_energyhistory_tperiod ON " + TABLENAME + "(period);",
					"CREATE UNIQUE INDEX IF NOT EXISTS idx_energyhistory_unique ON " + TABLENAME
							+ "(channel, tariff, timestamp, type, period);"
			};

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase)
	{
		sqliteDatabase.execSQL(SQLCREATE);
		// The indexes run only after SQLCREATE, because each one refers to the table.
		for (String sqlindex : SQLINDEXES)
		{
			sqliteDatabase.execSQL(sqlindex);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldversion, int newversion)
	{
		if (oldversion <= 2)
		{
			sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
			onCreate(sqliteDatabase);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase sqliteDatabase, int oldversion, int newversion)
	{
	}
}
