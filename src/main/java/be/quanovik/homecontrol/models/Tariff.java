/*
 * Represents one tariff period, stored as a row of the tariffs table and identified by the
 * inherited _id. Its fields move through four paths: constructFromCursor reads a database row,
 * getContentValues builds the values for writing one, writeToParcel and readFromParcel carry the
 * object between Android components, and constructFromValues fills it from an array of text
 * fields. The two parcel methods must keep the same field order, while the database paths look
 * fields up by column name.
 */
package be.quanovik.homecontrol.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import be.quanovik.homecontrol.utils.DateUtils;

import mobi.zennotix.utils.ITPParcelable;
import mobi.zennotix.utils.ITPParcelableCreator;
import mobi.zennotix.utils.database.DatabaseUtils;

public class Tariff extends AbstractDatabaseObject implements ITPParcelable {

    public static Parcelable.Creator<Tariff> CREATOR = new ITPParcelableCreator<Tariff>(Tariff.class);

    private long startDate;
    private int tariff1;
    private int tariff2;
    private int tariff3;
    private int tariff4;
    private int weekprogram;
    private int energy;
    private String system;

    public Tariff() {
    }

    /**
     * Returns the inherited _id widened to long. In this class only constructFromCursor and
     * readFromParcel assign it.
     */
    public long get_id() {
        return _id;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public int getTariff1() {
        return tariff1;
    }

    public void setTariff1(int tariff1) {
        this.tariff1 = tariff1;
    }

    public int getTariff2() {
        return tariff2;
    }

    public void setTariff2(int tariff2) {
        this.tariff2 = tariff2;
    }

    public int getTariff3() {
        return tariff3;
    }

    public void setTariff3(int tariff3) {
        this.tariff3 = tariff3;
    }

    public int getTariff4() {
        return tariff4;
    }

    public void setTariff4(int tariff4) {
        this.tariff4 = tariff4;
    }

    public int getWeekprogram() {
        return weekprogram;
    }

    public void setWeekprogram(int weekprogram) {
        this.weekprogram = weekprogram;
    }

    public int getEnergy() {
        return energy;
    }

    public void setEnergy(int energy) {
        this.energy = energy;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // _id goes first here and is read first in readFromParcel. Any new field must be added at
        // the same position in both methods, or every later value is read into the wrong field.
        dest.writeInt(_id);
        dest.writeInt(energy);
        dest.writeLong(startDate);
        dest.writeInt(tariff1);
        dest.writeInt(tariff2);
        dest.writeInt(tariff3);
        dest.writeInt(tariff4);
        dest.writeInt(weekprogram);
        dest.writeString(system);
    }

    @Override
    public void readFromParcel(Parcel in) {
        _id = in.readInt();
        energy = in.readInt();
        startDate = in.readLong();
        tariff1 = in.readInt();
        tariff2 = in.readInt();
        tariff3 = in.readInt();
        tariff4 = in.readInt();
        weekprogram = in.readInt();
        system = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /*** Database ***/

    @Override
    public void constructFromCursor(Cursor cursor) {
        // Each value is fetched by its column name together with the table name tariffs, not by
        // its position in the cursor.
        _id = DatabaseUtils.getInt(cursor, "_id", "tariffs");
        energy = DatabaseUtils.getInt(cursor, "energy", "tariffs");
        startDate = DatabaseUtils.getLong(cursor, "startdate", "tariffs");
        tariff1 = DatabaseUtils.getInt(cursor, "tariff1", "tariffs");
        tariff2 = DatabaseUtils.getInt(cursor, "tariff2", "tariffs");
        tariff3 = DatabaseUtils.getInt(cursor, "tariff3", "tariffs");
        tariff4 = DatabaseUtils.getInt(cursor, "tariff4", "tariffs");
        weekprogram = DatabaseUtils.getInt(cursor, "weekprogram", "tariffs");
        system = DatabaseUtils.getString(cursor, "system", "tariffs");
    }

    @Override
    public ContentValues getContentValues() {
        // _id is not put, so these values never carry the row key, and only the eight data columns
        // are written.
        ContentValues values = new ContentValues();
        values.put("energy", energy);
        values.put("startdate", startDate);
        values.put("tariff1", tariff1);
        values.put("tariff2", tariff2);
        values.put("tariff3", tariff3);
        values.put("tariff4", tariff4);
        values.put("weekprogram", weekprogram);
        values.put("system", system);
        return values;
    }

    public void constructFromValues(String[] values) {
        // Records are applied only when the first field is the text 0. For any other marker the
        // method returns and every field stays unchanged. When the marker is 0, the array must
        // hold at least 8 entries, because indexes 1 to 7 are read.
        if(values[0].equals("0")) {
            // Index 1 is the start date text, which DateUtils parses. Indexes 2 to 5 hold the four
            // tariffs, 6 the week program and 7 the energy value, each parsed with
            // Integer.parseInt, which throws on non-numeric text. system and _id are not set from
            // the array.
            setStartDate(DateUtils.parseDate(values[1]));
            setTariff1(Integer.parseInt(values[2]));
            setTariff2(Integer.parseInt(values[3]));
            setTariff3(Integer.parseInt(values[4]));
            setTariff4(Integer.parseInt(values[5]));
            setWeekprogram(Integer.parseInt(values[6]));
            setEnergy(Integer.parseInt(values[7]));
        }
    }

}
