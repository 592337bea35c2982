/*
 * Models one line of a week program with start, end, energy, program, line index, tariff and
 * system values. It can be filled from a "weekprograms" database row, from a Parcel or from a
 * split string array, and written back to a row or a Parcel. The Parcel read and write must keep
 * the same field order.
 */
package be.quanovik.homecontrol.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import mobi.zennotix.utils.ITPParcelable;
import mobi.zennotix.utils.ITPParcelableCreator;
import mobi.zennotix.utils.database.DatabaseUtils;

public class WeekProgram extends AbstractDatabaseObject implements ITPParcelable {
	
	/**
	 * Creator used to rebuild instances from a Parcel; it is given the class object and pairs with
	 * readFromParcel.
	 */
	public static Parcelable.Creator<WeekProgram> CREATOR = new ITPParcelableCreator<WeekProgram>(WeekProgram.class);
	
	private int end;
	private int energy;
	private int lineindex;
	private int program;
	private int start;
	private int tariff;
	private String system;
	
	public WeekProgram() {
		super();
	}

	public long get_id() {
		return _id;
	}
	public int getEnergy() {
		return energy;
	}
	public void setEnergy(int energy) {
		this.energy = energy;
	}
	public int getProgram() {
		return program;
	}
	public void setProgram(int program) {
		this.program = program;
	}

	public int getStart() {
		return start;
	}
	public void setStart(int start) {
		this.start = start;
	}
    public int getLineindex() {
		return lineindex;
	}

	public void setLineindex(int lineindex) {
		this.lineindex = lineindex;
	}
	
	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}
	public int getTariff() {
		return tariff;
	}

	public void setTariff(int tariff) {
		this.tariff = tariff;
	}
	public String getSystem() {
		return system;
	}
	public void setSystem(String system) {
		this.system = system;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match readFromParcel exactly: _id, end, energy, lineindex,
		// program, start, tariff, then system.
		dest.writeInt(this._id);
		dest.writeInt(this.end);
		dest.writeInt(this.energy);
		dest.writeInt(this.lineindex);
		dest.writeInt(this.program);
		dest.writeInt(this.start);
		dest.writeInt(this.tariff);
		dest.writeString(this.system);
		
	}

	@Override
	public void readFromParcel(Parcel in) {
		this._id = in.readInt();
		this.end = in.readInt();
		this.energy = in.readInt();
		this.lineindex = in.readInt();
		this.program = in.readInt();
		this.start = in.readInt();
		this.tariff = in.readInt();
		this.system = in.readString();
	}
	@Override
	public void constructFromCursor(Cursor cursor) {
		this._id = DatabaseUtils.getInt(cursor, "_id", "weekprograms");
		this.end = DatabaseUtils.getInt(cursor, "end", "weekprograms");
		this.energy = DatabaseUtils.getInt(cursor, "energy", "weekprograms");
		this.lineindex = DatabaseUtils.getInt(cursor, "lineindex", "weekprograms");
		this.program = DatabaseUtils.getInt(cursor, "program", "weekprograms");
		this.start = DatabaseUtils.getInt(cursor, "start", "weekprograms");
		this.tariff = DatabaseUtils.getInt(cursor, "tariff", "weekprograms");
		this.system = DatabaseUtils.getString(cursor, "system", "weekprograms");
	}
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		// Leaves out _id, so the caller or database decides which row is written.
		values.put("end", this.end);
		values.put("energy", this.energy);
		values.put("lineindex", this.lineindex);
		values.put("program", this.program);
		values.put("start", this.start);
		values.put("tariff", this.tariff);
		values.put("system", this.system);
		return values;
	}
	
	/**
	 * Fills the fields only when element 0 is exactly "1"; otherwise the object is left unchanged.
	 * System is never set here. An array shorter than seven elements throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric element throws NumberFormatException. For
	 * example, {"1","2","0","4","10","20","1"} sets program 2, energy 0, lineindex 4, start 10,
	 * end 20 and tariff 1.
	 */
	public void constructFromValues(String[] values) {
		//0: success, 1: program, 2: energy, 3: lineindex, 4: start, 5: end, 6:tariff 
		if(values[0].equals("1")) {
			this.setProgram(Integer.parseInt(values[1]));
			this.setEnergy(Integer.parseInt(values[2]));
			this.setLineindex(Integer.parseInt(values[3]));
			this.setStart(Integer.parseInt(values[4]));
			this.setEnd(Integer.parseInt(values[5]));
			this.setTariff(Integer.parseInt(values[6]));
		}
	}
	
	
	
	

}
