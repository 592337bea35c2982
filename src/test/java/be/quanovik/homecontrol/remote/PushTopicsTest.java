/*
 * Tests push topic subscription for remote access. With the Remote hosts running, a login connects
 * through the cloud, and the cloud must subscribe this device's token to the Alarm and
 * Notification topics of gateway 101. On the account page, the subscribe checkbox switches both
 * topics off and then back on at the cloud, and PnsSharedPref's enabled flag and stored topics
 * follow it. The second test writes two entries straight into the "pns" preferences, one of them
 * without a Secret. Reading drops that entry, so what is stored and read back again is a single
 * topic.
 */
package be.quanovik.homecontrol.remote;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.pns.model.PnsSharedPref;
import be.quanovik.homecontrol.pns.model.PnsTopic;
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

/** Push notifications: the subscription checkbox of the login page subscribes or unsubscribes the topics. */
@RunWith(RobolectricTestRunner.class)
public class PushTopicsTest {

    /**
     * New hosts for each test; tearDown stops them and resets the app.
     */
    private Remote remote;

    @Before
    public void setUp() throws Exception {
        remote = new Remote();
    }

    @After
    public void tearDown() {
        remote.stop();
        TestApp.reset();
    }

    @Test
    public void checkboxSwitchesTheTopics() {
        HomeActivity home = Remote.startHome();
        Remote.login(home, "anna@example.org", "anna-pass");
        Remote.awaitStatus(AbstractCommandService.Status.CONNECTED);
        // The stored token is the key that the cloud lists this device's subscriptions under.
        String token = PnsSharedPref.getFcmToken(home);
        HashSet<String> topics = new HashSet<>(Arrays.asList("Alarm#101", "Notification#101"));
        // a remote connection subscribes the topics by itself
        TestApp.await("topics subscribed", 20000, () -> remote.cloud.subscriptions(token).equals(topics));

        View page = Remote.openAccountPage(home);
        CheckBox box = page.findViewById(R.id.subscribe_check);
        assertTrue(box.isChecked());

        box.performClick();
        // Also requires the box to be shown and unchecked, so the page as well as the cloud must
        // have settled after the click.
        TestApp.await("topics unsubscribed", 20000, () -> remote.cloud.subscriptions(token).isEmpty() && box.isShown() && !box.isChecked());
        assertFalse(PnsSharedPref.getShouldBeEnabled(home));

        box.performClick();
        TestApp.await("topics subscribed again", 20000, () -> remote.cloud.subscriptions(token).equals(topics) && box.isShown() && box.isChecked());
        assertTrue(PnsSharedPref.getShouldBeEnabled(home));
        // After resubscribing, both topics are stored again.
        assertEquals(2, PnsSharedPref.getSubscribedTopics(home).length);
    }

    /** A stored topic that cannot be read is left out, so the list read back can be stored again. */
    @Test
    public void unreadableStoredTopicIsLeftOut() {
        Context app = TestApp.app();
        app.getSharedPreferences("pns", Context.MODE_PRIVATE).edit().putStringSet("topicList",
                new HashSet<>(Arrays.asList("{\"Name\":\"Alarm#101\",\"Secret\":\"s1\"}", "{\"Name\":\"Notification#101\"}"))).commit();
        PnsTopic[] topics = PnsSharedPref.getSubscribedTopics(app);
        // Stores what was just read and then reads it again, showing that the dropped entry does
        // not come back.
        PnsSharedPref.storeSubscribedTopics(app, topics);
        assertEquals(1, PnsSharedPref.getSubscribedTopics(app).length);
        // topics is the array read before storing; its only entry is the one that carries a
        // Secret.
        assertEquals("Alarm#101", topics[0].name);
    }
}
