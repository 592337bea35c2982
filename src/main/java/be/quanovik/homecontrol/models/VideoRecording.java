/*
 * Models one stored video recording, keyed by device and button ids, with its recording id, call
 * id, time, duration and seen flag. It maps to and from a "VideoRecording" database row. An id of
 * -1 marks a record that has no row yet.
 */
package be.quanovik.homecontrol.models;

import android.content.ContentValues;
import android.database.Cursor;

import mobi.zennotix.utils.database.DatabaseUtils;

public class VideoRecording extends AbstractDatabaseObject{

	/**
	 * -1 means not yet stored; getContentValues then omits _id.
	 */
	private long _id = -1;
	
	private String vid;
	
	private String bid;
	
	private String recordingid;
	
	private String callid;
	
	private int time;
	
	/**
	 * -1 is the value until a duration is set or loaded.
	 */
	private int duration = -1;
	
	private boolean seen;
	
	public long getId() {
		return _id;
	}

	/**
	 * Takes an int, which is widened to the long field.
	 */
	public void setId(int id) {
		this._id = id;
	}

	public String getVid() {
		return vid;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public String getRecordingid() {
		return recordingid;
	}

	public void setRecordingid(String recordingid) {
		this.recordingid = recordingid;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getCallId() {
		return callid;
	}
	public void setCallId(String callid) {
		this.callid = callid;
	}
	public void setSeen(boolean seen) {
		this.seen = seen;
	}
	public boolean isSeen() {
		return this.seen;
	}

	@Override
	public void constructFromCursor(Cursor cursor) {
		this._id = DatabaseUtils.getInt(cursor, "_id", "VideoRecording");
		this.vid = DatabaseUtils.getString(cursor, "vid", "VideoRecording");
		this.bid = DatabaseUtils.getString(cursor, "bid", "VideoRecording");
		this.recordingid = DatabaseUtils.getString(cursor, "recordingid", "VideoRecording");
		this.time = DatabaseUtils.getInt(cursor, "time", "VideoRecording");
		this.duration = DatabaseUtils.getInt(cursor, "duration", "VideoRecording");
		this.callid = DatabaseUtils.getString(cursor, "callid", "VideoRecording");
		// Only exactly 1 counts as seen, matching the 1 or 0 written by getContentValues.
		this.seen = (DatabaseUtils.getInt(cursor, "seen", "vds") == 1);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		
		// Leaving _id out for a new record lets the database assign one, while a known id is
		// written so the row can be matched.
		if (this._id != -1) values.put("_id", this._id);
		values.put("vid", this.vid);
		values.put("bid", this.bid);
		values.put("recordingid", this.recordingid);
		values.put("time", this.time);
		values.put("duration", this.duration);
		values.put("callid", this.callid);
		values.put("seen", this.seen ? 1 : 0);
		
		return values;
	}

	
}
