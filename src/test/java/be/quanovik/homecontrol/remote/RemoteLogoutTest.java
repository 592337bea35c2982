/*
 * Logs in remotely and waits until the push token has two topic subscriptions in Remote's cloud,
 * then logs out with the login button on the account page. It then checks that the password is
 * cleared but the user name kept, that the subscriptions are gone and remote mode is off, that the
 * connection page is shown in type 0, and that the event-channel listener is removed. A fresh
 * Remote is created for each test and stopped after it.
 */
package be.quanovik.homecontrol.remote;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.commandservice.utils.RemoteCommandUtils;
import be.quanovik.homecontrol.fragments.connection.StyleableNavigationFragment;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.pns.model.PnsSharedPref;
import be.quanovik.homecontrol.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Remote access: logout unsubscribes the device, disconnects, clears the password. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLogoutTest {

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
    public void logoutEndsTheRemoteSession() {
        HomeActivity home = Remote.startHome();
        Remote.login(home, "anna@example.org", "anna-pass");
        Remote.awaitStatus(AbstractCommandService.Status.CONNECTED);
        // Remote's cloud keys its subscriptions by the push token the app stored.
        String token = PnsSharedPref.getFcmToken(home);
        TestApp.await("topics subscribed", 20000, () -> remote.cloud.subscriptions(token).size() == 2);

        // On the account page, the button with id button_login is the one that logs out.
        Remote.openAccountPage(home).findViewById(R.id.button_login).performClick();
        TestApp.await("password cleared", 20000, () -> RemoteCommandUtils.getFifthplayPassword(home).isEmpty());
        // Runs the page change that follows the logout before the shown page is read.
        TestApp.idle();

        // the connection page in its splash style, where no password leads on to the login page
        assertEquals(0, ((StyleableNavigationFragment) TestApp.shownPage(home)).getCurrentType());
        assertTrue(remote.cloud.subscriptions(token).isEmpty());
        assertEquals("anna@example.org", RemoteCommandUtils.getFifthplayUsername(home));
        assertFalse(NikoNetworkManager.isInRemoteMode());
        // Awaited rather than asserted at once, which gives the disconnect time to reach Remote's
        // side.
        TestApp.await("left the event channel", 20000, () -> remote.pubSub.listeners(101).isEmpty());
    }
}
