/*
 * Holds the state of one HVAC thermostat (mode, eco, protect and power flags, overrule, setpoint,
 * measured value, fan speed and heating mode) and moves it between four forms: a database row,
 * ContentValues, a Parcel and a JSON object. Each form is handled on top of the superclass, except
 * JSON, which sets the shared id, name, location and uniqueId fields itself. The three flags are
 * stored in the row and the Parcel as integers read back with "> 0", while the JSON form uses its
 * own thresholds. The mode enum converts to and from its int code in every form.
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

/**
 * Sets the type to Type.THERMOSTATHVAC both in the constructor and again at the end of
 * constructFromJSON, so either way of building an instance reports the same type.
 */
public class ThermostatHVAC extends AbstractActionItem implements ITPParcelable, ITPJsonObject {

    /**
     * Creator that the Parcelable mechanism uses to rebuild instances; it is given the class
     * object rather than a hand-written factory.
     */
    public static Parcelable.Creator<ThermostatHVAC> CREATOR = new ITPParcelableCreator<ThermostatHVAC>(ThermostatHVAC.class);

    /**
     * Each constant carries the int code used in the database, Parcel and JSON, and fromInt is its
     * inverse.
     */
    public enum ThermostatHVACMode {

        UNKNOWN(-1),
        DAY(0),
        NIGHT(1),
        CUSTOM(2),
        PROG1(3),
        PROG2(4);

        private final int value;

        ThermostatHVACMode(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }

        /**
         * Maps codes 0 to 4 to their constants; any other value falls to UNKNOWN, so -1 and, for
         * example, 7 both give UNKNOWN, and toInt then returns -1 for either.
         */
        public static ThermostatHVACMode fromInt(int value) {
            switch (value) {
                case 0:
                    return ThermostatHVACMode.DAY;
                case 1:
                    return ThermostatHVACMode.NIGHT;
                case 2:
                    return ThermostatHVACMode.CUSTOM;
                case 3:
                    return ThermostatHVACMode.PROG1;
                case 4:
                    return ThermostatHVACMode.PROG2;
                default:
                    return ThermostatHVACMode.UNKNOWN;

            }

        }

    }

    /**
     * Starts as UNKNOWN, so saving or parcelling a fresh object writes -1 for the mode rather than
     * failing on null.
     */
    private ThermostatHVACMode thermostatHVACMode = ThermostatHVACMode.UNKNOWN;

    private boolean thermostatHVACEcosave;

    private boolean thermostatHVACProtect;

    private boolean thermostatHVACPower;

    private int thermostatHVACOverrule;

    private int thermostatHVACSetpoint;

    private int thermostatHVACMeasured;

    private int thermostatHVACFanSpeed;

    private int thermostatHVACHeatingMode;

    public ThermostatHVAC() {
        super();
        type = Type.THERMOSTATHVAC;
    }

    public boolean isThermostatHVACPower() {
        return thermostatHVACPower;
    }

    public void setThermostatHVACPower(boolean thermostatHVACPower) {
        this.thermostatHVACPower = thermostatHVACPower;
    }

    public boolean isThermostatHVACEcosave() {
        return thermostatHVACEcosave;
    }

    public void setThermostatHVACEcosave(boolean thermostatHVACEcosave) {
        this.thermostatHVACEcosave = thermostatHVACEcosave;
    }

    public boolean isThermostatHVACProtect() {
        return thermostatHVACProtect;
    }

    public void setThermostatHVACProtect(boolean thermostatHVACProtect) {
        this.thermostatHVACProtect = thermostatHVACProtect;
    }

    public int getThermostatHVACSetpoint() {
        return thermostatHVACSetpoint;
    }

    public void setThermostatHVACSetpoint(int thermostatHVACSetpoint) {
        this.thermostatHVACSetpoint = thermostatHVACSetpoint;
    }

    public int getThermostatHVACOverrule() {
        return thermostatHVACOverrule;
    }

    public void setThermostatHVACOverrule(int thermostatHVACOverrule) {
        this.thermostatHVACOverrule = thermostatHVACOverrule;
    }

    public void setThermostatHVACMeasured(int thermostatHVACMeasured) {
        this.thermostatHVACMeasured = thermostatHVACMeasured;
    }

    public int getThermostatHVACMeasured() {
        return thermostatHVACMeasured;
    }

    public ThermostatHVACMode getThermostatHVACMode() {
        return thermostatHVACMode;
    }

    public void setThermostatHVACMode(ThermostatHVACMode thermostatHVACMode) {
        this.thermostatHVACMode = thermostatHVACMode;
    }

    public int getThermostatHVACHeatingMode() {
        return thermostatHVACHeatingMode;
    }

    public void setThermostatHVACHeatingMode(int thermostatHVACHeatingMode) {
        this.thermostatHVACHeatingMode = thermostatHVACHeatingMode;
    }

    public int getThermostatHVACFanSpeed() {
        return thermostatHVACFanSpeed;
    }

    public void setThermostatHVACFanSpeed(int thermostatHVACFanSpeed) {
        this.thermostatHVACFanSpeed = thermostatHVACFanSpeed;
    }

    @Override
    public void constructFromCursor(Cursor cursor) {
        super.constructFromCursor(cursor);
        // The mode is kept in the column "thermostathvac_setpoint_state", while the separate int
        // heating mode uses "thermostathvac_mode"; keep both column names in step with
        // getContentValues.
        this.thermostatHVACMode = ThermostatHVACMode.fromInt(DatabaseUtils.getInt(cursor, "thermostathvac_setpoint_state", "thermostatshvac"));

        // Any positive stored value counts as true, so 1 and 2 both read as on and 0 reads as off;
        // the same rule applies to protect and power below.
        if (DatabaseUtils.getInt(cursor, "thermostathvac_ecosave", "thermostatshvac") > 0) {
            this.thermostatHVACEcosave = true;
        } else {
            this.thermostatHVACEcosave = false;
        }

        if (DatabaseUtils.getInt(cursor, "thermostathvac_protect", "thermostatshvac") > 0) {
            this.thermostatHVACProtect = true;
        } else {
            this.thermostatHVACProtect = false;
        }

        if (DatabaseUtils.getInt(cursor, "thermostathvac_power", "thermostatshvac") > 0) {
            this.thermostatHVACPower = true;
        } else {
            this.thermostatHVACPower = false;
        }

        this.thermostatHVACOverrule = DatabaseUtils.getInt(cursor, "thermostathvac_overrule", "thermostatshvac");
        this.thermostatHVACSetpoint = DatabaseUtils.getInt(cursor, "thermostathvac_setpoint", "thermostatshvac");
        this.thermostatHVACMeasured = DatabaseUtils.getInt(cursor, "thermostathvac_measured", "thermostatshvac");
        this.thermostatHVACFanSpeed = DatabaseUtils.getInt(cursor, "thermostathvac_fanspeed", "thermostatshvac");
        this.thermostatHVACHeatingMode = DatabaseUtils.getInt(cursor, "thermostathvac_mode", "thermostatshvac");
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        // Writes the same column names that constructFromCursor reads; the three flags go in as
        // booleans, and they are read back through the "> 0" integer test.
        values.put("thermostathvac_setpoint_state", this.thermostatHVACMode.toInt());
        values.put("thermostathvac_ecosave", this.thermostatHVACEcosave);
        values.put("thermostathvac_protect", this.thermostatHVACProtect);
        values.put("thermostathvac_power", this.thermostatHVACPower);
        values.put("thermostathvac_overrule", this.thermostatHVACOverrule);
        values.put("thermostathvac_setpoint", this.thermostatHVACSetpoint);
        values.put("thermostathvac_measured", this.thermostatHVACMeasured);
        values.put("thermostathvac_fanspeed", this.thermostatHVACFanSpeed);
        values.put("thermostathvac_mode", this.thermostatHVACHeatingMode);
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Writes after the superclass data, and readFromParcel must read the fields back in
        // exactly this order: mode, the three flags as 1 or 0, then overrule, setpoint, measured,
        // fan speed and heating mode. Any reordering shifts every later value.
        dest.writeInt(thermostatHVACMode.toInt());
        if (thermostatHVACEcosave) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
        if (thermostatHVACProtect) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
        if (thermostatHVACPower) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(thermostatHVACOverrule);
        dest.writeInt(thermostatHVACSetpoint);
        dest.writeInt(thermostatHVACMeasured);
        dest.writeInt(thermostatHVACFanSpeed);
        dest.writeInt(thermostatHVACHeatingMode);

    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Reads in the same order writeToParcel wrote, right after the superclass has consumed its
        // own part of the Parcel.
        this.thermostatHVACMode = ThermostatHVACMode.fromInt(in.readInt());
        if (in.readInt() > 0) {
            this.thermostatHVACEcosave = true;
        } else {
            this.thermostatHVACEcosave = false;
        }

        if (in.readInt() > 0) {
            this.thermostatHVACProtect = true;
        } else {
            this.thermostatHVACProtect = false;
        }
        if (in.readInt() > 0) {
            this.thermostatHVACPower = true;
        } else {
            this.thermostatHVACPower = false;
        }
        this.thermostatHVACOverrule = in.readInt();
        this.thermostatHVACSetpoint = in.readInt();
        this.thermostatHVACMeasured = in.readInt();
        this.thermostatHVACFanSpeed = in.readInt();
        this.thermostatHVACHeatingMode = in.readInt();
    }

    @Override
    public void constructFromJSON(JsonElement json) {
        // Does not call the superclass, so this branch must itself fill id, originalName,
        // location, uniqueId and type, as it does below.
        if (json.isJsonObject()) {
            JsonObject obj = json.getAsJsonObject();
            this.id = JsonUtils.getInt(obj, "id");
            this.originalName = JsonUtils.getString(obj, "name");
            // A missing "setpointstate" uses the default -1 and so becomes UNKNOWN.
            this.thermostatHVACMode = ThermostatHVACMode.fromInt(JsonUtils.getInt(obj, "setpointstate", -1));
            this.location = JsonUtils.getInt(obj, "location");
            this.thermostatHVACSetpoint = JsonUtils.getInt(obj, "setpoint");
            this.thermostatHVACMeasured = JsonUtils.getInt(obj, "measured");
            this.thermostatHVACOverrule = JsonUtils.getInt(obj, "overrule");
            // JSON eco and protect use a stricter threshold than the database: 2 gives true, but 1
            // or 0 gives false.
            if (JsonUtils.getInt(obj, "eco") > 1) {
                this.thermostatHVACEcosave = true;
            } else {
                this.thermostatHVACEcosave = false;
            }
            if (JsonUtils.getInt(obj, "protect") > 1) {
                this.thermostatHVACProtect = true;
            } else {
                this.thermostatHVACProtect = false;
            }
            // Power is on only for exactly 2 or 130; any other value, such as 1 or 3, leaves it
            // off.
            if (JsonUtils.getInt(obj, "HVACPower") == 2 || JsonUtils.getInt(obj, "HVACPower") == 130) {
                this.thermostatHVACPower = true;
            } else {
                this.thermostatHVACPower = false;
            }
            this.thermostatHVACHeatingMode = JsonUtils.getInt(obj, "mode");
            this.thermostatHVACFanSpeed = JsonUtils.getInt(obj, "fanspeed");
            // Combines id, location and the inherited system field with underscores; for example,
            // id 12 and location 3 give a key that starts with "12_3_".
            this.uniqueId = this.id + "_" + this.location + "_" + this.system;
            this.type = Type.THERMOSTATHVAC;
        } else {
            // Any JSON array, primitive or null element is rejected here instead of leaving a
            // half-filled object.
            throw new IllegalArgumentException("Cannot contstruct action from a JSON different from JsonObject");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
