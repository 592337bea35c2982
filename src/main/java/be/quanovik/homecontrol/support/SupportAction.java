/*
 * Immutable record of one row from the actions table, built directly or from a Cursor through
 * DatabaseUtils column lookups; toString lists every field.
 */
package be.quanovik.homecontrol.support;

import android.database.Cursor;

import mobi.zennotix.utils.database.DatabaseUtils;

public class SupportAction
{
    public final int id;
    public final String name;
    public final String value1;
    public final String value2;
    public final String value3;

    /**
     * Maps column original_name to name, and columns value, value2 and value3 to value1, value2
     * and value3, reading each with the table name "actions".
     */
    public SupportAction(Cursor cursor)
    {
        this(
                DatabaseUtils.getInt(cursor, "id", "actions"),
                DatabaseUtils.getString(cursor, "original_name", "actions"),
                DatabaseUtils.getString(cursor, "value", "actions"),
                DatabaseUtils.getString(cursor, "value2", "actions"),
                DatabaseUtils.getString(cursor, "value3", "actions")
        );
    }

    public SupportAction(int id, String name, String value1, String value2, String value3)
    {
        this.id = id;
        this.name = name;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
    }

    @Override
    public String toString()
    {
        return "SupportAction{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", value1='" + value1 + '\'' +
                ", value2='" + value2 + '\'' +
                ", value3='" + value3 + '\'' +
                '}';
    }
}
