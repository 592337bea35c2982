/*
 * Integer codes for the commands, kept as static constants. getName turns a code back into the
 * constant's name by reflection, and returns null when no field has that value.
 */
package be.quanovik.homecontrol.commands;

import java.lang.reflect.Field;

public class Commands {
    public static final int getSystemInfo = 0;
    public static final int startEvents = 1;
    public static final int stopEvents = 2;
    public static final int listLocations = 3;
    public static final int listActions = 4;
    public static final int executeActionsCommand = 5;
    public static final int listEnergy = 6;
    public static final int getEnergyData = 7;
    public static final int listThermostats = 8;
    public static final int getAlarms = 9;
    public static final int executeThermostat = 10;
    public static final int getLive = 11;
    public static final int confirmAlarm = 12;
    public static final int readTariffData = 13;
    public static final int listThermostatsHVAC = 14;
    public static final int executeThermostathvac = 15;

    public static String getName(int id) {
        // A call like getName(9) returns "getAlarms". The codes are all different, so the order in
        // which fields come back does not change the result.
        for (Field f : Commands.class.getDeclaredFields()) {
            try {
                // getInt(null) reads each field as static. A field added here that cannot be read
                // as an int would throw IllegalArgumentException, and this catch does not handle
                // it.
                if (f.getInt(null) == id)
                    return f.getName();
            } catch (IllegalAccessException e) {}
        }
        return null;
    }


}
