/*
 * Holds one energy reading and moves it between a database cursor, ContentValues and an Android
 * Parcel; the reading is a channel, a timestamp, an integer value and a system string.
 * constructFromCursor and getContentValues map the same four data columns. The parcel methods also
 * carry _id, so a copy passed through a Parcel keeps its row key.
 */
package be.quanovik.homecontrol.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import mobi.zennotix.utils.ITPParcelable;
import mobi.zennotix.utils.ITPParcelableCreator;
import mobi.zennotix.utils.database.DatabaseUtils;

public class EnergyData extends AbstractDatabaseObject implements ITPParcelable
{
	private int		channel;
	private long	timestamp;
	private int		value;
	private String  system;
	
	public long get_id()
	{
		return _id;
	}
	
	public int getChannel()
	{
		return channel;
	}
	public void setChannel(int _channel)
	{
		channel = _channel;
	}
	public long getTimestamp()
	{
		return timestamp;
	}
	public void setTimestamp(long _timestamp)
	{
		timestamp = _timestamp;
	}
	public int getValue()
	{
		return value;
	}
	public void setValue(int _value)
	{
		value = _value;
	}
	
	public String getSystem()
	{
		return system;
	}
	public void setSystem(String _system)
	{
		system = _system;
	}
	
	@Override
	public void constructFromCursor(Cursor c)
	{
		// Every column is looked up by name, with the table name "energydata" passed along. _id is
		// read here, but getContentValues does not write it back.
		_id = DatabaseUtils.getInt(c, "_id", "energydata");
		channel = DatabaseUtils.getInt(c, "channel", "energydata");
		timestamp = DatabaseUtils.getLong(c, "timestamp", "energydata");
		value = DatabaseUtils.getInt(c, "value", "energydata");				
		system = DatabaseUtils.getString(c, "system", "energydata");
	}

	@Override
	public ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();
		values.put("channel", channel);
		values.put("timestamp", timestamp);
		values.put("value", value);
		values.put("system", system);
		
		return values;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Fields are written in a fixed order that readFromParcel reads back one for one. Adding
		// or moving a field in only one of the two methods shifts every later read.
		dest.writeInt(_id);
		dest.writeInt(channel);
		dest.writeLong(timestamp);
		dest.writeInt(value);
		dest.writeString(system);
	}

	@Override
	public void readFromParcel(Parcel source)
	{
		_id = source.readInt();
		channel = source.readInt();
		timestamp = source.readLong();
		value = source.readInt();
		system = source.readString();
	}
	
	public static Parcelable.Creator<EnergyData> CREATOR = new ITPParcelableCreator<EnergyData>(EnergyData.class);
}
