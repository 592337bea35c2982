/*
 * Starts the controller with a copy of its house file in which the locations list is empty. It
 * then lets the app connect and sync, and checks that the control page shows its empty text with
 * an empty grid and no progress bar. The copy is a temp file that is deleted on exit, so the file
 * HOUSE points to is not changed.
 */
package be.quanovik.homecontrol.fragments.control;

import android.view.View;
import android.widget.GridView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.testing.TestApp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import controller.HomeController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

/** The control page of a controller that has no locations. */
@RunWith(RobolectricTestRunner.class)
public class ControlEmptyTest {

    private HomeController controller;
    /**
     * Kept so stop() can take the activity through pause, stop and destroy before TestApp.reset.
     */
    private ActivityController<HomeActivity> started;

    @After
    public void stop() {
        controller.stop();
        started.pause().stop().destroy();
        TestApp.reset();
    }

    @Test
    public void controlPageSaysSoWhenTheControllerHasNoLocations() throws Exception {
        JsonObject house = JsonParser.parseString(new String(Files.readAllBytes(HomeController.HOUSE.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Only the locations are replaced; the rest of the house stays as read from HOUSE.
        house.add("locations", new JsonArray());
        File file = File.createTempFile("house", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), house.toString().getBytes(StandardCharsets.UTF_8));
        controller = new HomeController(file, 8000).start();
        TestApp.pastFirstRun(false);
        TestApp.wifiConnected();
        started = TestApp.startHome();
        HomeActivity home = started.get();
        // Receipt of getalarms is taken as the sign that the sync's list commands have reached the
        // controller; run(1000) then gives the app a second to show the result.
        TestApp.await("the lists", 30000, () -> controller.received().contains("getalarms"));
        TestApp.run(1000);
        // No tiles, the empty text visible and the progress bar gone: the page has reached its
        // empty state and is no longer loading.
        assertEquals(0, ((GridView) home.findViewById(R.id.gridview)).getChildCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.textview_empty).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.progressbar_gridview).getVisibility());
    }
}
