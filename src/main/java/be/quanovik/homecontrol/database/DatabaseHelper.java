/*
 * Opens the app's SQLite database and passes each of the open helper's lifecycle callbacks on to a
 * fixed list of table objects. On first creation each table creates its schema, and then the
 * combined action-items view is created. On upgrade each table migrates itself first, and onCreate
 * then runs again. Because the shown create statements use IF NOT EXISTS, that second onCreate
 * only adds the tables, indexes or views still missing. The order in getTables is the order of
 * every create and migration step, and columnExists lets a migration probe the live schema before
 * it alters it.
 */
package be.quanovik.homecontrol.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import be.quanovik.homecontrol.database.tables.AbstractActionItemsTable;
import be.quanovik.homecontrol.database.tables.AbstractTable;
import be.quanovik.homecontrol.database.tables.ActionsTable;
import be.quanovik.homecontrol.database.tables.AlarmTable;
import be.quanovik.homecontrol.database.tables.EnergyChannelsTable;
import be.quanovik.homecontrol.database.tables.EnergyDataTable;
import be.quanovik.homecontrol.database.tables.EnergyHistoryTable;
import be.quanovik.homecontrol.database.tables.EnergyLiveTable;
import be.quanovik.homecontrol.database.tables.FavoriteActionsTable;
import be.quanovik.homecontrol.database.tables.LocationsTable;
import be.quanovik.homecontrol.database.tables.TariffsTable;
import be.quanovik.homecontrol.database.tables.ThermoStatsHVACTable;
import be.quanovik.homecontrol.database.tables.ThermoStatsTable;
import be.quanovik.homecontrol.database.tables.VdsButtonTable;
import be.quanovik.homecontrol.database.tables.VdsTable;
import be.quanovik.homecontrol.database.tables.VideoRecordingTable;
import be.quanovik.homecontrol.database.tables.WeekProgramsTable;

public class DatabaseHelper extends SQLiteOpenHelper
{
	protected static final String DATABASENAME = "HomeControl.db";
	/**
	 * Raising this makes the framework call onUpgrade with the stored version;
	 * FavoriteActionsTable adds its orderId column for any stored version below 14.
	 */
	protected static final int DATABASEVERSION = 14;

	/**
	 * Built lazily by getTables and kept for the helper's lifetime, so every callback walks the
	 * same instances in the same order.
	 */
	protected AbstractTable[] tables;

	public DatabaseHelper(Context context)
	{
		super(context, DATABASENAME, null, DATABASEVERSION);
	}

	protected DatabaseHelper(Context context, String databasename, Object object, int version)
	{
		super(context, databasename, null, version);
	}

	protected AbstractTable[] getTables()
	{
		if (tables == null)
		{

			// FavoriteActionsTable comes before ActionsTable so that, when upgrading from version
			// 2 or lower, it copies the favorites out of the actions table before ActionsTable
			// drops and recreates it.
			tables = new AbstractTable[]{new FavoriteActionsTable(), new ActionsTable(), new AlarmTable(), new EnergyChannelsTable(),
					new EnergyDataTable(), new EnergyHistoryTable(), new LocationsTable(), new TariffsTable(), new WeekProgramsTable(),
					new ThermoStatsTable(), new ThermoStatsHVACTable(), new EnergyLiveTable(), new VdsTable(), new VdsButtonTable(),
					new VideoRecordingTable()};
		}
		return tables;
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase)
	{
		// Tables come first; the view created afterwards selects from actions, thermostatshvac and
		// thermostats.
		for (AbstractTable table : getTables())
		{
			table.onCreate(sqliteDatabase);
		}
		// create view too
		AbstractActionItemsTable.createView(sqliteDatabase);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldversion, int newversion)
	{
		for (AbstractTable table : getTables())
		{
			table.onUpgrade(sqliteDatabase, oldversion, newversion);
		}
		// If upgrading from version 3 or 4 to 5 or higher, create the view
		if ((oldversion == 3 || oldversion == 4) && newversion >= 5)
		{
			AbstractActionItemsTable.createView(sqliteDatabase);
		}
		// Re-running onCreate after the migrations adds any table, index or view not yet present
		// and leaves existing ones untouched.
		onCreate(sqliteDatabase);

	}

	@Override
	public void onDowngrade(SQLiteDatabase sqliteDatabase, int oldversion, int newversion)
	{
		for (AbstractTable table : getTables())
		{
			table.onDowngrade(sqliteDatabase, oldversion, newversion);
		}
	}

	/**
	 * Check if a column exists in a table.
	 * 
	 * @param db
	 *            open database
	 * @param table
	 *            table name
	 * @param column
	 *            column name
	 * @return true if the column is listed by PRAGMA table_info; false otherwise or on error
	 */
	public static boolean columnExists(SQLiteDatabase db, String table, String column)
	{
		try
		{
			Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			try
			{
				// No rows means the table is missing, which is reported as false.
				if (!c.moveToFirst()) return false;
				int nameIndex = c.getColumnIndex("name"); // 1 in PRAGMA table_info
				if (nameIndex < 0) nameIndex = 1;
				do
				{
					// String.equals is case-sensitive, so "OrderId" would not match a column named
					// "orderId".
					if (column.equals(c.getString(nameIndex))) return true;
				} while (c.moveToNext());
			}
			finally
			{
				c.close();
			}
		}
		catch (Exception e)
		{
			// treat a failed lookup as a missing column
		}
		return false;
	}
}
