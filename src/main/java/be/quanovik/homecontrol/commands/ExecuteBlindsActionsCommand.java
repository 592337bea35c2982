/*
 * Sends the action command for blinds, adding a start value and an end value to the base
 * parameters. It skips the base pre-execute step, and after success it writes blinds-specific
 * extras and, if an end value was given, the new value to the action's row. The factories build
 * the up, down and stop bundles, each with its own value1 code.
 */
package be.quanovik.homecontrol.commands;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.models.BlindsAction;

import com.google.gson.JsonElement;

public class ExecuteBlindsActionsCommand extends ExecuteActionsCommand {
    public static final String PARAM_STARTVALUE = "startValue";
    public static final String PARAM_ENDVALUE = "endValue";
    
    private final int startValue;
    private final int endValue;

    public ExecuteBlindsActionsCommand(Bundle params) {
        super(params);

        // A missing start or end value is stored as -1, which the success handler reads as "not
        // given".
        if (params.containsKey(PARAM_STARTVALUE))
            startValue = params.getInt(PARAM_STARTVALUE);
        else
            startValue = -1;
        if (params.containsKey(PARAM_ENDVALUE))
            endValue = params.getInt(PARAM_ENDVALUE);
        else
            endValue = -1;
    }

    /**
     * The base is not called here, so blinds never get the is_sending flag.
     */
    @Override
    public void onTaskPreExecute(Context context) {
        //overridden to disable the default behavior
    }

    @Override
    protected void onTaskPostExecuteWithSuccess(Context context, Bundle params, JsonElement result) {
        ContentValues contentValues = new ContentValues();

        // A stop bundle has no start value, so its extras are built with startValue -1.
        contentValues.put("extras", BlindsAction.createBlindsExtras(value1, startValue).toString());
        // Up and down bundles carry no end value, so they leave the stored value as it is.
        if (endValue != -1)
            contentValues.put("value", endValue);

        String where = "id = ? AND system = ?";
        String[] selectionArgs = new String[]{String.valueOf(actionId), getSystem(context)};
        context.getContentResolver().update(ActionsContentProvider.CONTENT_URI, contentValues, where, selectionArgs);
    }

    public static Bundle createBlindsGoingUpBundle(int actionId, int currentValue) {
        Bundle params = new Bundle();
        params.putInt(ExecuteActionsCommand.PARAM_ID, actionId);
        // Up and down bundles send value1 codes 255 and 254 together with the current value as the
        // start. Stop sends 253 with the new value as the end.
        params.putInt(ExecuteActionsCommand.PARAM_VALUE1, 255);
        params.putInt(PARAM_STARTVALUE, currentValue);
        return params;
    }

    public static Bundle createBlindsGoingDownBundle(int actionId, int currentValue) {
        Bundle params = new Bundle();
        params.putInt(ExecuteActionsCommand.PARAM_ID, actionId);
        params.putInt(ExecuteActionsCommand.PARAM_VALUE1, 254);
        params.putInt(PARAM_STARTVALUE, currentValue);
        return params;
    }

    public static Bundle createBlindsStopBundle(int actionId, int newValue) {
        Bundle params = new Bundle();
        params.putInt(ExecuteActionsCommand.PARAM_ID, actionId);
        params.putInt(ExecuteActionsCommand.PARAM_VALUE1, 253);
        params.putInt(PARAM_ENDVALUE, newValue);
        return params;
    }
}
