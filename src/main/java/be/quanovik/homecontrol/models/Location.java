/*
 * Represents a location that is read from JSON, a database cursor or a Parcel, and is written back
 * as ContentValues or to a Parcel. It keeps a user-set name and icon alongside the values that
 * came from JSON. getName and getIconResourceId decide what is shown: the user name wins over the
 * original name, and the chosen icon from the shared table is used when valid, otherwise an icon
 * derived from id. The static helpers convert between an icon's POSITION code and its index in
 * that table, which differ for most entries. writeToParcel and readFromParcel must keep the same
 * field order, and constructFromJSON reads the system field, so system must be set before it runs.
 */
package be.quanovik.homecontrol.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.network.NikoNetworkManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import mobi.zennotix.json.ITPJsonObject;
import mobi.zennotix.json.utils.JsonUtils;
import mobi.zennotix.utils.ITPParcelable;
import mobi.zennotix.utils.ITPParcelableCreator;
import mobi.zennotix.utils.StringUtils;
import mobi.zennotix.utils.database.DatabaseUtils;

public class Location extends AbstractDatabaseObject implements ITPParcelable, ITPJsonObject {
    /**
     * Sort order value; constructFromJSON resets it to 99, otherwise it comes from the database, a
     * Parcel or the setter.
     */
    private int sequence;
    /**
     * Identifier from the JSON "id" field; it alone decides equals and hashCode, and it seeds the
     * fallback icon.
     */
    private int id;
    /**
     * Built by constructFromJSON as id, an underscore and system, e.g. id 12 with system "A" gives
     * "12_A".
     */
    private String uniqueId = "";
    /**
     * User-chosen name; when empty, getName returns originalName instead.
     */
    private String name = "";
    /**
     * Name as received in the JSON "name" field; clearing name makes getName show this again.
     */
    private String originalName = "";
    /**
     * Index into iconsRecourceIds, not an Icon POSITION; -1 means none chosen and makes
     * getIconResourceId fall back to an icon derived from id.
     */
    private int iconIndex = -1;
    private String system = "";

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public Location(){ super(); }
    public long get_id() { return _id; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getUniqueId() { return uniqueId; }
    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
    public String getName() { return StringUtils.isEmpty(name) ? originalName : name; }
    public void setName(String name) { this.name = name; }
    public String getOriginalName() { return originalName; }
    public int getIconIndex() { return iconIndex; }

    /**
     * Returns a drawable resource id: the entry at iconIndex when it lies in 0..length-1,
     * otherwise one derived from id, so a location with no valid choice still gets the same icon
     * each time.
     */
    public int getIconResourceId()
    {
        if(iconIndex == -1 || iconIndex >= iconsRecourceIds.length) {
            int uniqueObject = Location.iconsRecourceIds.length;
            // The table has 133 entries, so with no icon chosen, id 140 gives 140 % 133 = 7 and
            // the drawable of entry 7.
            int iconResId = Location.iconsRecourceIds[id % uniqueObject].DRAWABLE_ID;

            // In simulator mode the fallback is replaced by the simulator table, looked up by id
            // modulo its length. This only applies when no valid iconIndex is set.
            if(NikoNetworkManager.isInSimulatorMode())
                iconResId = Location.iconsResSimulator[id % Location.iconsResSimulator.length];

            return iconResId;
        }
        else
            return iconsRecourceIds[iconIndex].DRAWABLE_ID;
    }

    /**
     * Out-of-range values, including -1, are ignored without error, so this setter cannot clear a
     * chosen icon; constructFromJSON, constructFromCursor and readFromParcel assign iconIndex
     * directly instead.
     */
    public void setIconIndex(int iconIndex) {
        if(iconIndex < 0 || iconIndex >= iconsRecourceIds.length)
            return;

        this.iconIndex = iconIndex;
    }

    public String getSystem() { return system; }
    public void setSystem(String system) {  this.system = system; }

    @Override
    public boolean equals(Object object)
    {
        // Equality uses id alone, so two locations with the same id but a different system or name
        // compare equal.
        return object instanceof Location && ((Location) object).getId() == this.id;
    }

    @Override
    public int hashCode() {
        // Hashes only id to stay consistent with equals; Integer's hash is the int value itself.
        return Integer.valueOf(id).hashCode();
    }

    /**
     * Drawables used only by the simulator-mode fallback in getIconResourceId, chosen by id modulo
     * its ten entries.
     */
    public static final int[] iconsResSimulator = new int[]{
            R.drawable.ico_kelder_rek,
            R.drawable.bediening_room_icon_14,
            R.drawable.ico_restaurant_zoutvat01,
            R.drawable.ico_terras_bbq,
            R.drawable.ico_bureau_kaften,
            R.drawable.bediening_room_icon_5,
            R.drawable.ico_badkamer_lavabo,
            R.drawable.bediening_room_icon_70,
            R.drawable.bediening_room_icon_24,
            R.drawable.ico_kinderkamer_guitar
    };

    /**
     * Icon table indexed by iconIndex. Each Icon pairs a drawable with a POSITION code, and index
     * and POSITION differ: entries 0 to 87 carry POSITION 0 and 46 to 132, entries 88 to 132 carry
     * 1 to 45. Use idToIndex or iconPositionToIndex to convert. Some drawables appear twice under
     * different codes, such as icon_5 under 50 and 1.
     */
    public static final Icon iconsRecourceIds[] = new Icon[]{
            new Icon(R.drawable.bediening_room_icon_0, 0),
            new Icon(R.drawable.bediening_room_icon_1, 46),
            new Icon(R.drawable.bediening_room_icon_2, 47),
            new Icon(R.drawable.bediening_room_icon_3, 48),
            new Icon(R.drawable.bediening_room_icon_4, 49),
            new Icon(R.drawable.bediening_room_icon_5, 50),
            new Icon(R.drawable.bediening_room_icon_6, 51),
            new Icon(R.drawable.bediening_room_icon_7, 52),
            new Icon(R.drawable.bediening_room_icon_8, 53),
            new Icon(R.drawable.bediening_room_icon_9, 54),
            new Icon(R.drawable.bediening_room_icon_10, 55),
            new Icon(R.drawable.bediening_room_icon_11, 56),
            new Icon(R.drawable.bediening_room_icon_12, 57),
            new Icon(R.drawable.bediening_room_icon_13, 58),
            new Icon(R.drawable.bediening_room_icon_14, 59),
            new Icon(R.drawable.bediening_room_icon_15, 60),
            new Icon(R.drawable.bediening_room_icon_16, 61),
            new Icon(R.drawable.bediening_room_icon_17, 62),
            new Icon(R.drawable.bediening_room_icon_18, 63),
            new Icon(R.drawable.bediening_room_icon_19, 64),
            new Icon(R.drawable.bediening_room_icon_20, 65),
            new Icon(R.drawable.bediening_room_icon_21, 66),
            new Icon(R.drawable.bediening_room_icon_22, 67),
            new Icon(R.drawable.bediening_room_icon_23, 68),
            new Icon(R.drawable.bediening_room_icon_24, 69),
            new Icon(R.drawable.bediening_room_icon_25, 70),
            new Icon(R.drawable.bediening_room_icon_26, 71),
            new Icon(R.drawable.bediening_room_icon_27, 72),
            new Icon(R.drawable.bediening_room_icon_28, 73),
            new Icon(R.drawable.bediening_room_icon_29, 74),
            new Icon(R.drawable.bediening_room_icon_30, 75),
            new Icon(R.drawable.bediening_room_icon_31, 76),
            new Icon(R.drawable.bediening_room_icon_32, 77),
            new Icon(R.drawable.bediening_room_icon_33, 78),
            new Icon(R.drawable.bediening_room_icon_34, 79),
            new Icon(R.drawable.bediening_room_icon_35, 80),
            new Icon(R.drawable.bediening_room_icon_36, 81),
            new Icon(R.drawable.bediening_room_icon_37, 82),
            new Icon(R.drawable.bediening_room_icon_38, 83),
            new Icon(R.drawable.bediening_room_icon_39, 84),
            new Icon(R.drawable.bediening_room_icon_40, 85),
            new Icon(R.drawable.bediening_room_icon_41, 86),
            new Icon(R.drawable.bediening_room_icon_42, 87),
            new Icon(R.drawable.bediening_room_icon_43, 88),
            new Icon(R.drawable.bediening_room_icon_44, 89),
            new Icon(R.drawable.bediening_room_icon_45, 90),
            new Icon(R.drawable.bediening_room_icon_46, 91),
            new Icon(R.drawable.bediening_room_icon_47, 92),
            new Icon(R.drawable.bediening_room_icon_48, 93),
            new Icon(R.drawable.bediening_room_icon_49, 94),
            new Icon(R.drawable.bediening_room_icon_50, 95),
            new Icon(R.drawable.bediening_room_icon_51, 96),
            new Icon(R.drawable.bediening_room_icon_52, 97),
            new Icon(R.drawable.bediening_room_icon_53, 98),
            new Icon(R.drawable.bediening_room_icon_54, 99),
            new Icon(R.drawable.bediening_room_icon_55, 100),
            new Icon(R.drawable.bediening_room_icon_56, 101),
            new Icon(R.drawable.bediening_room_icon_57, 102),
            new Icon(R.drawable.bediening_room_icon_58, 103),
            new Icon(R.drawable.bediening_room_icon_59, 104),
            new Icon(R.drawable.bediening_room_icon_60, 105),
            new Icon(R.drawable.bediening_room_icon_61, 106),
            new Icon(R.drawable.bediening_room_icon_62, 107),
            new Icon(R.drawable.bediening_room_icon_63, 108),
            new Icon(R.drawable.bediening_room_icon_64, 109),
            new Icon(R.drawable.bediening_room_icon_65, 110),
            new Icon(R.drawable.bediening_room_icon_66, 111),
            new Icon(R.drawable.bediening_room_icon_67, 112),
            new Icon(R.drawable.bediening_room_icon_68, 113),
            new Icon(R.drawable.bediening_room_icon_69, 114),
            new Icon(R.drawable.bediening_room_icon_70, 115),
            new Icon(R.drawable.bediening_room_icon_71, 116),
            new Icon(R.drawable.bediening_room_icon_72, 117),
            new Icon(R.drawable.bediening_room_icon_73, 118),
            new Icon(R.drawable.bediening_room_icon_74, 119),
            new Icon(R.drawable.bediening_room_icon_75, 120),
            new Icon(R.drawable.bediening_room_icon_76, 121),
            new Icon(R.drawable.bediening_room_icon_77, 122),
            new Icon(R.drawable.bediening_room_icon_78, 123),
            new Icon(R.drawable.bediening_room_icon_79, 124),
            new Icon(R.drawable.bediening_room_icon_80, 125),
            new Icon(R.drawable.bediening_room_icon_81, 126),
            new Icon(R.drawable.bediening_room_icon_82, 127),
            new Icon(R.drawable.bediening_room_icon_83, 128),
            new Icon(R.drawable.bediening_room_icon_84, 129),
            new Icon(R.drawable.bediening_room_icon_85, 130),
            new Icon(R.drawable.bediening_room_icon_86, 131),
            new Icon(R.drawable.bediening_room_icon_87, 132),
            new Icon(R.drawable.bediening_room_icon_5, 1),
            new Icon(R.drawable.bediening_room_icon_14, 2),
            new Icon(R.drawable.ico_restaurant_zoutvat01, 3),
            new Icon(R.drawable.bediening_room_icon_36, 4),
            new Icon(R.drawable.ico_carport_auto2, 5),
            new Icon(R.drawable.ico_badkamer_lavabo, 6),
            new Icon(R.drawable.bediening_room_icon_66, 7),
            new Icon(R.drawable.bediening_room_icon_43, 8),
            new Icon(R.drawable.ico_nachthal_spiegel, 9),
            new Icon(R.drawable.ico_kinderkamer_guitar, 10),
            new Icon(R.drawable.bediening_room_icon_74, 11),
            new Icon(R.drawable.ico_zolder_velux, 12),
            new Icon(R.drawable.ico_tuin_boom, 13),
            new Icon(R.drawable.ico_terras_easychair, 14),
            new Icon(R.drawable.ico_veranda_chair, 15),
            new Icon(R.drawable.bediening_room_icon_16, 16),
            new Icon(R.drawable.ico_badkamer_kraan, 17),
            new Icon(R.drawable.ico_badkamer_zeep02, 18),
            new Icon(R.drawable.ico_bar_barstool, 19),
            new Icon(R.drawable.ico_bureau_desk, 20),
            new Icon(R.drawable.ico_bureau_kaften, 21),
            new Icon(R.drawable.ico_carport_auto1, 22),
            new Icon(R.drawable.ico_carport_auto3, 23),
            new Icon(R.drawable.ico_douchecel_handdouche, 24),
            new Icon(R.drawable.ico_kelder_krat, 25),
            new Icon(R.drawable.ico_kelder_rek, 26),
            new Icon(R.drawable.ico_kinderkamer_bed01, 27),
            new Icon(R.drawable.ico_kinderkamer_bed02, 28),
            new Icon(R.drawable.ico_kinderkamer_billiardballen, 29),
            new Icon(R.drawable.ico_kinderkamer_fatboy02, 30),
            new Icon(R.drawable.ico_poolhouse_pool, 31),
            new Icon(R.drawable.ico_poolhouse_slide, 32),
            new Icon(R.drawable.ico_restaurant_wijnglas, 33),
            new Icon(R.drawable.ico_terras_bbq, 34),
            new Icon(R.drawable.ico_terras_bistrotafel, 35),
            new Icon(R.drawable.ico_tuin_goal, 36),
            new Icon(R.drawable.ico_tuin_gras, 37),
            new Icon(R.drawable.ico_tuin_schommel, 38),
            new Icon(R.drawable.ico_tuin_serre, 39),
            new Icon(R.drawable.ico_wc_hangtoilet, 40),
            new Icon(R.drawable.ico_wc_hangtoilet2, 41),
            new Icon(R.drawable.ico_wc_vrijstaandetoilet, 42),
            new Icon(R.drawable.ico_zolder_peertje, 43),
            new Icon(R.drawable.ico_zolder_zoldertrap, 44),
            new Icon(R.drawable.bediening_room_icon_0, 45)
    };


    // ------------------------------------------------
    // Parcelable methods
    // ------------------------------------------------
    @Override
    public int describeContents() { return 0; }
    /**
     * Android looks this creator up by the name CREATOR when unparcelling; it is built by
     * ITPParcelableCreator for this class.
     */
    public static Parcelable.Creator<Location> CREATOR = new ITPParcelableCreator<>(Location.class);

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This field order must match readFromParcel exactly, because a Parcel is read back in the
        // order it was written; a new field has to go in the same place in both.
        dest.writeInt(_id);
        dest.writeInt(iconIndex);
        dest.writeInt(id);
        dest.writeString(uniqueId);
        dest.writeString(name);
        dest.writeString(originalName);
        dest.writeString(system);
        dest.writeInt(sequence);
    }

    @Override
    public void readFromParcel(Parcel source)
    {
        // Reads in the order writeToParcel wrote: _id, iconIndex, id, the four strings, then
        // sequence.
        _id = source.readInt();
        iconIndex = source.readInt();
        id = source.readInt();
        uniqueId = source.readString();
        name = source.readString();
        originalName = source.readString();
        system = source.readString();
        sequence = source.readInt();
    }

    // ------------------------------------------------
    // JSON methods
    // ------------------------------------------------
    @Override
    public void constructFromJSON(JsonElement jsonElement)
    {
        // Only a JSON object is accepted; arrays, primitives and JSON null are rejected with
        // IllegalArgumentException.
        if(!jsonElement.isJsonObject()) throw new IllegalArgumentException("Cannot contstruct action from a JSON different from JsonObject");
        JsonObject json = jsonElement.getAsJsonObject();
        id = JsonUtils.getInt(json, "id");
        // Only originalName comes from JSON; name is left untouched, so a user rename on a reused
        // object survives.
        originalName = JsonUtils.getString(json, "name");
        // Uses the system field as it stands before this call, so set system first; id 12 with
        // system "A" gives "12_A".
        uniqueId = id+"_"+system;
        // sequence and iconIndex are reset, the latter to -1, so getIconResourceId uses its
        // id-based fallback until an icon is chosen.
        sequence = 99;
        iconIndex = -1;
    }

    // ------------------------------------------------
    // SQlite methods
    // ------------------------------------------------
    @Override
    public void constructFromCursor(Cursor cursor)
    {
        // Reads each column by name from the "locations" table; the names must match those written
        // by getContentValues, plus "_id".
        _id = DatabaseUtils.getInt(cursor, "_id", "locations");
        iconIndex = DatabaseUtils.getInt(cursor, "icon", "locations");
        id = DatabaseUtils.getInt(cursor, "id", "locations");
        uniqueId = DatabaseUtils.getString(cursor, "unique_id", "locations");
        name = DatabaseUtils.getString(cursor, "name", "locations");
        originalName = DatabaseUtils.getString(cursor, "original_name", "locations");
        system = DatabaseUtils.getString(cursor, "system", "locations");
        sequence = DatabaseUtils.getInt(cursor, "sequence", "locations");
    }

    @Override
    public ContentValues getContentValues()
    {
        // Holds every persisted field except _id, so the row key is not part of the values.
        ContentValues cv = new ContentValues();
        cv.put("icon", iconIndex);
        cv.put("id", id);
        cv.put("name", name);
        cv.put("original_name", originalName);
        cv.put("system", system);
        cv.put("unique_id", uniqueId);
        cv.put("sequence", sequence);
        return cv;
    }


    /**
     * Finds the Icon whose POSITION equals iconId by linear search and returns null when none
     * matches; 0 goes straight to entry 0, whose POSITION is also 0.
     */
    public static Icon getIconForId(int iconId)
    {
        if(iconId == 0)
            return iconsRecourceIds[0];

        for(int i = 0; i < iconsRecourceIds.length; i++)
            if(iconsRecourceIds[i].POSITION == iconId)
                return iconsRecourceIds[i];

        return null;
    }

    public static int idToIndex(int iconId)
    {
        Icon icon = getIconForId(iconId);
        // Converts a POSITION code to its array index, or -1 when no entry has it; e.g.
        // idToIndex(1) finds the entry at index 88, and idToIndex(46) gives 1.
        return icon == null ? -1 : iconPositionToIndex(icon.POSITION);
    }


    /**
     * Returns the index of the first entry whose POSITION equals position, or -1 when none does.
     */
    public static int iconPositionToIndex(int position)
    {
        for(int i = 0; i < iconsRecourceIds.length; i++)
            if(iconsRecourceIds[i].POSITION == position)
                return i;

        return -1;
    }


    /**
     * Immutable pair of a drawable resource id and its POSITION code, the value that getIconForId
     * and iconPositionToIndex match on.
     */
    public static class Icon
    {
        public final int DRAWABLE_ID;
        public final int POSITION;

        public Icon(int DRAWABLE_ID, int POSITION)
        {
            this.DRAWABLE_ID = DRAWABLE_ID;
            this.POSITION = POSITION;
        }
    }
}
