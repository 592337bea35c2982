/*
 * Models a thermostat as an action item that adds an eco-save flag, a mode, an overrule, a
 * setpoint and a measured value. Its fields are filled from a JSON object, a row of the
 * thermostats table or a Parcel, and are written out as ContentValues or to a Parcel. The cursor,
 * ContentValues and parcel paths let the parent class handle the shared fields first, while the
 * JSON path sets the inherited id, name and location itself. The mode is kept as a ThermostatMode
 * and is converted to or from its int code on every one of these paths.
 */
package be.quanovik.homecontrol.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import mobi.zennotix.json.ITPJsonObject;
import mobi.zennotix.json.utils.JsonUtils;
import mobi.zennotix.utils.ITPParcelable;
import mobi.zennotix.utils.ITPParcelableCreator;
import mobi.zennotix.utils.database.DatabaseUtils;

public class Thermostat extends AbstractActionItem implements ITPParcelable, ITPJsonObject {
    public static Parcelable.Creator<Thermostat> CREATOR = new ITPParcelableCreator<Thermostat>(Thermostat.class);
    /**
     * Codes 0 to 7 are the values that are stored and sent. UNKNOWN carries -1 and also stands for
     * any code that fromInt does not recognise.
     */
    public enum ThermostatMode {
        UNKNOWN(-1),
        DAY(0),
        NIGHT(1),
        ECO(2),
        OFF(3),
        COOLING(4),
        HEATING1(5),
        HEATING2(6),
        COOLING1(7);

        private final int value;

        ThermostatMode(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }

        public static ThermostatMode fromInt(int value) {
            // Any value outside 0 to 7, including -1, falls through to UNKNOWN. A stored code of
            // 9, for example, reads back as UNKNOWN and is written out again as -1.
            switch (value) {
                case 0: return DAY;
                case 1: return NIGHT;
                case 2: return ECO;
                case 3: return OFF;
                case 4: return COOLING;
                case 5: return HEATING1;
                case 6: return HEATING2;
                case 7: return COOLING1;
            }
            return UNKNOWN;
        }
    }

    private boolean thermostatEcosave;
    private ThermostatMode thermostatMode;
    private int thermostatOverrule;
    private int thermostatSetpoint;
    private int thermostatMeasured;

    public Thermostat(){
        // Starting at UNKNOWN rather than null lets getContentValues and writeToParcel call toInt
        // before any data is loaded. For the same reason, thermostatMode must never be set to
        // null.
        thermostatMode = ThermostatMode.UNKNOWN;
        type = Type.THERMOSTAT;
    }

    public boolean isThermostatEcosave() {
        return thermostatEcosave;
    }

    public void setThermostatEcosave(boolean thermostatEcosave) {
        this.thermostatEcosave = thermostatEcosave;
    }

    public int getThermostatSetpoint() {
        return thermostatSetpoint;
    }

    public void setThermostatSetpoint(int thermostatSetpoint) {
        this.thermostatSetpoint = thermostatSetpoint;
    }

    public int getThermostatOverrule() {
        return thermostatOverrule;
    }

    public void setThermostatOverrule(int thermostatOverrule) {
        this.thermostatOverrule = thermostatOverrule;
    }

    public void setThermostatMeasured(int thermostatMeasured) {
        this.thermostatMeasured = thermostatMeasured;
    }

    public int getThermostatMeasured() {
        return thermostatMeasured;
    }

    public ThermostatMode getThermostatMode() {
        return thermostatMode;
    }

    public void setThermostatMode(ThermostatMode thermostatMode) {
        this.thermostatMode = thermostatMode;
    }

    @Override
    public void constructFromCursor(Cursor cursor) {
        super.constructFromCursor(cursor);
        // The eco-save flag is stored as an integer, and any positive value counts as true.
        thermostatEcosave = DatabaseUtils.getInt(cursor, "thermostat_ecosave", "thermostats") > 0;
        thermostatMode = ThermostatMode.fromInt(DatabaseUtils.getInt(cursor, "thermostat_mode", "thermostats"));
        thermostatOverrule = DatabaseUtils.getInt(cursor, "thermostat_overrule", "thermostats");
        thermostatSetpoint = DatabaseUtils.getInt(cursor, "thermostat_setpoint", "thermostats");
        thermostatMeasured = DatabaseUtils.getInt(cursor, "thermostat_measured", "thermostats");
    }

    @Override
    public ContentValues getContentValues() {
        // Starts from the parent's values so that the common columns are written together with the
        // thermostat columns. The flag is put as a Boolean, which SQLite stores as 1 or 0.
        ContentValues values = super.getContentValues();
        values.put("thermostat_ecosave", thermostatEcosave);
        values.put("thermostat_mode", thermostatMode.toInt());
        values.put("thermostat_overrule", thermostatOverrule);
        values.put("thermostat_setpoint", thermostatSetpoint);
        values.put("thermostat_measured", thermostatMeasured);
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent writes its fields first, and readFromParcel also calls super first, so both
        // sides stay aligned. The flag is written as 1 or 0 and the mode as its int code.
        super.writeToParcel(dest, flags);
        dest.writeInt(thermostatEcosave ? 1 : 0);
        dest.writeInt(thermostatMode.toInt());
        dest.writeInt(thermostatOverrule);
        dest.writeInt(thermostatSetpoint);
        dest.writeInt(thermostatMeasured);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        thermostatEcosave = in.readInt() > 0;
        thermostatMode = ThermostatMode.fromInt(in.readInt());
        thermostatOverrule = in.readInt();
        thermostatSetpoint = in.readInt();
        thermostatMeasured = in.readInt();
    }

    @Override
    public void constructFromJSON(JsonElement jsonElement) {

        // Non-object input throws IllegalArgumentException before any field is changed.
        if(!jsonElement.isJsonObject()) throw new IllegalArgumentException("Cannot contstruct action from a JSON different from JsonObject");
        JsonObject data = jsonElement.getAsJsonObject();
        id = JsonUtils.getInt(data, "id");
        originalName = JsonUtils.getString(data, "name");
        // -1 is passed as the fallback mode, and fromInt maps it to UNKNOWN.
        thermostatMode = ThermostatMode.fromInt(JsonUtils.getInt(data, "mode", -1));
        location = JsonUtils.getInt(data, "location");
        thermostatSetpoint = JsonUtils.getInt(data, "setpoint");
        thermostatMeasured = JsonUtils.getInt(data, "measured");
        thermostatOverrule = JsonUtils.getInt(data, "overrule");
        thermostatEcosave = JsonUtils.getInt(data, "ecosave") > 0;

        // Set unique id
        uniqueId = String.valueOf(id) + "_" + String.valueOf(location) + "_" + system;
        // The unique id just above joins id, location and the inherited system with underscores.
        // For example, id 12 and location 3 give "12_3_" followed by system. system is not read
        // from this JSON, so it keeps whatever value the object already had.
        type = Type.THERMOSTAT;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
