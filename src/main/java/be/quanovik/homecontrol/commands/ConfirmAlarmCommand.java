/*
 * Sends the "confirmalarm" command for the alarm id taken from its parameters. After a successful
 * reply it marks that alarm as confirmed in the local alarm table, for the current system.
 */
package be.quanovik.homecontrol.commands;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import be.quanovik.homecontrol.commandservice.Command;
import be.quanovik.homecontrol.commandservice.exceptions.CommandFailedException;
import be.quanovik.homecontrol.contentproviders.AlarmContentProvider;

public class ConfirmAlarmCommand extends Command {
    public static final String PARAM_ID = "id";
    protected int alarmId;

    public ConfirmAlarmCommand(Bundle params) {
        super(params);
    }

    @Override
    public void getCommandParams(Bundle params) {
        super.getCommandParams(params);
        // Fails before any request is made when the bundle has no id, so alarmId is always taken
        // from the bundle.
        if (!params.containsKey(PARAM_ID))
            throw new CommandFailedException("PARAM_ID is missing");
        alarmId = params.getInt(PARAM_ID);
    }

    @Override
    public void onTaskPostExecuteWithSuccess(Context context, Bundle params, String result) {
        super.onTaskPostExecuteWithSuccess(context, params, result);
        // A negative id skips the local update, even though the command itself succeeded.
        if (alarmId >= 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("confirmed", 1);
            // Only rows with both this id and this system are changed, so alarms with the same id
            // on other systems stay as they are.
            context.getContentResolver().update(AlarmContentProvider.CONTENT_URI, contentValues, "id = ? AND system = ?",
                    new String[]{String.valueOf(alarmId), getSystem(context)});
        }
    }

    @Override
    public String getCommand() {
        return "confirmalarm";
    }
}
