/*
 * Model of an energy metering channel, identified by id, with a kind of energy, a channel role, a
 * live-data flag and a date range. It is filled from server JSON, written to and read from the
 * local energychannels table, and passed between components as a Parcel. The JSON path sets
 * neither _id nor system, so those come from the database, a parcel or setSystem. hasData reports
 * whether both ends of the date range are set.
 */
package be.quanovik.homecontrol.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import be.quanovik.homecontrol.utils.DateUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import mobi.zennotix.json.ITPJsonObject;
import mobi.zennotix.json.utils.JsonUtils;
import mobi.zennotix.utils.ITPParcelable;
import mobi.zennotix.utils.ITPParcelableCreator;
import mobi.zennotix.utils.database.DatabaseUtils;

public class EnergyChannel extends AbstractDatabaseObject implements ITPParcelable, ITPJsonObject
{
	public static Parcelable.Creator<EnergyChannel> CREATOR = new ITPParcelableCreator<EnergyChannel>( EnergyChannel.class );

	/**
	 * Named codes for the energy field; nothing in this class checks that energy holds one of
	 * them.
	 */
	public static final int ENERGY_ELECTRICITY = 0;
	public static final int ENERGY_GAS = 1;
	public static final int ENERGY_WATER = 2;

	/**
	 * Named codes for the type field; as with energy, no value is checked against them here.
	 */
	public static final int TYPE_GLOBAL = 0;
	public static final int TYPE_SUBMEASUREMENT = 1;
	public static final int TYPE_PRODUCER = 2;

	/**
	 * Server channel number, taken from the JSON key channel, and the basis of equals and
	 * hashCode.
	 */
	protected int id;
	protected String name;
	protected int energy;
	protected int type;
	/**
	 * True when the live value read from JSON or the database is above zero.
	 */
	protected boolean supportsLive;
	/**
	 * Both dates come from DateUtils.parseDateUtc in the JSON path; hasData treats 0 or any
	 * negative value as unset.
	 */
	protected long startDate;
	protected long endDate;
	private String system;

	public long get_id()
	{
		return _id;
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public int getEnergy()
	{
		return energy;
	}

	public void setEnergy( int energy )
	{
		this.energy = energy;
	}

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	public boolean isSupportsLive()
	{
		return supportsLive;
	}

	public void setSupportsLive( boolean supportsLive )
	{
		this.supportsLive = supportsLive;
	}

	public long getStartDate()
	{
		return startDate;
	}

	public void setStartDate( long startDate )
	{
		this.startDate = startDate;
	}

	public long getEndDate()
	{
		return endDate;
	}

	public void setEndDate( long endDate )
	{
		this.endDate = endDate;
	}

	public String getSystem()
	{
		return system;
	}

	public void setSystem( String system )
	{
		this.system = system;
	}

	@Override
	public boolean equals( Object object )
	{
		// Channels are equal when their ids match; because instanceof is used, a subclass instance
		// with the same id counts as equal too.
		return object != null && object instanceof EnergyChannel && ( (EnergyChannel) object ).getId() == this.getId();
	}

	@Override
	public int hashCode()
	{
		// Returning the id itself keeps equal channels hashing alike; for example id 7 hashes to
		// 7.
		return getId();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		// Parcel values are read back by position, so this order must match readFromParcel exactly
		// even though it differs from the column order; supportsLive travels as 1 or 0.
		dest.writeInt( this._id );
		dest.writeInt( this.id );
		dest.writeString( this.name );
		dest.writeLong( this.startDate );
		dest.writeLong( this.endDate );
		dest.writeInt( this.supportsLive ? 1 : 0 );
		dest.writeInt( this.energy );
		dest.writeInt( this.type );
		dest.writeString( this.system );
	}

	@Override
	public void readFromParcel( Parcel in )
	{
		this._id = in.readInt();
		this.id = in.readInt();
		this.name = in.readString();
		this.startDate = in.readLong();
		this.endDate = in.readLong();
		// Any positive int reads as live.
		this.supportsLive = in.readInt() > 0;
		this.energy = in.readInt();
		this.type = in.readInt();
		this.system = in.readString();
	}

	@Override
	public void constructFromJSON( JsonElement json )
	{
		if( !json.isJsonObject() )
		{
			throw new IllegalArgumentException( "Cannot contstruct action from a JSON different from JsonObject" );
		}

		JsonObject object = json.getAsJsonObject();

		// The JSON key channel carries the id.
		this.id = JsonUtils.getInt( object, "channel" );
		// Dates arrive as strings and are converted by DateUtils.parseDateUtc.
		this.startDate = DateUtils.parseDateUtc( JsonUtils.getString( object, "startdate" ) );
		this.endDate = DateUtils.parseDateUtc( JsonUtils.getString( object, "enddate" ) );
		this.energy = JsonUtils.getInt( object, "energy" );
		this.name = JsonUtils.getString( object, "name" );
		this.supportsLive = JsonUtils.getInt( object, "live" ) > 0;
		this.type = JsonUtils.getInt( object, "type" );
	}

	@Override
	public void constructFromCursor( Cursor cursor )
	{
		// Every column is looked up with the table name energychannels, and _id is read along with
		// the columns getContentValues writes.
		this._id = DatabaseUtils.getInt( cursor, "_id", "energychannels" );
		this.id = DatabaseUtils.getInt( cursor, "id", "energychannels" );
		this.startDate = DatabaseUtils.getLong( cursor, "startdate", "energychannels" );
		this.endDate = DatabaseUtils.getLong( cursor, "enddate", "energychannels" );
		this.energy = DatabaseUtils.getInt( cursor, "energy", "energychannels" );
		this.name = DatabaseUtils.getString( cursor, "name", "energychannels" );
		this.supportsLive = DatabaseUtils.getInt( cursor, "live", "energychannels" ) > 0;
		this.type = DatabaseUtils.getInt( cursor, "type", "energychannels" );
		this.system = DatabaseUtils.getString( cursor, "system", "energychannels" );
	}

	@Override
	public ContentValues getContentValues()
	{
		// _id is left out. live is put as a boolean, and constructFromCursor reads it back with
		// getInt, treating anything above zero as true.
		ContentValues result = new ContentValues();

		result.put( "enddate", endDate );
		result.put( "energy", energy );
		result.put( "id", id );
		result.put( "live", supportsLive );
		result.put( "name", name );
		result.put( "startdate", startDate );
		result.put( "type", type );
		result.put( "system", system );

		return result;
	}

	@Override
	public String toString()
	{
		// Lists every field except _id, which helps tell channels apart when debugging.
		return "EnergyChannel{" +
				"id=" + id +
				", name='" + name + '\'' +
				", energy=" + energy +
				", type=" + type +
				", supportsLive=" + supportsLive +
				", startDate=" + startDate +
				", endDate=" + endDate +
				", system='" + system + '\'' +
				'}';
	}

	public boolean hasData()
	{
		// Both dates must be positive; for example a startDate of 0 gives false whatever endDate
		// holds.
		return startDate > 0 && endDate > 0;
	}
}
