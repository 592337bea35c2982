/*
 * Defines the VideoRecording table, where each row holds a recording's vid, bid, recording id,
 * time, duration, call id and seen flag. onCreate builds it with all columns, and an upgrade from
 * below version 12 adds the callid column to tables created earlier; downgrades change nothing.
 */
package be.quanovik.homecontrol.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class VideoRecordingTable extends AbstractTable {
	public static final String TABLENAME = "VideoRecording";
	public static final String COLUMN__ID = "_id";
	public static final String COLUMN_VID = "vid";
	public static final String COLUMN_BID = "bid";
	public static final String COLUMN_RECORDINGID = "recordingid";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_DURATION = "duration";
	public static final String COLUMN_SEEN = "seen";
	public static final String COLUMN_CALLID = "callid";
	
	/**
	 * New tables list callid before seen, while upgraded tables get callid appended after seen, so
	 * code must read these columns by name rather than by position.
	 */
	private static final String SQLCREATE = "CREATE TABLE IF NOT EXISTS " + TABLENAME + 
			" (" + COLUMN__ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_VID + " TEXT, " +
			COLUMN_BID + " TEXT, " +
			COLUMN_RECORDINGID + " TEXT, " +
			COLUMN_TIME + " INTEGER, " +
			COLUMN_DURATION + " INTEGER, " +
			COLUMN_CALLID + " TEXT, "+
			COLUMN_SEEN + " INTEGER);";

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(SQLCREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Tables made before version 12 lack callid; newer ones already have it from SQLCREATE, so
		// the ALTER can fail, and that failure is caught below.
		if(oldVersion < 12) {
		    try {
				database.execSQL("ALTER TABLE " + TABLENAME + " ADD " + COLUMN_CALLID + " TEXT");
            } catch (Exception e) {
		    	// In case this column already exists, don't do anything.
			}
        }
	}

	@Override
	public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

}
