/*
 * Holds one aggregated energy value for a channel, tagged with a tariff, a time period, a graph
 * type and a system, and converts it to and from database rows and Android Parcels. The period and
 * type enums are stored as their ordinal ints in both forms. They are rebuilt with
 * Constants.Period.fromOrdinal and Constants.GraphType.fromOrdinal, so the order of those enum
 * constants is part of the stored format. The tariff is kept as a plain int whose values line up
 * with the nested Tariff enum.
 */
package be.quanovik.homecontrol.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import be.quanovik.homecontrol.energy.utils.Constants;

import mobi.zennotix.utils.ITPParcelable;
import mobi.zennotix.utils.ITPParcelableCreator;
import mobi.zennotix.utils.database.DatabaseUtils;

public class EnergyHistory extends AbstractDatabaseObject implements ITPParcelable
{
	/**
	 * These codes match the ordinals of the nested Tariff enum below (DAY 1, NIGHT 2, PEAK 3),
	 * with 0 left for UNKNOWN.
	 */
	public static final int TARIFF_DAY = 1;
	public static final int TARIFF_NIGHT = 2;
	public static final int TARIFF_PEAK = 3;

	private int						channel;
	private int						tariff;
	private long					timestamp;
	private Constants.GraphType		type;
	private float					value;
	private Constants.Period		period;
	private String 					system;
	
	public EnergyHistory() {

	}
	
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
	
	public int getTariff()
	{
		return tariff;
	}
	
	public void setTariff(int _tariff)
	{
		tariff = _tariff;
	}
	
	public long getTimestamp()
	{
		return timestamp;
	}
	
	public void setTimestamp(long _timestamp)
	{
		timestamp = _timestamp;
	}
	public Constants.GraphType getType()
	{
		return type;
	}
	public void setType(Constants.GraphType _type)
	{
		type = _type;
	}
	public float getValue()
	{
		return value;
	}
	public void setValue(float _value)
	{
		value = _value;
	}

	public Constants.Period getPeriod()
	{
		return period;
	}

	public void setPeriod(Constants.Period _period)
	{
		period = _period;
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
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(_id);
		dest.writeInt(channel);
		// period and type must be non-null here, since their ordinal() is called directly; the
		// same holds in getContentValues.
		dest.writeInt(period.ordinal());
		dest.writeInt(tariff);
		dest.writeLong(timestamp);
		dest.writeInt(type.ordinal());
		dest.writeFloat(value);
		dest.writeString(system);
	}
	
	@Override
	public void readFromParcel(Parcel source)
	{
		_id = source.readInt();
		channel = source.readInt();
		period = Constants.Period.fromOrdinal(source.readInt());
		tariff = source.readInt();
		timestamp = source.readLong();
		type = Constants.GraphType.fromOrdinal(source.readInt());
		value = source.readFloat();
		system = source.readString();
	}
	
	public enum Tariff
	{
		UNKNOWN,
		DAY,
		NIGHT,
		PEAK;
		
		/**
		 * Out-of-range input falls back to UNKNOWN instead of throwing: fromOrdinal(2) gives
		 * NIGHT, while fromOrdinal(4) or fromOrdinal(-1) gives UNKNOWN.
		 */
		public static Tariff fromOrdinal(int ordinal){
			Tariff[] values = Tariff.values();
			if(ordinal < 0 || ordinal >= values.length){
				return UNKNOWN;
			}
			
			return values[ordinal];
		}
	}
	
	@Override
	public void constructFromCursor(Cursor c)
	{
		_id = DatabaseUtils.getInt(c, "_id", "energyhistory");
		channel = DatabaseUtils.getInt(c, "channel", "energyhistory");
		// Column names here match the keys in getContentValues, except _id, which is only read.
		period = Constants.Period.fromOrdinal(DatabaseUtils.getInt(c, "period", "energyhistory"));
		tariff = DatabaseUtils.getInt(c, "tariff", "energyhistory");
		timestamp = DatabaseUtils.getLong(c, "timestamp", "energyhistory");
		type = Constants.GraphType.fromOrdinal(DatabaseUtils.getInt(c, "type", "energyhistory"));
		value = DatabaseUtils.getFloat(c, "value", "energyhistory");
		system = DatabaseUtils.getString(c, "system", "energyhistory");
	}
	
	@Override
	public ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();
		values.put("channel", channel);
		values.put("period", period.ordinal());
		values.put("tariff", tariff);
		values.put("timestamp", timestamp);
		values.put("type", type.ordinal());
		values.put("value", value);
		values.put("system", system);
		
		return values;
	}
	
	@Override
	public String toString(){
		// Only channel, value and timestamp appear, for example "channel = 3;value = 1.5;timestamp
		// = 1000"; tariff, period, type and system are left out.
		String channelString = "channel = " + channel;
		String valueString = "value = " + value;
		String timestampString = "timestamp = " + timestamp;
		
		return channelString + ";" + valueString + ";" + timestampString;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	public static Parcelable.Creator<EnergyHistory> CREATOR = new ITPParcelableCreator<EnergyHistory>(EnergyHistory.class);
}
