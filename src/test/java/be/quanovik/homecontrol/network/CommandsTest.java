/*
 * Tests a command round trip. After the sync, executeAction(2, 100) must change the
 * HomeController. Its result must then come back to a listener registered on NikoNetworkManager,
 * and the event the controller pushes must update the action row in the app. Results gives the
 * listener's other callbacks empty bodies, so the test only has to write onCommandResult.
 */
package be.quanovik.homecontrol.network;

import android.os.Bundle;

import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.commandservice.utils.CommandServiceMessenger;
import be.quanovik.homecontrol.contentproviders.AlarmContentProvider;

import controller.HomeController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static be.quanovik.homecontrol.testing.TestApp.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    private HomeController controller;

    @After
    public void stopController() {
        if (controller != null) controller.stop();
    }

    /** A command from the app changes the controller, its reply comes back, and the pushed event updates the row. */
    @Test
    public void commandReachesControllerAndEventUpdatesRow() throws Exception {
        controller = new HomeController().start();
        pastFirstRun(false);
        wifiConnected();
        startHome();
        await("synced", 20000, () -> rows(AlarmContentProvider.CONTENT_URI, null) == 1);
        // One-element array, so the anonymous listener can write a value that the lambda in await
        // reads. It stays 0 until a result for id 5 arrives.
        final int[] result = {0};
        NikoNetworkManager.getInstance().registerCommandServiceMessengerListener(new Results() {
            @Override
            public void onCommandResult(int id, int what, Bundle data) {
                // Results for any id other than 5 are ignored.
                if (id == 5) result[0] = what;
            }
        }, true);

        executeAction(2, 100);

        await("reply", 10000, () -> result[0] == AbstractCommandService.RESULT_SUCCESS);
        // Once the reply reports success, the controller already holds 100. The app's row may
        // still lag until the event arrives, which is why it gets a separate wait.
        assertEquals(100, controller.item("actions", 2).get("value1").getAsInt());
        await("row updated", 10000, () -> actionValue(2) == 100);
    }

    /** Listens to the command results only. */
    private abstract static class Results implements CommandServiceMessenger.CommandServiceMessengerListener {
        public void onCommandProgressed(int id, int what, float progress) { }
        public void onCommandServiceStatusChanged(Class<? extends AbstractCommandService> type, AbstractCommandService.Status status) { }
        public void onAlarmReceived(int id, int type, String message) { }
        public void onExecutingTasksChanged(int count) { }
    }
}
