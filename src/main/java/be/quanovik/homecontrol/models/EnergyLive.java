/*
 * Holds one live energy sample (channel, timestamp and integer value) and copies it between a
 * database cursor, ContentValues and an Android Parcel. It has the same shape as EnergyData
 * without the system field, and passes the table name "energylive" when reading columns.
 */
package be.quanovik.homecontrol.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import mobi.zennotix.utils.ITPParcelable;
import mobi.zennotix.utils.ITPParcelableCreator;
import mobi.zennotix.utils.database.DatabaseUtils;

public class EnergyLive extends AbstractDatabaseObject implements ITPParcelable
{
	private int		channel;
	private long	timestamp;
	private int		value;
	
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
	
	@Override
	public void constructFromCursor(Cursor c)
	{
		// _id comes back from the row but is left out of getContentValues, so the values built
		// there carry no _id.
		_id = DatabaseUtils.getInt(c, "_id", "energylive");
		channel = DatabaseUtils.getInt(c, "channel", "energylive");
		timestamp = DatabaseUtils.getLong(c, "timestamp", "energylive");
		value = DatabaseUtils.getInt(c, "value", "energylive");
	}

	@Override
	public ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();
		values.put("channel", channel);
		values.put("timestamp", timestamp);
		values.put("value", value);
		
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
		// The order here must match readFromParcel exactly, since a Parcel holds no field names.
		dest.writeInt(_id);
		dest.writeInt(channel);
		dest.writeLong(timestamp);
		dest.writeInt(value);
	}
	
	@Override
	public void readFromParcel(Parcel source)
	{
		_id = source.readInt();
		channel = source.readInt();
		timestamp = source.readLong();
		value = source.readInt();
	}
	
	public static Parcelable.Creator<EnergyLive> CREATOR = new ITPParcelableCreator<EnergyLive>(EnergyLive.class);
}
