/*
 * Base model for a controllable home action that moves between two stored forms: a local database
 * row (getContentValues and constructFromCursor) and an Android Parcel (writeToParcel and
 * readFromParcel), with the Type enum mapping action kinds to integer codes. Action calls these
 * base methods first and then handles its own fields, so the base fields come first in its parcels
 * and rows. The static factory reads the row's type column to choose which subclass to build, then
 * lets that subclass fill itself from the same cursor. The type field is written to parcels but is
 * neither stored nor read by the database methods here; Action adds the type column.
 */
package be.quanovik.homecontrol.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import mobi.zennotix.utils.ITPParcelable;
import mobi.zennotix.utils.StringUtils;
import mobi.zennotix.utils.database.DatabaseUtils;

public abstract class AbstractActionItem extends AbstractDatabaseObject implements ITPParcelable
{
	/**
	 * The item's own id, separate from the inherited _id row key; equals and hashCode are based on
	 * it.
	 */
	protected int id;
	protected String uniqueId = "";
	protected int location;
	/**
	 * A user-set name; getName returns it unless StringUtils.isEmpty reports it empty, in which
	 * case originalName is returned instead.
	 */
	protected String name = "";
	protected String originalName = "";
	protected Type type = Type.UNKNOWN;
	protected String system = "";
	protected boolean sending;
	protected int sequence;

	/**
	 * Returns the inherited int _id widened to long.
	 */
	public long get_id()
	{
		return _id;
	}

	/**
	 * Id of the action
	 *
	 * @return
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * Id of the action
	 *
	 * @param id
	 */
	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return StringUtils.isEmpty(this.name) ? originalName : name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUniqueId()
	{
		return uniqueId;
	}

	public void setUniqueId(String uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	/**
	 * Id of the location where the action is
	 *
	 * @return
	 */
	public Integer getLocation()
	{
		return location;
	}

	/**
	 * Id of the location where the action is
	 *
	 * @param location
	 */
	public void setLocation(int location)
	{
		this.location = location;
	}

	public String getSystem()
	{
		return system;
	}

	public void setSystem(String system)
	{
		this.system = system;
	}

	public boolean isSending()
	{
		return sending;
	}

	public void setSending(boolean sending)
	{
		this.sending = sending;
	}

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	public int getSequence()
	{
		return sequence;
	}

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	@Override
	public ContentValues getContentValues()
	{
		// Only the columns common to every action go in here; type is left for the subclass to
		// add, and _id is not included.
		ContentValues result = new ContentValues();

		//don't add the _id
		result.put( "id", id );
		result.put( "location", location );
		result.put( "name", name );
		result.put( "original_name", originalName );
		result.put( "is_sending", sending );
		result.put( "system", system );
		result.put( "unique_id", uniqueId );
		result.put( "sequence", sequence );

		return result;
	}

	@Override
	public void constructFromCursor( Cursor cursor )
	{
		// Reads the same columns getContentValues writes, plus _id; type is not read here.
		this._id = DatabaseUtils.getInt( cursor, "_id" );
		this.id = DatabaseUtils.getInt( cursor, "id" );
		this.uniqueId = DatabaseUtils.getString( cursor, "unique_id" );
		this.location = DatabaseUtils.getInt( cursor, "location" );
		this.name = DatabaseUtils.getString( cursor, "name" );
		this.originalName = DatabaseUtils.getString( cursor, "original_name" );
		this.sending = DatabaseUtils.getBoolean( cursor, "is_sending" );
		this.system = DatabaseUtils.getString( cursor, "system" );
		this.sequence = DatabaseUtils.getInt( cursor, "sequence" );
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		// Parcel values are read back by position, so this order must match readFromParcel
		// exactly; sending travels as 1 or 0.
		dest.writeInt( this._id );
		dest.writeInt( this.id );
		dest.writeString( this.uniqueId );
		dest.writeInt( this.location );
		dest.writeString( this.name );
		dest.writeString( this.originalName );
		dest.writeInt( this.type.toInt() );
		dest.writeInt( this.sending ? 1 : 0 );
		dest.writeString( this.system );
		dest.writeInt( this.sequence );
	}

	@Override
	public void readFromParcel( Parcel in )
	{
		this._id = in.readInt();
		this.id = in.readInt();
		this.uniqueId = in.readString();
		this.location = in.readInt();
		this.name = in.readString();
		this.originalName = in.readString();
		this.type = Type.fromInt( in.readInt() );
		this.sending = in.readInt() != 0;
		this.system = in.readString();
		this.sequence = in.readInt();
	}

	@Override
	public boolean equals( Object o )
	{
		// Equality needs both id and type to match, so two items with the same id but different
		// types are unequal yet share a hash code, which hashCode's contract allows.
		return o instanceof AbstractActionItem && ( (AbstractActionItem) o ).getId() == id && ( (AbstractActionItem) o ).getType() == type;
	}

	@Override
	public int hashCode()
	{
		return Integer.valueOf( id ).hashCode();
	}

	public static AbstractActionItem constructAbstractActionItemFromCursor( Cursor cursor )
	{
		// The stored type code picks the subclass: for example 4 maps to BLINDS and builds a plain
		// Action, 6 builds a Thermostat. UNKNOWN, or any code without a case, returns null without
		// reading further columns.
		Type type = Type.fromInt( DatabaseUtils.getInt( cursor, "type" ) );

		AbstractActionItem action;

		switch( type )
		{
			case PUSH:
			case TOGGLE:
			case DIMMER:
			case FAN:
			case BLINDS:
			case JALOUZIE:
				action = new Action();
				break;
			case THERMOSTAT:
				action = new Thermostat();
				break;
			case THERMOSTATHVAC:
				action = new ThermostatHVAC();
				break;
			default:
				return null;
		}

		// The chosen subclass reads the remaining columns itself.
		action.constructFromCursor( cursor );

		return action;
	}

	public enum Type
	{
		/**
		 * Each constant carries the integer used in the database and in parcels; UNKNOWN's -1
		 * comes back as UNKNOWN through fromInt's default branch.
		 */
		UNKNOWN( -1 ),
		PUSH( 0 ),
		TOGGLE( 1 ),
		DIMMER( 2 ),
		FAN( 3 ),
		BLINDS( 4 ),
		JALOUZIE( 5 ),
		THERMOSTAT( 6 ),
		THERMOSTATHVAC( 7 );

		private final int value;

		Type( int value )
		{
			this.value = value;
		}

		public int toInt()
		{
			return this.value;
		}

		public static Type fromInt( int value )
		{
			// Any code outside 0 to 7, such as 8 or -1, maps to UNKNOWN.
			switch( value )
			{
				case 0:
					return PUSH;
				case 1:
					return TOGGLE;
				case 2:
					return DIMMER;
				case 3:
					return FAN;
				case 4:
					return BLINDS;
				case 5:
					return JALOUZIE;
				case 6:
					return THERMOSTAT;
				case 7:
					return THERMOSTATHVAC;
				default:
					return UNKNOWN;
			}
		}
	}

}
