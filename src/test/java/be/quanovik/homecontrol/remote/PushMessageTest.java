/*
 * Tests push handling. Starting HomeActivity must store the Firebase instance token in
 * PnsSharedPref. push() starts NikoFcmService with the extras a cloud push carries and then idles
 * the app. While HomeActivity is in front no notification appears; after it is paused and stopped,
 * exactly one appears, showing the alarm text and opening HomeActivity when tapped.
 */
package be.quanovik.homecontrol.remote;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.pns.model.PnsSharedPref;
import be.quanovik.homecontrol.pns.model.gcm.NikoFcmService;
import be.quanovik.homecontrol.testing.TestApp;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications: the token is stored; a push shows a notification that opens HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * Value of the NHC extra: a gateway id, a timestamp, and the alarm whose text the notification
     * must show.
     */
    private static final String ALARM = "{\"gatewayid\":\"101\",\"timestamp\":\"2026-12-14T08:00:00Z\",\"alarm\":{\"text\":\"Smoke in the kitchen\"}}";

    @Test
    public void pushInTheBackgroundShowsANotification() {
        TestApp.pastFirstRun(false);
        ActivityController<HomeActivity> home = TestApp.startHome();
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), PnsSharedPref.getFcmToken(home.get()));
        NotificationManager notifications = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);

        push();
        // This first push arrives while the activity is resumed, so the single notification
        // counted below comes only from the second push.
        assertTrue("none while the app is in front", shadowOf(notifications).getAllNotifications().isEmpty());

        home.pause().stop();
        push();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Smoke in the kitchen", shadowOf(shown).getContentText().toString());
        // The saved intent behind the notification's content intent names the component that a tap
        // opens.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
    }

    /** A push as the messaging service delivers it. */
    private static void push() {
        // Passes "from" and "NHC" as intent extras to the service, then idles so the service has
        // handled them before the assertions.
        TestApp.app().startService(new Intent(TestApp.app(), NikoFcmService.class).putExtra("from", "cloud").putExtra("NHC", ALARM));
        TestApp.idle();
    }
}
