/*
 * Sends the "executeactions" command for one action id with up to two integer values. When
 * spinning is asked for and the network manager is in remote mode, the action's row is marked as
 * sending before the request goes out. On an error the sending flag is cleared and the error is
 * logged. The static factories build the parameter bundles for toggle, dimmer and fan actions.
 */
package be.quanovik.homecontrol.commands;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import be.quanovik.homecontrol.commandservice.JsonCommand;
import be.quanovik.homecontrol.commandservice.exceptions.CommandFailedException;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.ContentProviderUtils;
import be.quanovik.homecontrol.utils.Log;

public class ExecuteActionsCommand extends JsonCommand {
    public static final String PARAM_ID = "id";
    private static final String PARAM_SPIN = "doSpin";
    public static final String PARAM_VALUE1 = "value1";
    public static final String PARAM_VALUE2 = "value2";

    protected final int actionId;
    protected final int value1;
    protected final int value2;
    protected final boolean doSpin;

    public ExecuteActionsCommand(Bundle params) {
        super(params);
        // This throws before any field is set, so a command without an id never exists.
        if (!params.containsKey(PARAM_ID))
            throw new CommandFailedException("PARAM_ID is missing");
        actionId = params.getInt(PARAM_ID);
        // Bundle.getInt returns 0 for a missing key, so an absent value1 or value2 is sent as 0.
        value1 = params.getInt(PARAM_VALUE1);
        value2 = params.getInt(PARAM_VALUE2);
        doSpin = params.getBoolean(PARAM_SPIN, false);
    }

    @Override
    public void getCommandParams(Bundle params) {
        super.getCommandParams(params);
        // Repeats the constructor's id check for the bundle passed to getCommandParams.
        if (!params.containsKey(PARAM_ID))
            throw new CommandFailedException("PARAM_ID is missing");
    }

    @Override
    public void onTaskPreExecute(Context context) {
        super.onTaskPreExecute(context);
        // Both conditions must hold: a toggle bundle never sets doSpin, so a toggle never marks
        // the row as sending.
        if (doSpin && NikoNetworkManager.isInRemoteMode()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("is_sending", true);

            String where = "id = ? AND system = ?";
            String[] selectionArgs = new String[]{String.valueOf(actionId), getSystem(context)};
            context.getContentResolver().update(ActionsContentProvider.CONTENT_URI, contentValues, where, selectionArgs);
        }
    }

    @Override
    public void onTaskPostExecuteWithError(Context context, Bundle params, Exception e) {
        super.onTaskPostExecuteWithError(context, params, e);
        // The flag is cleared on every error, even when onTaskPreExecute never set it because
        // doSpin was false or the mode was not remote.
        ContentProviderUtils.updateActionSending(context, getSystem(context), actionId, false);
        Log.e("ExecuteActions", "Error: " + e.getMessage());
    }

    public static Bundle createToggleBundle(int actionId, boolean on) {
        Bundle params = new Bundle();
        params.putInt(ExecuteActionsCommand.PARAM_ID, actionId);
        // Sends 100 for on and 0 for off, with no spin flag.
        if (on)
            params.putInt(ExecuteActionsCommand.PARAM_VALUE1, 100);
        else
            params.putInt(ExecuteActionsCommand.PARAM_VALUE1, 0);
        return params;
    }

    public static Bundle createDimmerBundle(int actionId, int value) {
        Bundle params = new Bundle();
        params.putInt(ExecuteActionsCommand.PARAM_ID, actionId);
        params.putInt(ExecuteActionsCommand.PARAM_VALUE1, value);
        // Dimmer and fan bundles ask for spinning, so in remote mode their rows show as sending
        // until the reply arrives.
        params.putBoolean(ExecuteActionsCommand.PARAM_SPIN, true);
        return params;
    }

    public static Bundle createFanBundle(int actionId, int value) {
        // Limits the value to 0 through 3: 5 becomes 3 and -2 becomes 0.
        if (value < 0)
            value = 0;
        else if (value > 3)
            value = 3;

        Bundle params = new Bundle();
        params.putInt(ExecuteActionsCommand.PARAM_ID, actionId);
        params.putInt(ExecuteActionsCommand.PARAM_VALUE1, value);
        params.putBoolean(ExecuteActionsCommand.PARAM_SPIN, true);
        return params;
    }

    @Override
    public String getCommand() {
        return "executeactions";
    }
}
