/*
 * Issues the "startevents" command, whose response arrives as a String message rather than parsed
 * JSON. Both the success and the error overrides only pass their arguments on to the Command base
 * class, so any handling of the message or exception happens there.
 */
package be.quanovik.homecontrol.commands;

import android.content.Context;
import android.os.Bundle;

import be.quanovik.homecontrol.commandservice.Command;

public class StartEventsCommand extends Command {

    public StartEventsCommand(Bundle data) {
        super(data);
    }

    @Override
    public void onTaskPostExecuteWithSuccess(Context context, Bundle data, String message) {
        super.onTaskPostExecuteWithSuccess(context, data, message);
    }

    @Override
    public void onTaskPostExecuteWithError(Context context, Bundle data, Exception exception) {
        super.onTaskPostExecuteWithError(context, data, exception);
    }

    @Override
    public String getCommand() {
        return "startevents";
    }
}
