/*
 * Defines the columns shared by action-like rows and builds a read-only view that stacks the
 * actions, thermostatshvac and thermostats tables into one result set. Each of the three selects
 * yields the same 28 columns in the same order: 14 common ones, then 9 HVAC thermostat columns,
 * then 5 thermostat columns. A select fills with null whatever its source table lacks.
 * ActionsTable reuses these column constants in its own CREATE statement, so renaming one changes
 * both that table and what the view expects.
 */
package be.quanovik.homecontrol.database.tables;

import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractActionItemsTable extends AbstractTable
{
    public static final String VIEW_NAME = "abstractactionitems";
    public static final String COLUMN__ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_UNIQUE_ID = "unique_id";
    public static final String COLUMN_SYSTEM = "system";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_LOCATION = "location";
    public static final String COLUMN_IS_SENDING = "is_sending";
    public static final String COLUMN_ORIGINAL_NAME = "original_name";
    public static final String COLUMN_SEQUENCE = "sequence";

    /**
     * UNION pairs columns by position, so a new column must go at the same place in all three
     * selects. Rows from thermostatshvac get type 7 and rows from thermostats get type 6, the same
     * codes migrateFavorites maps to its thermostat kinds. Plain UNION, not UNION ALL, drops rows
     * that are identical in every column. The view's column names come from the first select.
     */
    private static final String UNION_QUERY = "select _id, id, is_sending, location, name, original_name, sequence, system, unique_id, type, value, value2, value3, extras, "
            + "null as thermostathvac_ecosave, null as thermostathvac_protect, null as thermostathvac_fanspeed, "
            + "null as thermostathvac_power, "
            + "null as thermostathvac_mode, "
            + "null as thermostathvac_overrule, "
            + "null as thermostathvac_setpoint, "
            + "null as thermostathvac_setpoint_state, "
            + "null as thermostathvac_measured, "
            + "null as thermostat_ecosave, null as thermostat_mode, null as thermostat_overrule, null as thermostat_setpoint, null as thermostat_measured "
            + " from actions "
            + "union "
            + "select _id, id, is_sending, location, name, original_name, sequence, system, unique_id, 7 as type, null as value, null as value2, null as value3, null as extras, "
            + "thermostathvac_ecosave, thermostathvac_protect, thermostathvac_fanspeed, "
            + "thermostathvac_power, "
            + "thermostathvac_mode, "
            + "thermostathvac_overrule, "
            + "thermostathvac_setpoint, "
            + "thermostathvac_setpoint_state, "
            + "thermostathvac_measured, "
            + "null as thermostat_ecosave, null as thermostat_mode, null as thermostat_overrule, null as thermostat_setpoint, null as thermostat_measured "
            + " from thermostatshvac "
            + "union "
            + "select _id, id, is_sending, location, name, original_name, sequence, system, unique_id, 6 as type, null as value, null as value2, null as value3, null as extras, "
            + "null as thermostathvac_ecosave, null as thermostathvac_protect, null as thermostathvac_fanspeed, "
            + "null as thermostathvac_power, "
            + "null as thermostathvac_mode, "
            + "null as thermostathvac_overrule, "
            + "null as thermostathvac_setpoint, "
            + "null as thermostathvac_setpoint_state, "
            + "null as thermostathvac_measured, "
            + "thermostat_ecosave, thermostat_mode,"
            + "thermostat_overrule, thermostat_setpoint, "
            + "thermostat_measured "
            + " from thermostats";

    public static void createView(SQLiteDatabase sqliteDatabase)
    {
        // IF NOT EXISTS makes repeated calls from onCreate and onUpgrade harmless, but it also
        // means a changed UNION_QUERY is not applied to a database that already has the view.
        sqliteDatabase.execSQL("CREATE VIEW IF NOT EXISTS " + VIEW_NAME + " AS " + UNION_QUERY);
    }

    /**
     * Add the view name prefix to a column name.
     * <p>For example; "test_value" becomes "abstractactionitems.test_value"</p>
     * 
     * @param columnName
     *            column name
     */
    public static String addPrefix(String columnName)
    {
        // Static, so ActionsTable.addPrefix hides this method rather than overriding it: the class
        // named in the call decides whether the prefix is the view or the actions table.
        return VIEW_NAME + "." + columnName;
    }
}
