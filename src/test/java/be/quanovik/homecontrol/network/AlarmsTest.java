/*
 * Checks that an alarm raised by the simulated HomeController reaches the app and that its
 * confirmation travels back. Once the app has synced (one alarm row), raiseAlarm must produce an
 * unconfirmed row, one more notification and an alert dialog that shows the alarm text. Clicking
 * the dialog's positive button must set confirmed to 1 for the returned id at the controller, and
 * must leave no unconfirmed rows in the alarm provider.
 */
package be.quanovik.homecontrol.network;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import be.quanovik.homecontrol.contentproviders.AlarmContentProvider;

import controller.HomeController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static be.quanovik.homecontrol.testing.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    /**
     * Kept in a field so that stopController can stop it even if the test fails partway. It stays
     * null when start was never reached.
     */
    private HomeController controller;

    @After
    public void stopController() {
        if (controller != null) controller.stop();
    }

    /** An alarm of the controller gives a notification and the alarm dialog; OK confirms it at the controller. */
    @Test
    public void alarmNotifiesAndOkConfirmsIt() throws Exception {
        controller = new HomeController().start();
        pastFirstRun(false);
        wifiConnected();
        startHome();
        // Waiting for exactly one alarm row proves the first sync is done before the new alarm is
        // raised.
        await("synced", 20000, () -> rows(AlarmContentProvider.CONTENT_URI, null) == 1);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Counted before the alarm, so the wait below looks for an increase rather than a fixed
        // total.
        int before = shadowOf(notifications).getAllNotifications().size();

        // The returned id keys the new item in the controller's "alarms" list and is used to check
        // its confirmation there.
        int id = controller.raiseAlarm(0, "Smoke in the kitchen");
        await("alarm stored", 10000, () -> rows(AlarmContentProvider.CONTENT_URI, "confirmed = 0") == 1);
        await("notification", 5000, () -> shadowOf(notifications).getAllNotifications().size() > before);
        await("alarm dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Smoke in the kitchen".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // The positive button of the latest dialog is the OK that confirms the alarm.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("confirmed at the controller", 10000, () -> controller.item("alarms", id).get("confirmed").getAsInt() == 1);
        await("confirmed in the app", 10000, () -> rows(AlarmContentProvider.CONTENT_URI, "confirmed = 0") == 0);
    }
}
