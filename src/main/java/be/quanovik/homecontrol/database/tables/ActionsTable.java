/*
 * Holds the action rows that form the first part of the action-items view, adding value, value2,
 * value3 and extras to the shared columns. The table is created with an index on sequence. It is
 * dropped and rebuilt only when upgrading from version 2 or lower.
 */
package be.quanovik.homecontrol.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class ActionsTable extends AbstractActionItemsTable
{
	public static final String TABLENAME = "actions";

	public static final String COLUMN_VALUE = "value";
	public static final String COLUMN_VALUE2 = "value2";
	public static final String COLUMN_VALUE3 = "value3";
	public static final String COLUMN_EXTRAS = "extras";

	/**
	 * Because unique_id is UNIQUE, inserting a second row with the same non-null unique_id is a
	 * constraint conflict; SQLite still allows several null values.
	 */
	private static final String SQLCREATE = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
            + AbstractActionItemsTable.COLUMN__ID + " numeric primary key, "
			+ AbstractActionItemsTable.COLUMN_ID + " INTEGER, "
            + AbstractActionItemsTable.COLUMN_UNIQUE_ID + " TEXT UNIQUE, "
			+ AbstractActionItemsTable.COLUMN_NAME + " TEXT, "
			+ AbstractActionItemsTable.COLUMN_ORIGINAL_NAME + " TEXT, "
			+ AbstractActionItemsTable.COLUMN_SYSTEM + " TEXT, "
			+ AbstractActionItemsTable.COLUMN_TYPE + " INTEGER, "
			+ COLUMN_VALUE + " INTEGER, "
			+ COLUMN_VALUE2 + " INTEGER, "
			+ COLUMN_VALUE3 + " INTEGER, "
			+ AbstractActionItemsTable.COLUMN_LOCATION + " INTEGER, "
			+ AbstractActionItemsTable.COLUMN_IS_SENDING + " NUMERIC, "
			+ COLUMN_EXTRAS + " TEXT,"
			+ AbstractActionItemsTable.COLUMN_SEQUENCE + " INTEGER"
			+ ");";

	/**
	 * IF NOT EXISTS lets onCreate run again during every upgrade without failing.
	 */
	private static final String INDEX_SEQUENCE =
			"CREATE INDEX IF NOT EXISTS idx_actions_sequence ON " + TABLENAME + "(" + AbstractActionItemsTable.COLUMN_SEQUENCE
			+ ");";

	public static String addPrefix(String columnName)
	{
		return TABLENAME + "." + columnName;
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase)
	{
		sqliteDatabase.execSQL(SQLCREATE);
		sqliteDatabase.execSQL(INDEX_SEQUENCE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldversion, int newversion)
	{
		if (oldversion <= 2)
		{
			// Dropping discards every stored action; old favorites survive only because
			// FavoriteActionsTable reads them earlier in the same upgrade.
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
