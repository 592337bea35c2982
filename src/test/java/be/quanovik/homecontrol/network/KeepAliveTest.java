/*
 * Tests the keep-alive. After the sync, the next scheduled alarm must repeat every 60000 ms, and
 * firing it must make the app send one more systeminfo to the controller. The controller then
 * drops its connections, and the app must reconnect and send startevents again. Both checks
 * compare counts of command names in controller.received() before and after, so earlier traffic
 * does not affect the result.
 */
package be.quanovik.homecontrol.network;

import android.app.AlarmManager;
import android.content.Context;

import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.contentproviders.AlarmContentProvider;

import controller.HomeController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

import static be.quanovik.homecontrol.testing.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    private HomeController controller;

    @After
    public void stopController() {
        if (controller != null) controller.stop();
    }

    /** The scheduler's alarm asks the controller for systeminfo; after the controller drops the connection the app finds it again and resyncs. */
    @Test
    public void tickSendsSystemInfoAndDroppedConnectionIsFoundAgain() throws Exception {
        controller = new HomeController().start();
        pastFirstRun(false);
        wifiConnected();
        startHome();
        await("synced", 20000, () -> rows(AlarmContentProvider.CONTENT_URI, null) == 1);
        int infos = systemInfos();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // The earliest pending alarm is the one taken as the keep-alive tick; its interval must be
        // 60000 ms.
        ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        assertEquals(60000, tick.getIntervalMs());
        alarms.fireAlarm(tick);
        await("keep-alive systeminfo", 10000, () -> systemInfos() > infos);

        // startevents counted before the drop, so that a resync shows up as a rise in this count.
        int syncs = Collections.frequency(controller.received(), "startevents");
        controller.dropConnections();
        // Also requires the CONNECTED status, so a startevents sent while the app is not yet
        // connected does not pass on its own.
        await("reconnected and resynced", 30000, () -> Collections.frequency(controller.received(), "startevents") > syncs
                && NikoNetworkManager.getInstance().getCommandServiceStatus() == AbstractCommandService.Status.CONNECTED);
    }

    /**
     * How many systeminfo commands the controller has received so far.
     */
    private int systemInfos() {
        return Collections.frequency(controller.received(), "systeminfo");
    }
}
