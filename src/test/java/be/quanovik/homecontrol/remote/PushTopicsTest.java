package be.quanovik.homecontrol.remote;

import android.view.View;
import android.widget.CheckBox;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.pns.model.PnsSharedPref;
import be.quanovik.homecontrol.testing.TestApp;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Push notifications, job 4: the subscription checkbox of the login page subscribes or unsubscribes the topics. */
@RunWith(RobolectricTestRunner.class)
public class PushTopicsTest {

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
    public void checkboxSwitchesTheTopics() {
        HomeActivity home = Remote.startHome();
        Remote.login(home, "anna@example.org", "anna-pass");
        Remote.awaitStatus(AbstractCommandService.Status.CONNECTED);
        String token = PnsSharedPref.getFcmToken(home);
        HashSet<String> topics = new HashSet<>(Arrays.asList("Alarm#101", "Notification#101"));
        // a remote connection subscribes the topics by itself
        TestApp.await("topics subscribed", 20000, () -> remote.cloud.subscriptions(token).equals(topics));

        View page = Remote.openAccountPage(home);
        CheckBox box = page.findViewById(R.id.subscribe_check);
        assertTrue(box.isChecked());

        box.performClick();
        TestApp.await("topics unsubscribed", 20000, () -> remote.cloud.subscriptions(token).isEmpty() && box.isShown() && !box.isChecked());
        assertFalse(PnsSharedPref.getShouldBeEnabled(home));

        box.performClick();
        TestApp.await("topics subscribed again", 20000, () -> remote.cloud.subscriptions(token).equals(topics) && box.isShown() && box.isChecked());
        assertTrue(PnsSharedPref.getShouldBeEnabled(home));
        assertEquals(2, PnsSharedPref.getSubscribedTopics(home).length);
    }
}
