/*
 * Builds the android.os.Message objects that a client sends to the command service. Each message
 * comes from the platform pool with no target handler and carries a what code from
 * AbstractCommandService. Start and cancel messages put the command id in arg1. Start messages
 * also carry a data Bundle with the command class name and optional parameter bundles. Every other
 * factory sets arg1 and arg2 to zero and attaches no data.
 */
package be.quanovik.homecontrol.commandservice.utils;

import android.os.Bundle;
import android.os.Message;

import be.quanovik.homecontrol.commandservice.Command;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.utils.Log;

public class CommandMessageHelper {

    private static final String TAG = "CommandMessageHelper";

    /**
     * Keys for the start message's data Bundle. The receiving side must read them back with the
     * same strings.
     */
    public static final String KEY_CLASSNAME = "className";
    public static final String KEY_COMMAND_PARAMS = "command_params";
    public static final String KEY_CONSTRUCTOR_PARAMS = "contructor_params";

    /**
     * The shorter overloads pass null for the bundles they lack, so those keys are simply left out
     * of the data.
     */
    public static final Message obtainMessage(int inCommandId, Class<? extends Command> inClass) {
        return obtainMessage(inCommandId, inClass, null);
    }

    public static final Message obtainMessage(int inCommandId, Class<? extends Command> inClass, Bundle inCommandParams) {
        return obtainMessage(inCommandId, inClass, inCommandParams, null);
    }

    public static final Message obtainMessage(int inCommandId, Class<? extends Command> inClass, Bundle inCommandParams, Bundle inConstructorParams) {

        // Fails before any Bundle is built, because inClass.getName() below would need it.
        if (inClass == null) {
            throw new NullPointerException("inClass can not be null");
        }

        Message msg = null;

        Bundle data = new Bundle();
        // The class goes as its fully qualified name, since a Bundle holds strings and not Class
        // objects.
        data.putString(KEY_CLASSNAME, inClass.getName());

        // Null bundles are omitted, not stored as null, so a reader sees containsKey return false
        // for them.
        if (inCommandParams != null) {
            data.putBundle(KEY_COMMAND_PARAMS, inCommandParams);
        }

        if (inConstructorParams != null) {
            data.putBundle(KEY_CONSTRUCTOR_PARAMS, inConstructorParams);
        }

        // start command
        msg = Message.obtain(null, AbstractCommandService.MSG_EXECUTE, inCommandId, 0);
        // arg1 carries the command id, the same slot the cancel message uses, so a cancel refers
        // to a command by the id given at start. arg2 is unused and stays 0.
        msg.setData(data);

        return msg;
    }

    /**
     * Sends only the id in arg1, with no data Bundle.
     */
    public static final Message obtainCancelMessage(int inCommandId) {
        return Message.obtain(null, AbstractCommandService.MSG_CANCEL, inCommandId, 0);
    }

    /**
     * The silent and non-silent cancel-all messages differ only in their what code,
     * MSG_CANCEL_ALL_SILENT versus MSG_CANCEL_ALL.
     */
    public static final Message obtainCancelAllMessageSilent() {
        Log.d(TAG, "obtainCancelAllMessageSilent()");
        return Message.obtain(null, AbstractCommandService.MSG_CANCEL_ALL_SILENT, 0, 0);
    }

    public static final Message obtainCancelAllMessage() {
        Log.d(TAG, "obtainCancelAllMessage()");
        return Message.obtain(null, AbstractCommandService.MSG_CANCEL_ALL, 0, 0);
    }



    /**
     * Like the cancel-all factories, these log and return a bare message whose only content is the
     * what code.
     */
    public static final Message obtainSystemInfoRefreshMessage() {
        Log.d(TAG, "obtainSystemInfoRefreshMessage()");
        return Message.obtain(null, AbstractCommandService.MSG_SYSTEM_INFO_REFRESH_MESSAGE, 0, 0);
    }

    public static final Message obtainPeriodicSystemInfoMessage() {
        Log.d(TAG, "obtainPeriodicSystemInfoMessage()");
        return Message.obtain(null, AbstractCommandService.MSG_PERIODIC_SYSTEM_INFO, 0, 0);
    }

    public static final Message obtainPeriodicSystemInfoFinishMessage() {
        Log.d(TAG, "obtainPeriodicSystemInfoFinishMessage()");
        return Message.obtain(null, AbstractCommandService.MSG_PERIODIC_SYSTEM_INFO_CANCEL, 0, 0);
    }

    public static final Message obtainRefreshLocationsAndActionsMessage() {
        Log.d(TAG, "obtainRefreshLocationsAndActionsMessage()");
        return Message.obtain(null, AbstractCommandService.MSG_REFRESH_LOCATIONS_ACTIONS, 0, 0);
    }

    public static final Message obtainOnConnectionFlowRescheduleHappenedMessage() {
        Log.d(TAG, "obtainOnConnectionFlowRescheduleHappenedMessage()");
        return Message.obtain(null, AbstractCommandService.MSG_CONNECTION_FLOW_RESCHEDULE_HAPPENED, 0, 0);
    }
}
