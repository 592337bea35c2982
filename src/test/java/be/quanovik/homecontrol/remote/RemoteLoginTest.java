/*
 * Runs a full remote session: logs in through the login page, waits for CONNECTED, then checks the
 * stored password, the event-channel listener, the sync feedback, the startevents request and the
 * control page. It then sends one action and checks that its value reaches both the app's database
 * and Remote's controller. A fresh Remote is created for each test and stopped after it.
 */
package be.quanovik.homecontrol.remote;

import android.preference.PreferenceManager;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.fragments.control.ControlFragment;
import be.quanovik.homecontrol.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Remote access: login from the connection screen, the sync, an action sent remotely. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLoginTest {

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
    public void loginSyncsAndActionsReachTheController() {
        HomeActivity home = Remote.startHome();
        Remote.login(home, "anna@example.org", "anna-pass");
        Remote.awaitStatus(AbstractCommandService.Status.CONNECTED);

        // Read straight from the default shared preferences under the key named by the resource,
        // to prove the login stored the password there.
        assertEquals("anna-pass", PreferenceManager.getDefaultSharedPreferences(home)
                .getString(home.getString(R.string.pref_credentials_password), null));
        assertFalse(remote.pubSub.listeners(101).isEmpty());
        TextView message = home.findViewById(R.id.txt_message);
        TestApp.await("sync completed", 20000, () -> home.getString(R.string.feedback_sync_completed).equals(message.getText().toString()));
        // Checked only after the completion message appears, so the step counter has reached its
        // final value.
        assertEquals("9/9", ((TextView) home.findViewById(R.id.txt_steps)).getText().toString());
        TestApp.await("startevents sent", 20000, () -> remote.controller.received().contains("startevents"));
        assertTrue(TestApp.shownPage(home) instanceof ControlFragment);
        // The value starts at 0, so the 100 awaited below can only come from the action sent here.
        assertEquals(0, TestApp.actionValue(2));

        TestApp.executeAction(2, 100);
        // The app's stored value is awaited first; the controller's record is then read to confirm
        // that the command reached the controller and did not only change local state.
        TestApp.await("light on in the app", 20000, () -> TestApp.actionValue(2) == 100);
        assertEquals(100, remote.controller.item("actions", 2).get("value1").getAsInt());
    }
}
