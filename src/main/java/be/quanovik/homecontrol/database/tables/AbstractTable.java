/*
 * The contract every table class fulfils: DatabaseHelper calls these three methods on each
 * registered table with the database it is creating, upgrading or downgrading.
 */
package be.quanovik.homecontrol.database.tables;

import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractTable
{
	public abstract void onCreate(SQLiteDatabase sqliteDatabase);

	public abstract void onUpgrade(SQLiteDatabase sqliteDatabase, int oldversion, int newversion);

	public abstract void onDowngrade(SQLiteDatabase sqliteDatabase, int oldversion, int newversion);
}
