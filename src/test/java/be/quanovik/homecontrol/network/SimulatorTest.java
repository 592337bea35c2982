/*
 * Tests the built-in simulator with no HomeController started. From the connection screen, the
 * simulator button must switch NikoNetworkManager into simulator mode, show the control page and
 * fill the demo lists with 5 locations and 14 actions. Actions are then executed and their row
 * values awaited. Advancing the main looper past a minute must then bring up the demo smoke alarm,
 * which OK confirms in the alarm provider.
 */
package be.quanovik.homecontrol.network;

import android.content.DialogInterface;
import android.os.Looper;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.contentproviders.AlarmContentProvider;
import be.quanovik.homecontrol.contentproviders.LocationsContentProvider;
import be.quanovik.homecontrol.fragments.connection.ConnectionInfoFragment;
import be.quanovik.homecontrol.fragments.control.ControlFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static be.quanovik.homecontrol.testing.TestApp.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SimulatorTest {

    /** J4: "simulator" on the connection screen runs the demo: its lists fill the screens, an action switches, a dimmer switched off and on keeps its level, its smoke alarm shows and OK confirms it. */
    @Test
    public void simulatorListsActionsAndAlarms() {
        pastFirstRun(false);
        wifiConnected();
        HomeActivity home = startHome().get();
        // Without a controller to find, the app has to end up on the connection screen before the
        // simulator button can be used.
        await("connection screen", 10000, () -> shownPage(home) instanceof ConnectionInfoFragment);

        home.findViewById(R.id.simulatorbutton).performClick();
        await("demo home", 10000, () -> NikoNetworkManager.isInSimulatorMode() && shownPage(home) instanceof ControlFragment);
        await("demo lists", 10000, () -> rows(LocationsContentProvider.CONTENT_URI, null) == 5
                && rows(ActionsContentProvider.CONTENT_URI, null) == 14);

        executeAction(6, 100);
        await("light on", 10000, () -> actionValue(6) == 100);
        // The sofa dimmer at 40: off (0xff), then on (0xfe) comes back at its level.
        executeAction(2, 0xff);
        // The row reads 0 after the off value, and after the on value it must read 40 again, not
        // 100.
        await("dimmer off", 10000, () -> actionValue(2) == 0);
        executeAction(2, 0xfe);
        await("dimmer back at its level", 10000, () -> actionValue(2) == 40);

        // Idling the main looper for 61 s runs the delayed work due within that time, and the
        // smoke alarm must be part of it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        String smoke = home.getString(R.string.simulator_alarm_smoke);
        await("smoke alarm dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && smoke.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the row with id 13354 is checked, and it counts only once confirmed is 1.
        await("alarm confirmed", 10000, () -> rows(AlarmContentProvider.CONTENT_URI, "id = 13354 AND confirmed = 1") == 1);
    }
}
