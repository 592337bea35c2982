/*
 * Sends a change to one HVAC thermostat and mirrors it in the local thermostat table around the
 * request. Before the request, the previous values of just the columns being changed are saved in
 * previousValues. The row matching id and system is then marked as sending and given the new mode
 * and overrule. On success the same values are written again with the sending flag cleared; on
 * error the flag is cleared and the saved values are put back. previousValues links the
 * pre-execute and error callbacks, so onTaskPreExecute must run first for any rollback to happen.
 */
package be.quanovik.homecontrol.commands;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import be.quanovik.homecontrol.commandservice.Command;
import be.quanovik.homecontrol.commandservice.exceptions.CommandFailedException;
import be.quanovik.homecontrol.contentproviders.ThermoStatsHVACContentProvider;
import be.quanovik.homecontrol.models.ThermostatHVAC;
import be.quanovik.homecontrol.models.ThermostatHVAC.ThermostatHVACMode;
import be.quanovik.homecontrol.utils.ContentProviderUtils;

import mobi.zennotix.utils.DateUtils;

public class ExecuteThermostatHVACCommand extends Command {

	public static final String PARAM_ID = "id";
	public static final String PARAM_SETPOINTSTATE = "setpointstate";
	public static final String PARAM_FANSPEED = "fanspeed";
	public static final String PARAM_MODE = "mode";
	public static final String PARAM_POWER = "HVACPower";
	public static final String PARAM_OVERRULE = "overrule";
	public static final String PARAM_OVERRULE_TIME = "overruletime";
	/**
	 * Passed as the overrule time by the two-argument builder; read as milliseconds it is 23 hours
	 * 59 minutes.
	 */
	public static final long MAX_OVERRULE_TIME = 86340000;

	private final int thermostatHVACId;
	/**
	 * Holds -1 when the Bundle has no PARAM_MODE, which makes every callback leave the mode column
	 * untouched; overrule uses the same sentinel.
	 */
	private final int mode;
	private final int overrule;
	/**
	 * Snapshot taken in onTaskPreExecute and read only in onTaskPostExecuteWithError; it stays
	 * null when no matching row exists, and then nothing is restored.
	 */
	private ContentValues previousValues;

	public ExecuteThermostatHVACCommand(Bundle params) {
		super(params);

		// A missing id makes construction fail at once, since every update and query targets the
		// row by this id.
		if (params.containsKey(PARAM_ID)) {
			thermostatHVACId = params.getInt(PARAM_ID);
		} else {
			throw new CommandFailedException("PARAM_ID is missing");
		}

		if (params.containsKey(PARAM_MODE)) {
			mode = params.getInt(PARAM_MODE);
		} else {
			mode = -1;
		}

		if (params.containsKey(PARAM_OVERRULE)) {
			overrule = params.getInt(PARAM_OVERRULE);
		} else {
			overrule = -1;
		}
	}

	@Override
	public void getCommandParams(Bundle params) {
		super.getCommandParams(params);

		if (!params.containsKey(PARAM_ID)) {
			throw new CommandFailedException("PARAM_ID is missing");
		}
	}

	@Override
	public String getCommand() {
		return "executethermostatHVAC";
	}

	@Override
	public void onTaskPreExecute(Context context) {
		super.onTaskPreExecute(context);

		// The new values are written before the server answers, so the stored row shows the change
		// and the sending state immediately.
		ContentValues values = new ContentValues();
		values.put("is_sending", true);

		if (this.mode != -1) {
			values.put("thermostathvac_mode", this.mode);
		}

		if (this.overrule != -1) {
			values.put("thermostathvac_overrule", this.overrule);
		}

		String where = "id = ? AND system = ?";
		String[] args = new String[] { String.valueOf(thermostatHVACId), getSystem(context) };

		// Remember the current mode and overrule so they can be put back if the command fails
		previousValues = null;
		// Only the columns about to be changed are copied, so a rollback never overwrites a column
		// this command did not touch.
		Cursor cursor = context.getContentResolver().query(ThermoStatsHVACContentProvider.CONTENT_URI,
				new String[] { "thermostathvac_mode", "thermostathvac_overrule" }, where, args, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					previousValues = new ContentValues();
					if (this.mode != -1) {
						copyInt(cursor, 0, "thermostathvac_mode", previousValues);
					}
					if (this.overrule != -1) {
						copyInt(cursor, 1, "thermostathvac_overrule", previousValues);
					}
				}
			} finally {
				cursor.close();
			}
		}

		// Update
		context.getContentResolver().update(ThermoStatsHVACContentProvider.CONTENT_URI, values, where, args);
	}

	@Override
	public void onTaskPostExecuteWithSuccess(Context context, Bundle params, String data) {
		super.onTaskPostExecuteWithSuccess(context, params, data);

		// Mode and overrule are written again together with the cleared flag, so the row ends with
		// the sent values whatever was stored meanwhile.
		ContentValues values = new ContentValues();
		values.put("is_sending", false);

		if (this.mode != -1) {
			values.put("thermostathvac_mode", this.mode);
		}

		if (this.overrule != -1) {
			values.put("thermostathvac_overrule", this.overrule);
		}

		String where = "id = ? AND system = ?";
		String[] args = new String[] { String.valueOf(thermostatHVACId), getSystem(context) };

		// Update
		context.getContentResolver().update(ThermoStatsHVACContentProvider.CONTENT_URI, values, where, args);
	}

	@Override
	public void onTaskPostExecuteWithError(Context context, Bundle params, Exception exception) {
		super.onTaskPostExecuteWithError(context, params, exception);

		// Mark the thermostat as no longer sending
		ContentProviderUtils.updateThermostatHVACSending(context, getSystem(context), thermostatHVACId, false);

		// Put back the mode and overrule that were stored before sending
		if (previousValues != null && previousValues.size() > 0) {
			// Same id and system filter as in onTaskPreExecute, so the restore reaches the row
			// that was changed.
			String where = "id = ? AND system = ?";
			String[] args = new String[] { String.valueOf(thermostatHVACId), getSystem(context) };
			context.getContentResolver().update(ThermoStatsHVACContentProvider.CONTENT_URI, previousValues, where, args);
		}
	}

	/**
	 * Copies an int column and keeps SQL NULL as null instead of reading it with getInt, so a
	 * restore can put a null back.
	 */
	private static void copyInt(Cursor cursor, int column, String key, ContentValues target) {
		if (cursor.isNull(column)) {
			target.putNull(key);
		} else {
			target.put(key, cursor.getInt(column));
		}
	}

	public static Bundle createThermostatHVACBundle(int id, ThermostatHVAC thermostatHVAC, ThermostatHVACMode thermostatHVACMode) {
		// Overrule and overrule time are passed as 0, and because PARAM_OVERRULE is always put in
		// the Bundle, the resulting command also writes thermostathvac_overrule = 0 locally.
		return createThermostatHVACBundle(id, thermostatHVAC, thermostatHVACMode, 0, 0);
	}

	public static Bundle createThermostatHVACBundle(int id, int overrule) {
		// UNKNOWN mode and a null thermostat leave out setpoint state, fan speed, mode and power,
		// so only id, overrule and overrule time are sent.
		return createThermostatHVACBundle(id, null, ThermostatHVACMode.UNKNOWN, overrule, MAX_OVERRULE_TIME);
	}

	public static Bundle createThermostatHVACBundle(int id, int overrule, long overruleTime) {
		return createThermostatHVACBundle(id, null, ThermostatHVACMode.UNKNOWN, overrule, overruleTime);
	}

	/**
	 * Create the bundle for this command. PARAM_SETPOINTSTATE is only set when the mode is known, PARAM_FANSPEED, PARAM_MODE and PARAM_POWER only
	 * when a thermostat is given. PARAM_OVERRULE_TIME is built from the parts of overruleTime.
	 * 
	 * @param id The thermostat id
	 * @param thermostatHVAC The thermostat to take fan speed, mode and power from, or null
	 * @param thermostatHVACMode The setpoint state
	 * @param overrule The overrule value
	 * @param overruleTime The overrule time in ms
	 * @return New bundle of parameters
	 */
	public static Bundle createThermostatHVACBundle(int id, ThermostatHVAC thermostatHVAC, ThermostatHVACMode thermostatHVACMode, int overrule,
			long overruleTime) {
		Bundle params = new Bundle();
		long[] parts = DateUtils.parseMilliseconds(overruleTime);
		params.putInt(PARAM_ID, id);

		if (thermostatHVACMode != ThermostatHVACMode.UNKNOWN) {
			params.putInt(PARAM_SETPOINTSTATE, thermostatHVACMode.toInt());
		}
		if (thermostatHVAC != null) {

			params.putInt(PARAM_FANSPEED, thermostatHVAC.getThermostatHVACFanSpeed());
			params.putInt(PARAM_MODE, thermostatHVAC.getThermostatHVACHeatingMode());
			// Power is sent as 2 when on and 1 when off.
			if (thermostatHVAC.isThermostatHVACPower()) {
				params.putInt(PARAM_POWER, 2);
			} else {
				params.putInt(PARAM_POWER, 1);
			}
		}
		params.putInt(PARAM_OVERRULE, (overrule));

		// Only the second and third parts returned by parseMilliseconds are sent, joined by a
		// colon.
		params.putString(PARAM_OVERRULE_TIME, parts[1] + ":" + parts[2]);

		return params;
	}
}
