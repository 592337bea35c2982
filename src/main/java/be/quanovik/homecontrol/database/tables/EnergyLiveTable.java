/*
 * Creates the energylive table with the same columns as energydata but without a unique key, so
 * repeated samples for the same channel and timestamp are all kept. Upgrades from version 2 or
 * lower drop the table and recreate it empty.
 */
package be.quanovik.homecontrol.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class EnergyLiveTable extends AbstractTable
{
	public static final String TABLENAME = "energylive";
	public static final String COLUMN__ID = "_id";
	public static final String COLUMN_CHANNEL = "channel";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_VALUE = "value";
	public static final String COLUMN_SYSTEM = "system";

	/**
	 * MIN and MAX expressions over value, meant as projection columns in aggregate queries.
	 */
	public static final String SELECTION_MINVALUE = "MIN(" + COLUMN_VALUE + ")";
	public static final String SELECTION_MAXVALUE = "MAX(" + COLUMN_VALUE + ")";

	private static final String SQLCREATE = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " (" + COLUMN__ID + " numeric primary key, "
			+ COLUMN_CHANNEL + " INTEGER, " + COLUMN_TIMESTAMP + " INTEGER, " + COLUMN_VALUE + " INTEGER, " + COLUMN_SYSTEM + " TEXT)";

	private static final String SQLINDEXES =
			"CREATE INDEX IF NOT EXISTS idx_energylive_channel ON " + TABLENAME + "(channel); "
			+ "CREATE INDEX IF NOT EXISTS idx_energylive_timestamp ON " + TABLENAME + "(timestamp); "
			+ "CREATE INDEX IF NOT EXISTS idx_energylive_system ON " + TABLENAME + "(system);";

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase)
	{
		sqliteDatabase.execSQL(SQLCREATE);
		sqliteDatabase.execSQL(SQLINDEXES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldversion, int newversion)
	{
		if (oldversion <= 2)
		{
			// Drops every stored live sample; only the empty schema comes back.
			sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
			onCreate(sqliteDatabase);
		}

	}

	@Override
	public void onDowngrade(SQLiteDatabase sqliteDatabase, int oldversion, int newversion)
	{
	}
}
