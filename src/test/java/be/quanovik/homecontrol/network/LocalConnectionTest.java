/*
 * Tests the local connection path. HomeActivity must discover the started HomeController, connect,
 * and copy the controller's lists into the app's content providers. The first test checks the row
 * count of each provider after the sync, and that the control page is shown. The second shows that
 * an endconfig pushed after the first sync causes another systeminfo but no second startevents.
 * The @After hook also calls TestApp.reset, after stopping the controller.
 */
package be.quanovik.homecontrol.network;


import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.contentproviders.AlarmContentProvider;
import be.quanovik.homecontrol.contentproviders.EnergyChannelsContentProvider;
import be.quanovik.homecontrol.contentproviders.LocationsContentProvider;
import be.quanovik.homecontrol.contentproviders.TariffsContentProvider;
import be.quanovik.homecontrol.contentproviders.ThermoStatsContentProvider;
import be.quanovik.homecontrol.contentproviders.ThermoStatsHVACContentProvider;
import be.quanovik.homecontrol.fragments.control.ControlFragment;

import com.google.gson.JsonObject;

import controller.HomeController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static be.quanovik.homecontrol.testing.TestApp.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocalConnectionTest {

    private HomeController controller;

    @After
    public void stopController() {
        if (controller != null) controller.stop();
        reset();
    }

    /** From HomeActivity the app finds the controller, connects and fills its database. */
    @Test
    public void discoversConnectsAndSyncs() throws Exception {
        controller = new HomeController().start();
        pastFirstRun(false);
        wifiConnected();
        HomeActivity home = startHome().get();

        // Discovery and connection can take time, so the status is polled for up to 20 s.
        await("connected", 20000, () -> NikoNetworkManager.getInstance().getCommandServiceStatus() == AbstractCommandService.Status.CONNECTED);
        // Only the alarm count is awaited. The other providers are then asserted at once, so they
        // must already be filled by the time the alarm row exists.
        await("alarms synced", 20000, () -> rows(AlarmContentProvider.CONTENT_URI, null) == 1);
        // These sizes must match the lists of the controller started above; changing its data
        // changes these numbers.
        assertEquals(3, rows(LocationsContentProvider.CONTENT_URI, null));
        assertEquals(10, rows(ActionsContentProvider.CONTENT_URI, null));
        assertEquals(1, rows(ThermoStatsContentProvider.CONTENT_URI, null));
        assertEquals(1, rows(ThermoStatsHVACContentProvider.CONTENT_URI, null));
        assertEquals(4, rows(EnergyChannelsContentProvider.CONTENT_URI, null));
        assertEquals(1, rows(TariffsContentProvider.CONTENT_URI, null));
        await("control page", 5000, () -> shownPage(home) instanceof ControlFragment);
    }

    /** An endconfig after the first sync asks systeminfo again but does not redo the first sync. */
    @Test
    public void endconfigAfterSyncDoesNotSyncAgain() throws Exception {
        controller = new HomeController().start();
        pastFirstRun(false);
        wifiConnected();
        startHome();
        // listenergy in the received commands marks the first sync as done; systeminfo is counted
        // from that point.
        await("synced", 20000, () -> controller.received().contains("listenergy"));
        int infos = Collections.frequency(controller.received(), "systeminfo");

        controller.push("endconfig", new JsonObject());
        // The push must lead to at least one more systeminfo.
        await("systeminfo after endconfig", 10000, () -> Collections.frequency(controller.received(), "systeminfo") > infos);
        // Runs 3 s longer so that a resync, had one started, would have time to send startevents
        // before the count below.
        run(3000);
        // Exactly one startevents means only the first sync sent it.
        assertEquals(1, Collections.frequency(controller.received(), "startevents"));
    }
}
