/*
 * Creates the alarms table with a non-unique index on id, type and system; on upgrades from
 * version 2 or lower it drops the table and recreates it empty.
 */
package be.quanovik.homecontrol.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class AlarmTable extends AbstractTable
{
	public static final String TABLENAME = "alarms";
	public static final String COLUMN__ID = "_id";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_CONFIRMED = "confirmed";
	public static final String COLUMN_SYSTEM = "system";


	private static final String SQLCREATE = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
			+ COLUMN__ID + " numeric primary key, "
			+ COLUMN_ID + " INTEGER, "
			+ COLUMN_TYPE + " INTEGER, "
			+ COLUMN_TIMESTAMP + " INTEGER, "
			+ COLUMN_MESSAGE + " TEXT, "
			+ COLUMN_CONFIRMED + " INTEGER, "
			+ COLUMN_SYSTEM + " TEXT"
			+ ");";

	/**
	 * The index is not unique, so several alarms with the same id, type and system can be stored
	 * side by side.
	 */
	private static final String SQLINDEXES =
			"CREATE INDEX IF NOT EXISTS idx_alarms_id_type_system ON " + TABLENAME + "(id, type, system);";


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
			// Every stored alarm is lost by this drop; only the empty schema comes back.
			sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
			onCreate(sqliteDatabase);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase sqliteDatabase, int oldversion, int newversion)
	{
		// DO NOTHING
	}
}
