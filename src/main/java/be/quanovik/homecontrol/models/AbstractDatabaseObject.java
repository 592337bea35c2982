package be.quanovik.homecontrol.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Base for objects kept in the local database. _id stays 0 until it is read from a cursor or
 * parcel.
 */
public abstract class AbstractDatabaseObject
{
	protected int _id = 0; //ID of the item in the local database

	public abstract ContentValues getContentValues();

	public abstract void constructFromCursor( Cursor cursor );
}
