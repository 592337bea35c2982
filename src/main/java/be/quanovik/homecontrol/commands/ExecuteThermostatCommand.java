/*
 * Sends the "executethermostat" command to change a thermostat's mode, its overrule value or both.
 * Before the request it reads the row's current mode and overrule, then writes the new values and
 * marks the row as sending. On success it writes the new values again and clears the flag. On
 * error it clears the flag and puts back the values it read earlier. onTaskPreExecute has to run
 * before the error handler for there to be anything to put back. The static factories build the
 * bundles; a mode or overrule left out of a bundle is held as -1 and never written.
 */
package be.quanovik.homecontrol.commands;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import be.quanovik.homecontrol.commandservice.Command;
import be.quanovik.homecontrol.commandservice.exceptions.CommandFailedException;
import be.quanovik.homecontrol.contentproviders.ThermoStatsContentProvider;
import be.quanovik.homecontrol.models.Thermostat;
import be.quanovik.homecontrol.utils.ContentProviderUtils;

import mobi.zennotix.utils.DateUtils;

public class ExecuteThermostatCommand extends Command {
    public static final String PARAM_ID = "id";
    public static final String PARAM_MODE = "mode";
    public static final String PARAM_OVERRULE = "overrule";
    public static final String PARAM_OVERRULE_TIME = "overruletime";

    /**
     * 86,340,000 ms is 23 hours 59 minutes, the overrule time used when none is given.
     */
    public static final long MAX_OVERRULE_TIME = 86340000L;

    private final int thermostatId;
    private final int mode;
    private final int overrule;
    /**
     * These stay null when the query returns no cursor, when no row matches, or when a column is
     * NULL. In those cases the error handler leaves that column unchanged.
     */
    private Integer previousMode;
    private Integer previousOverrule;

    public ExecuteThermostatCommand(Bundle params) {
        super(params);
        if (!params.containsKey(PARAM_ID))
            throw new CommandFailedException("PARAM_ID is missing");
        thermostatId = params.getInt(PARAM_ID);
        if (params.containsKey(PARAM_MODE))
            mode = params.getInt(PARAM_MODE);
        else
            mode = -1;
        if (params.containsKey(PARAM_OVERRULE))
            overrule = params.getInt(PARAM_OVERRULE);
        else
            overrule = -1;
    }

    @Override
    public void getCommandParams(Bundle params) {
        super.getCommandParams(params);
        if (!params.containsKey(PARAM_ID))
            throw new CommandFailedException("PARAM_ID is missing");
    }

    @Override
    public void onTaskPreExecute(Context context) {
        super.onTaskPreExecute(context);

        ContentValues contentValues = new ContentValues();
        contentValues.put("is_sending", true);
        if (mode != -1)
            contentValues.put("thermostat_mode", mode);
        if (overrule != -1)
            contentValues.put("thermostat_overrule", overrule);

        String where = "id = ? AND system = ?";
        String[] selectionArgs = new String[]{String.valueOf(thermostatId), getSystem(context)};
        // The read must happen before the update below, or it would return the new values instead
        // of the ones to restore.
        Cursor cursor = context.getContentResolver().query(ThermoStatsContentProvider.CONTENT_URI, new String[]{"thermostat_mode", "thermostat_overrule"}, where, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    previousMode = cursor.isNull(0) ? null : cursor.getInt(0);
                    previousOverrule = cursor.isNull(1) ? null : cursor.getInt(1);
                }
            } finally {
                cursor.close();
            }
        }
        // The row shows the requested mode and overrule at once, before the device has answered.
        context.getContentResolver().update(ThermoStatsContentProvider.CONTENT_URI, contentValues, where, selectionArgs);
    }

    @Override
    public void onTaskPostExecuteWithSuccess(Context context, Bundle params, String result) {
        super.onTaskPostExecuteWithSuccess(context, params, result);
        ContentValues contentValues = new ContentValues();

        //onTaskPreExecute marked the thermostat as sending, clear that again
        contentValues.put("is_sending", false);
        if (mode != -1)
            contentValues.put("thermostat_mode", mode);
        if (overrule != -1)
            contentValues.put("thermostat_overrule", overrule);

        String where = "id = ? AND system = ?";
        String[] selectionArgs = new String[]{String.valueOf(thermostatId), getSystem(context)};
        context.getContentResolver().update(ThermoStatsContentProvider.CONTENT_URI, contentValues, where, selectionArgs);
    }

    @Override
    public void onTaskPostExecuteWithError(Context context, Bundle params, Exception e) {
        super.onTaskPostExecuteWithError(context, params, e);
        // The sending flag is reset; mode and overrule go back to the values read in onTaskPreExecute.
        ContentProviderUtils.updateThermostatSending(context, getSystem(context), thermostatId, false);
        ContentValues contentValues = new ContentValues();
        // A value is put back only if this command changed it and an earlier value was read.
        if (mode != -1 && previousMode != null)
            contentValues.put("thermostat_mode", previousMode);
        if (overrule != -1 && previousOverrule != null)
            contentValues.put("thermostat_overrule", previousOverrule);
        // With nothing to restore, no second update is made.
        if (contentValues.size() > 0) {
            String where = "id = ? AND system = ?";
            String[] selectionArgs = new String[]{String.valueOf(thermostatId), getSystem(context)};
            context.getContentResolver().update(ThermoStatsContentProvider.CONTENT_URI, contentValues, where, selectionArgs);
        }
    }

    public static Bundle createThermostatBundle(int thermostatId, Thermostat.ThermostatMode mode) {
        // This form still puts an overrule of 0 in the bundle, so setting only a mode also writes
        // thermostat_overrule 0.
        return createThermostatBundle(thermostatId, mode, 0, 0l);
    }

    public static Bundle createThermostatBundle(int thermostatId, int overrule) {
        // Passing UNKNOWN leaves PARAM_MODE out of the bundle, so mode stays -1 and the stored
        // mode is not touched.
        return createThermostatBundle(thermostatId, Thermostat.ThermostatMode.UNKNOWN, overrule, MAX_OVERRULE_TIME);
    }

    public static Bundle createThermostatBundle(int thermostatId, int overrule, long overruleTime) {
        return createThermostatBundle(thermostatId, Thermostat.ThermostatMode.UNKNOWN, overrule, overruleTime);
    }


    public static Bundle createThermostatBundle(int thermostatId, Thermostat.ThermostatMode mode, int overrule, long overruleTime) {
        Bundle params = new Bundle();
        // The overrule time is sent as the second and third entries returned by
        // DateUtils.parseMilliseconds, joined with a colon.
        long[] interval = DateUtils.parseMilliseconds(overruleTime);
        params.putInt(ExecuteThermostatCommand.PARAM_ID, thermostatId);
        if (mode != Thermostat.ThermostatMode.UNKNOWN)
            params.putInt(ExecuteThermostatCommand.PARAM_MODE, mode.toInt());
        // The overrule is always put in, so every bundle built here sends one.
        params.putInt(ExecuteThermostatCommand.PARAM_OVERRULE, overrule);
        params.putString(ExecuteThermostatCommand.PARAM_OVERRULE_TIME, interval[1] + ":" + interval[2]);
        return params;
    }

    @Override
    public String getCommand() {
        return "executethermostat";
    }
}
