/*
 * Takes one HomeActivity through three connection failures in turn. A controller started with
 * extendedType(2) must raise the incompatible-installation dialog, leave the connection screen
 * showing, and leave the command service not connected. A normal controller put in its place lets
 * the local button connect and reach the control page. Stopping that controller brings the
 * connection screen back, and once discovery fails the remote login page appears with
 * DISCOVERING_FAILS as the last error.
 */
package be.quanovik.homecontrol.network;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.fragments.connection.ConnectionInfoFragment;
import be.quanovik.homecontrol.fragments.connection.ConnectionInfoLoginFragment;
import be.quanovik.homecontrol.fragments.control.ControlFragment;
import be.quanovik.homecontrol.interfaces.CommandServiceHolderListener.CommandServiceHolderError;

import controller.HomeController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static be.quanovik.homecontrol.testing.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionErrorsTest {

    private HomeController controller;

    @After
    public void stopController() {
        if (controller != null) controller.stop();
    }

    /**
     * An incompatible controller gives its dialog on the connection screen; a connection lost
     * brings the connection screen back; a controller not found (discovery fails) leads to the
     * remote login.
     */
    @Test
    public void incompatibleLostAndNotFound() throws Exception {
        controller = new HomeController().extendedType(2).start();
        pastFirstRun(false);
        wifiConnected();
        HomeActivity home = startHome().get();
        // Lowercased, so the dialog message is expected to equal the lowercased string.
        String incompatible = home.getString(R.string.discovery_error_incompatible_installation_alertview_message).toLowerCase();
        await("incompatible dialog", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && incompatible.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        await("connection screen", 5000, () -> shownPage(home) instanceof ConnectionInfoFragment);
        assertNotEquals(AbstractCommandService.Status.CONNECTED, NikoNetworkManager.getInstance().getCommandServiceStatus());

        // The incompatible controller is stopped before a normal one is started in its place.
        controller.stop();
        controller = new HomeController().start();
        // Clicking the local button retries the local connection from the connection screen.
        home.findViewById(R.id.localbutton).performClick();
        await("connected", 20000, () -> shownPage(home) instanceof ControlFragment
                && NikoNetworkManager.getInstance().getCommandServiceStatus() == AbstractCommandService.Status.CONNECTED);

        controller.stop();
        await("connection lost", 10000, () -> shownPage(home) instanceof ConnectionInfoFragment);
        // Allows up to 30 s, because discovery has to give up before the login page replaces the
        // connection screen.
        await("not found", 30000, () -> shownPage(home) instanceof ConnectionInfoLoginFragment);
        assertEquals(CommandServiceHolderError.DISCOVERING_FAILS, NikoNetworkManager.getInstance().getLastCommandServiceHolderError());
    }
}
