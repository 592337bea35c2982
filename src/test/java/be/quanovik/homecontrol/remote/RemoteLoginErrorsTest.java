/*
 * Checks that three failed remote logins each show their own error dialog and leave the app
 * disconnected. A fresh Remote is built in setUp and stopped in tearDown. The test goes through
 * the login page once, then uses retry to store other credentials and reconnect directly, and
 * awaitDialog to read and dismiss each dialog. ShadowAlertDialog is reset before every attempt, so
 * each wait can only see the dialog of that attempt. The three attempts differ only in the
 * credentials, so the distinct messages come from how Remote answers each account.
 */
package be.quanovik.homecontrol.remote;

import android.app.AlertDialog;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.commandservice.utils.RemoteCommandUtils;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remote access: wrong credentials, the controller offline, remote access disabled. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLoginErrorsTest {

    private Remote remote;

    @Before
    public void setUp() throws Exception {
        remote = new Remote();
    }

    @After
    public void tearDown() {
        remote.stop();
    }

    @Test
    public void loginErrorsAreShown() {
        HomeActivity home = Remote.startHome();

        // Reset so that awaitDialog cannot return a dialog left over from starting HomeActivity.
        ShadowAlertDialog.reset();
        Remote.login(home, "anna@example.org", "wrong");
        String wrong = awaitDialog();
        // A rejected login clears the stored password but keeps the user name.
        assertEquals("", RemoteCommandUtils.getFifthplayPassword(home));
        assertEquals("anna@example.org", RemoteCommandUtils.getFifthplayUsername(home));

        // The wrong-credentials message is compared with the lowercased resource string, while the
        // offline message below is compared unchanged.
        assertEquals(home.getString(R.string.login_failed_wrong_credentials_error).toLowerCase(), wrong);

        retry(home, "carl@example.org", "carl-pass");
        assertEquals(home.getString(R.string.device_offline), awaitDialog());

        retry(home, "bert@example.org", "bert-pass");
        assertEquals(home.getString(R.string.remote_error_disabled_installation_alertview_message).toLowerCase(), awaitDialog());

        // After the last failure no session remains: the command service is disconnected and
        // nothing listens on the event channel 101.
        assertEquals(AbstractCommandService.Status.DISCONNECTED, NikoNetworkManager.getInstance().getCommandServiceStatus());
        assertTrue(remote.pubSub.listeners(101).isEmpty());
    }

    /** Credentials stored as the login page stores them, and a new connection attempt. */
    private static void retry(HomeActivity home, String user, String password) {
        ShadowAlertDialog.reset();
        RemoteCommandUtils.saveFifthplayUsername(home, user);
        RemoteCommandUtils.saveFifthplayPassword(home, password);
        // the failed session's service ends first (TestApp destroys a service that stops itself even while a start is pending)
        NikoNetworkManager.getInstance().disconnectFromCommandService();
        // idle runs the disconnect and destroys the stopped service before connectRemotely is
        // called, which the comment above requires.
        TestApp.idle();
        NikoNetworkManager.getInstance().connectRemotely();
        TestApp.idle();
    }

    /** The message of the next error dialog shown, which is then dismissed. */
    private static String awaitDialog() {
        // Both checks are needed: right after a reset there is no latest dialog, and a dialog
        // dismissed earlier would still be the latest one but not showing. The 20 s is raised to a
        // minute by await.
        TestApp.await("an error dialog", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        // Dismissed so that it does not stay open when the next attempt shows its dialog.
        dialog.dismiss();
        return message;
    }
}
