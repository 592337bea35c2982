/*
 * Models one stored video device with its names, address, IP and RTSP addresses, preview image
 * bytes, button count, linked action id and online flag, and maps it to and from a "vds" database
 * row. The preview is kept as raw bytes and is converted to and from a Bitmap only on request. The
 * buttons list is not written or read by the row mapping.
 */
package be.quanovik.homecontrol.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.List;

import mobi.zennotix.utils.database.DatabaseUtils;

public class Vds extends AbstractDatabaseObject {

	private int _id;

	private String vid;

	private String name;
	
	private String address;
	
	private byte[] preview;
	
	private int buttoncount;
	
	/**
	 * -1 is the value until a row or setActionId supplies a real action id.
	 */
	private int action_id = -1;
	
	private boolean online;
	
	/**
	 * Volatile, so a new address written on one thread is seen by the next read on another thread;
	 * the same holds for ipAddress.
	 */
	private volatile String rtspAddress;
	
	private volatile String ipAddress;
	
	/**
	 * Not part of getContentValues or constructFromCursor, so it must be filled separately after
	 * loading.
	 */
	public List<VdsButton> buttons;

	public Vds() {
		super();
	}
	
	public int getId() {
		return _id;
	}

	public String getVid() {
		return vid;
	}

	public String getName() {
		return name;
	}
	
	public byte[] getPreview() {
		return preview;
	}
	/**
	 * Returns null when no preview bytes are stored; BitmapFactory also returns null when the
	 * bytes cannot be decoded.
	 */
	public Bitmap getPreviewImage() {
		if (preview == null) return null;
		return BitmapFactory.decodeByteArray(preview, 0, preview.length);
	}

	public String getAddress() {
		return address;
	}
	
	public boolean isOnline() {
		return online;
	}

	public int getButtonCount() {
		return buttoncount;
	}

	public int getActionId() {
		return action_id;
	}
	public void setVid(String vid) {
		this.vid = vid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPreview(byte[] preview) {
		this.preview = preview;
	}
	public void setPreviewImage(Bitmap image) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 80 has no effect, and the stored bytes are a full
		// PNG encoding.
		image.compress(Bitmap.CompressFormat.PNG, 80, stream);
		this.preview = stream.toByteArray();
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setButtoncount(int buttoncount) {
		this.buttoncount = buttoncount;
	}

	public void setActionId(int actionId) {
		this.action_id = actionId;
	}
	
	public void setOnline(boolean online) {
		this.online = online;
	}

	@Override
	public void constructFromCursor(Cursor cursor) {
		this._id = DatabaseUtils.getInt(cursor, "_id", "vds");
		this.vid = DatabaseUtils.getString(cursor, "vid", "vds");
		this.name = DatabaseUtils.getString(cursor, "name", "vds");
		
		try {
			// Read directly rather than through DatabaseUtils; a missing column gives index -1,
			// and the resulting exception is caught so that preview becomes null.
			this.preview = cursor.getBlob(cursor.getColumnIndex("preview"));
		} catch (Exception e) {
			this.preview = null;
		}
		
		this.address = DatabaseUtils.getString(cursor, "address", "vds");
		this.ipAddress = DatabaseUtils.getString(cursor, "ip_address", "vds");
		this.rtspAddress = DatabaseUtils.getString(cursor, "rtsp_address", "vds");
		
		this.buttoncount = DatabaseUtils.getInt(cursor, "buttoncount", "vds");
		this.action_id = DatabaseUtils.getInt(cursor, "action_id", "vds");
		// Only exactly 1 counts as online; 0 or any other stored value reads as offline.
		this.online = (DatabaseUtils.getInt(cursor, "online", "vds") == 1);
	}

	@Override
	public ContentValues getContentValues() {
		// Leaves out _id, so the row id is assigned or matched by the caller or database, not
		// taken from this object.
		ContentValues values = new ContentValues();
		values.put("vid", this.vid);
		values.put("name", this.name);
		values.put("preview", this.preview);
		values.put("address", this.address);
		values.put("ip_address", this.ipAddress);
		values.put("rtsp_address", this.rtspAddress);
		values.put("buttoncount", this.buttoncount);
		values.put("action_id", this.action_id);
		values.put("online", this.online ? 1 : 0);
		return values;
	}

	public String getRtspAddress() {
		return rtspAddress;
	}

	public void setRtspAddress(String rtspAddress) {
		this.rtspAddress = rtspAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	
}
