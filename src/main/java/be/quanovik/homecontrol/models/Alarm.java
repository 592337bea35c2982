/*
 * Model of an alarm message that is built from server JSON, stored as a local database row and
 * passed between components in a Parcel. constructFromJSON, constructFromCursor and readFromParcel
 * each fill the fields on their own. The JSON path leaves system and _id unchanged, so those come
 * only from the cursor, a parcel or the setters. Identity rests on id alone in both equals and
 * hashCode.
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
import mobi.zennotix.utils.StringUtils;
import mobi.zennotix.utils.database.DatabaseUtils;

public class Alarm extends AbstractDatabaseObject implements ITPParcelable, ITPJsonObject
{
	private int id;
	private int type;
	private String message;
	/**
	 * Stays 0 when the JSON alarm carries no date.
	 */
	private long timestamp;
	private boolean confirmed;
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

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp( long timestamp )
	{
		this.timestamp = timestamp;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage( String message )
	{
		this.message = message;
	}

	public boolean isConfirmed()
	{
		return confirmed;
	}

	public void setConfirmed( boolean confirmed )
	{
		this.confirmed = confirmed;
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
	public int hashCode()
	{
		// For id 5 this gives 31 * 1 + 5 = 36, so alarms with equal ids hash alike, as equals
		// requires.
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( obj == null )
		{
			return false;
		}
		// Because getClass is compared rather than using instanceof, an instance of a subclass
		// never equals a plain Alarm, even when the ids match.
		if( getClass() != obj.getClass() )
		{
			return false;
		}
		Alarm other = (Alarm) obj;
		if( id != other.id )
		{
			return false;
		}
		return true;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		// Parcel values are read back by position, so this order must match readFromParcel
		// exactly; confirmed travels as 1 or 0.
		dest.writeInt( this._id );
		dest.writeInt( this.id );
		dest.writeString( this.message );
		dest.writeLong( this.timestamp );
		dest.writeInt( this.type );
		dest.writeInt( this.confirmed ? 1 : 0 );
		dest.writeString( this.system );
	}

	@Override
	public void readFromParcel( Parcel in )
	{
		this._id = in.readInt();
		this.id = in.readInt();
		this.message = in.readString();
		this.timestamp = in.readLong();
		this.type = in.readInt();
		// Any positive int is read as confirmed.
		this.confirmed = in.readInt() > 0;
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

		this.id = JsonUtils.getInt( object, "id" );
		// The JSON key text fills message.
		this.message = JsonUtils.getString( object, "text" );
		String date = JsonUtils.getString( object, "date" );
		// An empty or missing date leaves timestamp at 0 instead of calling DateUtils.parseDate.
		this.timestamp = !StringUtils.isEmpty( date ) ? DateUtils.parseDate( date ) : 0;
		this.type = JsonUtils.getInt( object, "type" );
		// Any confirmed value above zero counts as confirmed.
		this.confirmed = JsonUtils.getInt( object, "confirmed" ) > 0;
	}

	@Override
	public void constructFromCursor( Cursor cursor )
	{
		// Reads every column getContentValues writes, plus _id, passing the table name alarms with
		// each column.
		this._id = DatabaseUtils.getInt( cursor, "_id", "alarms" );
		this.id = DatabaseUtils.getInt( cursor, "id", "alarms" );
		this.message = DatabaseUtils.getString( cursor, "message", "alarms" );
		this.timestamp = DatabaseUtils.getLong( cursor, "timestamp", "alarms" );
		this.type = DatabaseUtils.getInt( cursor, "type", "alarms" );
		this.confirmed = DatabaseUtils.getInt( cursor, "confirmed", "alarms" ) > 0;
		this.system = DatabaseUtils.getString( cursor, "system", "alarms" );
	}

	@Override
	public ContentValues getContentValues()
	{
		// _id is left out. confirmed is put as a boolean, and constructFromCursor reads it back as
		// an int, treating anything above zero as true.
		ContentValues result = new ContentValues();

		result.put( "id", id );
		result.put( "message", message );
		result.put( "timestamp", timestamp );
		result.put( "type", type );
		result.put( "confirmed", confirmed );
		result.put( "system", system );

		return result;
	}

	/**
	 * Parcelable creator Android uses to rebuild Alarm instances from a Parcel.
	 */
	public static Parcelable.Creator<Alarm> CREATOR = new ITPParcelableCreator<Alarm>( Alarm.class );

	@Override
	public int describeContents()
	{
		return 0;
	}


}
