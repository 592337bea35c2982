/*
 * Stores favorites as references to an item by kind, item id and system, plus a display order, and
 * migrates favorites from older schemas. A unique index makes each (type, action_id, system)
 * combination a single favorite. Upgrades from version 2 or lower copy the rows that the old
 * actions table flagged with location -1 into this table. Upgrades from any version below 14 add
 * the orderId column when it is missing, and both steps can run, in that order, within one
 * upgrade.
 */
package be.quanovik.homecontrol.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import be.quanovik.homecontrol.database.DatabaseHelper;

import mobi.zennotix.utils.database.DatabaseUtils;

public class FavoriteActionsTable extends AbstractTable
{
	public static final String TABLENAME = "favoriteactions";

	public static final String COLUMN__ID = "_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_ACTIONID = "action_id";
	public static final String COLUMN_SYSTEM = "system";
	public static final String COLUMN_ORDER = "orderId";

	/**
	 * _id autoincrements, and any row inserted without an orderId gets -1.
	 */
	private static final String SQLCREATE = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
			+ COLUMN__ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_TYPE + " NUMERIC, "
			+ COLUMN_ACTIONID + " NUMERIC, "
			+ COLUMN_SYSTEM + " TEXT, "
			+ COLUMN_ORDER + " NUMERIC DEFAULT -1"
			+ ");";

	private static final String SQLINDEXES =
			"CREATE UNIQUE INDEX IF NOT EXISTS idx_favoriteactions_type_actionid_system ON " + TABLENAME + " ("
			+ COLUMN_TYPE + ", " + COLUMN_ACTIONID + ", " + COLUMN_SYSTEM + ");";

	/**
	 * Kind codes stored in the type column; they differ from the item type codes of the
	 * action-items view, where 6 and 7 mark the two thermostat kinds.
	 */
	public static final int TYPE_ACTION = 0;
	public static final int TYPE_THERMOSTAT = 1;
	public static final int TYPE_THERMOSTATHVAC = 2;

	public static String addPrefix(String columnName)
	{
		return TABLENAME + "." + columnName;
	}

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
			migrateFavorites(sqliteDatabase);
		}
		// Upgrading from 2 first creates the table with orderId in migrateFavorites, so
		// migrateToOrdered then finds the column and returns; upgrading from 10 alters the
		// existing table instead.
		if (oldversion < 14 )
		{
			migrateToOrdered(sqliteDatabase);
		}
	}

	private void migrateToOrdered( SQLiteDatabase sqliteDatabase)
	{
		// Probing first keeps ALTER TABLE from failing on a duplicate column when the table was
		// just created with orderId.
		if (DatabaseHelper.columnExists(sqliteDatabase, FavoriteActionsTable.TABLENAME, FavoriteActionsTable.COLUMN_ORDER))
		{
			return;
		}

		// Existing favorites receive the column default of -1.
		sqliteDatabase.execSQL("ALTER TABLE " + TABLENAME + " ADD COLUMN " + COLUMN_ORDER + " NUMERIC DEFAULT -1");
	}

	/**
	 * Old versions of the actions table marked favorites with location -1.
	 * Move all these favorites to this table.
	 */
	protected void migrateFavorites(SQLiteDatabase sqliteDatabase)
	{
		// Makes sure the target table and its unique index exist before any rows are copied in.
		new FavoriteActionsTable().onCreate(sqliteDatabase);

		String columnId = "id";
		String columnType = "type";
		String columnSystem = "system";

		// Reads the flagged rows before ActionsTable drops the actions table later in the same
		// upgrade.
		Cursor cursor = sqliteDatabase.query(ActionsTable.TABLENAME,
				new String[]{columnId, columnType, columnSystem}, ActionsTable.COLUMN_LOCATION + " = ?",
				new String[]{"-1"}, null, null, null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				// One ContentValues object is reused for every row and cleared at the start of
				// each pass.
				ContentValues values = new ContentValues();
				do
				{
					int actionId = DatabaseUtils.getInt(cursor, columnId, "old_actions");
					int oldType = DatabaseUtils.getInt(cursor, columnType, "old_actions");
					String system = DatabaseUtils.getString(cursor, columnSystem, "old_actions");

					values.clear();
					values.put(COLUMN_ACTIONID, actionId);
					values.put(COLUMN_SYSTEM, system);

					// determine new type: action, thermostat or HVAC thermostat
					int type = TYPE_ACTION;
					// Types 6 and 7 are the codes the action-items view gives to thermostat and
					// HVAC thermostat rows; any other type becomes a plain action.
					if( oldType == 6 )
					{
						type = TYPE_THERMOSTAT;
					}
					else if( oldType == 7 )
					{
						type = TYPE_THERMOSTATHVAC;
					}

					values.put(COLUMN_TYPE, type);
					// replace deletes any existing row with the same type, action_id and system
					// before inserting, so duplicates in the old data collapse into a single
					// favorite.
					sqliteDatabase.replace(TABLENAME, null, values);
				} while (cursor.moveToNext());
			}

			cursor.close();
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase sqliteDatabase, int oldversion, int newversion)
	{
	}
}
