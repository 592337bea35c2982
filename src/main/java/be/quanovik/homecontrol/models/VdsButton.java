/*
 * Models one button of a video device: its ids, name, a string-to-string metadata map, a
 * subscription flag and two linked actions. It can be stored in a database row, with the metadata
 * as a JSON string through Gson, or passed in a Parcel, with the map written as a count followed
 * by key/value pairs. The linked actions are in neither form.
 */
package be.quanovik.homecontrol.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import mobi.zennotix.utils.database.DatabaseUtils;

public class VdsButton extends AbstractDatabaseObject implements Parcelable {

	/**
	 * Metadata key whose value is parsed as a ringtone number by getRingtone; the other two keys
	 * are only defined here.
	 */
	public final static String KEY_RINGTONE = "ringt-1";
	public final static String KEY_DOORLOCK = "lock-act-1";
	public final static String KEY_EXTRAACTION = "x-act-1";
	
	public String bid;

	public String vid;

	public String bname;

	public HashMap<String, String> metadata = new HashMap<String, String>();

	public boolean subscribed;

	protected Action action;
	
	protected Action doorlock;
	
	
	public VdsButton() {
	}

	public Ringtone getRingtone(Context context) {
		// A null map or missing key gives null, and Integer.parseInt(null) throws, so the id stays
		// 1; for example, "3" gives 3, while a missing value or "abc" gives 1.
		String ringtone = (metadata != null && metadata.containsKey(KEY_RINGTONE)) ? metadata.get(KEY_RINGTONE) : null;
		int id = 1;
		try {
			id = Integer.parseInt(ringtone);
		} catch (Exception e) {
			// Silent failure
		}
		return Ringtone.get(context, id);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.vid);
		dest.writeString(this.bid);
		dest.writeString(this.bname);
		//Metadata hashmap write to parcel
		dest.writeInt(this.metadata.size());
		for (Map.Entry<String, String> el : metadata.entrySet()) {
			dest.writeString(el.getKey());
			dest.writeString(el.getValue());
		}
		dest.writeInt(this.subscribed ? 1 : 0);
	}

	public static final Parcelable.Creator<VdsButton> CREATOR = new Parcelable.Creator<VdsButton>() {
		@Override
		public VdsButton createFromParcel(Parcel in) {
			VdsButton vdsButton = new VdsButton();
			vdsButton.vid = in.readString();
			vdsButton.bid = in.readString();
			vdsButton.bname = in.readString();
			
			//Metadata hashmap read from parcel
			int length = in.readInt();
			// Reads the fields in the same order writeToParcel wrote them: vid, bid, bname, count,
			// the key/value pairs, then the flag.
			vdsButton.metadata = new HashMap<>(length);
			for(int i = 0; i < length; i++) {
				vdsButton.metadata.put(in.readString(), in.readString());
			}
			vdsButton.subscribed = in.readInt() != 0;
			return vdsButton;
		}

		@Override
		public VdsButton[] newArray(int size) {
			return new VdsButton[size];
		}
	};

	@Override
	public void constructFromCursor(Cursor cursor) {
		Gson gson = new Gson();

		this._id = DatabaseUtils.getInt(cursor, "_id", "vdsbutton");
		this.vid = DatabaseUtils.getString(cursor, "vid", "vdsbutton");
		this.bid = DatabaseUtils.getString(cursor, "bid", "vdsbutton");
		this.bname = DatabaseUtils.getString(cursor, "bname", "vdsbutton");
		
		String metaData = DatabaseUtils.getString(cursor, "metadata", "vdsbutton");
		// Rebuilds the map from the JSON text that getContentValues stored with Gson.toJson.
		this.metadata = gson.fromJson(metaData, HashMap.class);
		// Only exactly 1 counts as subscribed, matching the 1 or 0 written by getContentValues.
		this.subscribed = (DatabaseUtils.getInt(cursor, "subscribed", "vdsbutton") == 1);
	}

	@Override
	public ContentValues getContentValues() {
		Gson gson = new Gson();

		ContentValues values = new ContentValues();
		values.put("vid", this.vid);
		values.put("bid", this.bid);
		values.put("bname", this.bname);
		String metaData = gson.toJson(this.metadata);
		values.put("metadata", metaData);
		values.put("subscribed", this.subscribed ? 1 : 0);
		
		return values;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public Action getDoorlock() {
		return doorlock;
	}

	public void setDoorlock(Action doorlock) {
		this.doorlock = doorlock;
	}
	
}
