/*
 * Tests the door-station SIP registration lifecycle against a DoorCalls fixture. The test triggers
 * registration itself and waits for notification 101010 to show the connected text. It then finds
 * the AmSipManager wakeup alarm among the scheduled alarms and sends its PendingIntent, and a
 * refresh shows up as a higher register count for this client id at the gateway. Stopping the
 * gateway must then switch the notification to the error text and the status to Unknown.
 */
package be.quanovik.homecontrol.nacs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.nacs.utils.RegistrationStatus;
import be.quanovik.homecontrol.testing.TestApp;

import com.beldanix.vbyantisip.AmSipManager;

import sip.ShadowAmsipTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Door station job: SIP registration after the door-station sync, kept alive, and its error status. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAmsipTask.class, instrumentedPackages = "com.beldanix.amsip")
public class SipRegistrationTest {

    private DoorCalls calls;

    @Before
    public void setUp() throws Exception {
        // Not registered here, so the test can call registered() itself and then wait for the
        // connected notification.
        calls = new DoorCalls();
    }

    @After
    public void tearDown() {
        calls.stop();
    }

    @Test
    public void registersRefreshesAndReportsAGatewayThatIsGone() throws Exception {
        calls.registered();
        TestApp.await("the notification to say connected", 5000,
                () -> notificationText().equals(TestApp.app().getString(R.string.nacs_sip_connected)));

        // The refresh alarm re-registers.
        int registers = calls.sip.registers(calls.clientId);
        AlarmManager alarms = (AlarmManager) TestApp.app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm refresh = null;
        // Scans every scheduled alarm, and the last one whose saved intent carries the wakeup
        // action wins. If none matches, refresh stays null and the assertion below fails.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (AmSipManager.AMSIP_ALARM_WAKEUP.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                refresh = alarm;
            }
        }
        assertNotNull("refresh alarm", refresh);
        // Sending the PendingIntent delivers the wakeup the way the alarm firing would, without
        // advancing the clock.
        refresh.operation.send();
        TestApp.await("a refresh", 5000, () -> calls.sip.registers(calls.clientId) > registers);
        assertEquals(RegistrationStatus.Connected, DoorCalls.status());

        // The watchdog sees the gateway gone: it sets the notification text, then the status.
        calls.gateway.stop();
        // Both conditions are polled together for up to 15 s, because the watchdog sets the text
        // before the status. Checking only one of them could pass too early.
        TestApp.await("the error status", 15000,
                () -> notificationText().equals(TestApp.app().getString(R.string.nacs_sip_error))
                        && DoorCalls.status() == RegistrationStatus.Unknown);
        assertEquals(RegistrationStatus.Unknown, DoorCalls.status());
    }

    private static String notificationText() {
        NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(101010);
        // A missing notification reads as an empty string, so the equals checks in the waits keep
        // polling instead of throwing.
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
