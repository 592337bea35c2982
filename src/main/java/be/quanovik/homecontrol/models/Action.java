/*
 * Concrete action that adds three integer values and a free-form extras string to the base item's
 * fields. Data arrives from JSON through constructFromJSON, is stored with getContentValues and
 * reloaded with constructFromCursor, and is passed between components as a Parcel. Each override
 * calls the base method first and then handles its own fields, keeping the same order on write and
 * read. For BLINDS and JALOUZIE, extras holds the JSON state that BlindsAction reads to track
 * movement.
 */
package be.quanovik.homecontrol.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mobi.zennotix.json.ITPJsonObject;
import mobi.zennotix.json.utils.JsonUtils;
import mobi.zennotix.utils.ITPParcelableCreator;
import mobi.zennotix.utils.database.DatabaseUtils;

public class Action extends AbstractActionItem implements ITPJsonObject
{
	/**
	 * Parcelable creator Android uses to rebuild Action instances from a Parcel.
	 */
	public static Parcelable.Creator<Action> CREATOR = new ITPParcelableCreator<Action>( Action.class );

	private int value;
	private int value2;
	private int value3;
	private String extras = "";

	public Action()
	{
		super();
	}

	public String getExtras()
	{
		return extras;
	}

	public JsonObject getExtrasAsJson()
	{
		// Returns null unless extras parses to a JSON object; a parse failure on malformed text is
		// not caught here.
		JsonParser parser = new JsonParser();
		JsonElement element = parser.parse( extras );
		if( element != null && element.isJsonObject() )
		{
			return element.getAsJsonObject();
		}
		else
		{
			return null;
		}
	}

	public void setExtras( String extras )
	{
		this.extras = extras;
	}

	public int getValue()
	{
		return value;
	}

	public void setValue( int value )
	{
		this.value = value;
	}

	public int getValue2()
	{
		return value2;
	}

	public void setValue2( int value2 )
	{
		this.value2 = value2;
	}

	public int getValue3()
	{
		return value3;
	}

	public void setValue3( int value3 )
	{
		this.value3 = value3;
	}

	@Override
	public void constructFromCursor( Cursor cursor )
	{
		super.constructFromCursor( cursor );
		// Type is read here because the base cursor method skips it; these reads pass the table
		// name actions along with each column.
		type = AbstractActionItem.Type.fromInt( DatabaseUtils.getInt( cursor, "type", "actions" ) );
		value = DatabaseUtils.getInt( cursor, "value", "actions" );
		value2 = DatabaseUtils.getInt( cursor, "value2", "actions" );
		value3 = DatabaseUtils.getInt( cursor, "value3", "actions" );
		extras = DatabaseUtils.getString( cursor, "extras", "actions" );
	}

	@Override
	public ContentValues getContentValues()
	{
		ContentValues result = super.getContentValues();

		// A null type is stored as UNKNOWN, that is -1.
		if( type != null )
		{
			result.put( "type", this.type.toInt() );
		}
		else
		{
			result.put( "type", AbstractActionItem.Type.UNKNOWN.toInt() );
		}
		result.put( "value", value );
		result.put( "value2", value2 );
		result.put( "value3", value3 );
		result.put( "extras", extras );

		return result;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		super.writeToParcel( dest, flags );
		dest.writeInt( value );
		dest.writeInt( value2 );
		dest.writeInt( value3 );
		dest.writeString( extras );
	}

	@Override
	public void readFromParcel( Parcel in )
	{
		super.readFromParcel( in );
		value = in.readInt();
		value2 = in.readInt();
		value3 = in.readInt();
		extras = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void constructFromJSON( JsonElement json )
	{
		if( !json.isJsonObject() )
		{
			throw new IllegalArgumentException( "Cannot contstruct action from a JSON different from JsonObject" );
		}

		JsonObject object = json.getAsJsonObject();

		// The JSON name fills originalName rather than name, so getName shows it until a user name
		// is set.
		this.id = JsonUtils.getInt( object, "id" );
		this.originalName = JsonUtils.getString( object, "name" );
		this.type = AbstractActionItem.Type.fromInt( JsonUtils.getInt( object, "type" ) );
		this.location = JsonUtils.getInt( object, "location" );

		// The JSON key is value1, while the database column for the same field is value.
		this.value = JsonUtils.getInt( object, "value1" );
		this.value2 = JsonUtils.getInt( object, "value2" );
		this.value3 = JsonUtils.getInt( object, "value3" );

		// Items built from JSON get sequence 255.
		this.sequence = 0xff;
		// Joins id, the enum name of type, location and the current system; for example id 12,
		// DIMMER, location 3 and system "" give "12_DIMMER_3_". The system must therefore be set
		// before this call to be part of the key.
		uniqueId = id + "_" + type + "_" + location + "_" + system;

		//blinds start out not moving
		if( type == AbstractActionItem.Type.JALOUZIE || type == AbstractActionItem.Type.BLINDS )
		{
			// For blinds the incoming extras are ignored and replaced by {"state":253}; NOT_MOVING
			// adds no start fields.
			extras = BlindsAction.createBlindsExtras( BlindsAction.NOT_MOVING ).toString();
		}
		else
		{
			this.extras = JsonUtils.getString( object, "extras" );
		}

	}

	@Override
	public String toString()
	{
		return "Action{" +
				"value=" + value +
				", value2=" + value2 +
				", value3=" + value3 +
				", extras='" + extras + '\'' +
				'}';
	}
}
