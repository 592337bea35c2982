/*
 * Creates the energychannels table, in which a channel is identified by its id together with its
 * system. On upgrades from version 2 or lower the table is rebuilt empty.
 */
package be.quanovik.homecontrol.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class EnergyChannelsTable extends AbstractTable
{
	public static final String TABLENAME = "energychannels";
	public static final String COLUMN__ID = "_id";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_SYSTEM = "system";
	public static final String COLUMN_LIVE = "live";
	public static final String COLUMN_ENERGY = "energy";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_STARTDATE = "startdate";
	public static final String COLUMN_ENDDATE = "enddate";

	/**
	 * startdate and enddate are stored as TEXT, unlike the INTEGER timestamps used by the energy
	 * data tables.
	 */
	private static final String SQLCREATE = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " (" + COLUMN__ID + " numeric primary key, "
			+ COLUMN_ID + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_SYSTEM + " TEXT, " + COLUMN_LIVE + " INTEGER, " + COLUMN_ENERGY
			+ " INTEGER, " + COLUMN_TYPE + " INTEGER, " + COLUMN_STARTDATE + " TEXT, " + COLUMN_ENDDATE + " TEXT)";


	/**
	 * The index is unique on (id, system): id 3 may exist once for each of two systems, but a
	 * second row for the same pair is a constraint conflict.
	 */
	private static final String SQLINDEXES =
			"CREATE UNIQUE INDEX IF NOT EXISTS idx_energychannels_id_system ON " + TABLENAME + "(id, system);";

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
