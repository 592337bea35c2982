/*
 * Holds system information read from a JSON object: software and API versions, a compact timestamp
 * string, language, currency, a last-config string and three integer settings. constructFromJSON
 * fills the fields, the getters expose them, and getTimeMillis turns the timestamp string into
 * epoch milliseconds. The object also passes between Android components as a Parcel, and
 * readFromParcel must take the fields in the same order that writeToParcel puts them.
 */
package be.quanovik.homecontrol.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;

import mobi.zennotix.json.ITPJsonObject;
import mobi.zennotix.json.utils.JsonUtils;
import mobi.zennotix.utils.ITPParcelable;
import mobi.zennotix.utils.ITPParcelableCreator;

public class SystemInfo implements ITPJsonObject, ITPParcelable{
    /**
     * Android finds this field by name when it rebuilds a SystemInfo from a Parcel, so it has to
     * stay public and static.
     */
    public static Parcelable.Creator<SystemInfo> CREATOR = new ITPParcelableCreator<SystemInfo>(SystemInfo.class);

    private String swVersion;
    private String apiVersion;
    private String time;
    private String language;
    private String currency;
    private String lastConfig;
    private int units;
    private int dst;
    private int timezone;

    @Override
    public void constructFromJSON(JsonElement jsonElement) {
        // Input other than a JSON object is ignored, and every field keeps its previous value,
        // which is null or 0 on a fresh instance.
        if(jsonElement.isJsonObject()) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            swVersion = JsonUtils.getString(jsonObject, "swversion");
            apiVersion = JsonUtils.getString(jsonObject, "api");
            time = JsonUtils.getString(jsonObject, "time");
            language = JsonUtils.getString(jsonObject, "language");
            currency = JsonUtils.getString(jsonObject, "currency");
            lastConfig = JsonUtils.getString(jsonObject, "lastconfig");
            units = JsonUtils.getInt(jsonObject, "units");
            dst = JsonUtils.getInt(jsonObject, "DST");
            timezone = JsonUtils.getInt(jsonObject, "TZ");
        }
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getTime() {
        return time;
    }

    public long getTimeMillis() {
        // time must start with at least 14 digits laid out as year(4), month(2), day(2), hour(2),
        // minute(2) and second(2). A null or shorter string throws, and a non-digit in any slice
        // makes parseInt throw NumberFormatException.
        int year = Integer.parseInt(time.substring(0, 4));
        int month = Integer.parseInt(time.substring(4, 6)) - 1;// because months start at 0 and not 1 (January = 0)
        int day = Integer.parseInt(time.substring(6, 8));
        int hour = Integer.parseInt(time.substring(8, 10));
        int minute = Integer.parseInt(time.substring(10, 12));
        int second = Integer.parseInt(time.substring(12, 14));

        // getInstance starts from the current moment in the device's default time zone, so the
        // digits are read as local wall-clock time. set replaces only the six fields it is given.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    public String getCurrency() {
        return currency;
    }

    public String getLanguage() {
        return language;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public String getLastConfig() {
        return lastConfig;
    }

    public int getUnits() {
        return units;
    }

    public int getDst() {
        return dst;
    }

    public int getTimezone() {
        return timezone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void readFromParcel(Parcel in) {
        // Parcel values carry no names, so this order must match writeToParcel exactly; swapping
        // two reads would, for example, put the currency text into apiVersion.
        apiVersion = in.readString();
        currency = in.readString();
        language = in.readString();
        swVersion = in.readString();
        lastConfig = in.readString();
        time = in.readString();
        units = in.readInt();
        dst = in.readInt();
        timezone = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(apiVersion);
        dest.writeString(currency);
        dest.writeString(language);
        dest.writeString(swVersion);
        dest.writeString(lastConfig);
        dest.writeString(time);
        dest.writeInt(units);
        dest.writeInt(dst);
        dest.writeInt(timezone);
    }
}
