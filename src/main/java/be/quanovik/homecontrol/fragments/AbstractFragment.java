/*
 * Fragments get the network manager singleton as their command service holder in onAttach. They
 * register as its messenger listener in onResume and unregister in onPause, so callbacks reach a
 * fragment only while it is resumed. Every command and registration call first checks the holder,
 * so before attach these calls do nothing or return false. The listener callbacks are empty, so a
 * subclass overrides only the events it uses.
 */
package be.quanovik.homecontrol.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import be.quanovik.homecontrol.activities.AbstractActivity;
import be.quanovik.homecontrol.commandservice.Command;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.commandservice.utils.CommandServiceMessenger;
import be.quanovik.homecontrol.interfaces.CommandServiceHolder;
import be.quanovik.homecontrol.interfaces.SharedPreferenceKeys;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.ResourceUtils;

/**
 * Base of the app's fragments: while resumed it listens to the command service (results, status,
 * alarms) through the network manager, and it can send commands and set the action bar title.
 */
public abstract class AbstractFragment extends Fragment implements CommandServiceMessenger.CommandServiceMessengerListener {

    /**
     * Null until onAttach runs; while it is null, the startCommandForResult methods return false
     * and registering does nothing.
     */
    protected CommandServiceHolder commandServiceHolder;

    /**
     * Java starts it as false, so it also reads false before the first onResume; it is true only
     * from onPause until the next onResume.
     */
    protected boolean isPaused;

    @Override
    public void onAttach(Context context) {
        // Set before super, which calls onAttach(Activity) that subclasses override.
        commandServiceHolder = NikoNetworkManager.getInstance();
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before registering, so the flag already reads resumed when the listener is
        // added.
        isPaused = false;
        registerCommandServiceBehaviour();
    }

    @Override
    public void onPause() {
        // Set before unregistering and before super.onPause, so a callback that comes in during
        // pausing already sees the fragment as paused.
        isPaused = true;
        if (commandServiceHolder != null) {
            // Undoes the registration made in onResume, so the holder does not keep calling a
            // paused fragment.
            commandServiceHolder.unregisterCommandServiceMessengerListener(this);
        }
        super.onPause();
    }

    /**
     * Registers this fragment for command service callbacks; by default registering may start a
     * connection when there is none.
     */
    public void registerCommandServiceBehaviour() {
        // Subclasses override this to call registerCommandServiceMessengerListener(true) when
        // their page must not start a connection.
        registerCommandServiceMessengerListener(false);
    }

    /**
     * stopConnection is passed on unchanged; with a null holder the call does nothing and gives no
     * error.
     */
    protected void registerCommandServiceMessengerListener(boolean stopConnection) {
        if (commandServiceHolder != null) {
            commandServiceHolder.registerCommandServiceMessengerListener(this, stopConnection);
        }
    }

    public AbstractActivity getAbstractActivity() {
        // The cast throws when the host is not an AbstractActivity; before attach or after detach,
        // getActivity gives null and so does this.
        return (AbstractActivity) getActivity();
    }

    /**
     * Serial of the current controller.
     */
    protected String getSystem() {
        // Gives an empty string when no serial has been stored, for example before any controller
        // was set up.
        return ResourceUtils.getNhcSharedPreferences(getActivity()).getString(SharedPreferenceKeys.nhc_serial, "");
    }

    protected boolean isInRemoteMode() {
        return NikoNetworkManager.isInRemoteMode();
    }

    public boolean startCommandForResult(int commandId, Class<? extends Command> command) {
        // The && stops at the null check, so the command is only sent when a holder exists;
        // otherwise the result is whatever the holder returns.
        return commandServiceHolder != null && commandServiceHolder.startCommandForResult(commandId, command);
    }

    public boolean startCommandForResult(int commandId, Class<? extends Command> command, Bundle parameters) {
        return commandServiceHolder != null && commandServiceHolder.startCommandForResult(commandId, command, parameters);
    }

    public boolean startCommandForResult(int commandId, Class<? extends Command> command, Bundle parameters, Bundle config) {
        return commandServiceHolder != null && commandServiceHolder.startCommandForResult(commandId, command, parameters, config);
    }

    protected void setActionBarTitle(int titleResId) {
        setActionBarTitle(getString(titleResId), null);
    }

    protected void setActionBarTitle(String title) {
        setActionBarTitle(title, null);
    }

    protected void setActionBarTitle(String title, String subtitle) {
        // Null when the fragment is detached or the activity has no support action bar; then the
        // title is not changed.
        ActionBar actionBar = getAbstractActivity() != null ? getAbstractActivity().getSupportActionBar() : null;
        if (actionBar != null) {
            actionBar.setTitle(title);
            // Passing a null subtitle, as the one- and two-argument overloads do, clears any
            // subtitle a previous page left behind.
            actionBar.setSubtitle(subtitle);
        }
    }

    // CommandServiceMessengerListener: subclasses override what they need.

    @Override
    public void onCommandResult(int commandId, int resultCode, Bundle data) {
    }

    @Override
    public void onCommandProgressed(int commandId, int what, float progress) {
    }

    @Override
    public void onCommandServiceStatusChanged(Class<? extends AbstractCommandService> commandServiceClass, AbstractCommandService.Status status) {
    }

    @Override
    public void onAlarmReceived(int id, int type, String message) {
    }

    @Override
    public void onExecutingTasksChanged(int executingTasks) {
    }
}
