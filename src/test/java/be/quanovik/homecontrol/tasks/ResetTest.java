/*
 * Checks that user changes survive a reconnect but not a reset from the settings. It starts the
 * app against a local HomeController and waits for the first sync. It then changes a location icon
 * and an action sequence and adds a favourite. It drops the controller's connections and waits for
 * one more readtariffdata request as proof of a resync, then checks the changes are still there.
 * Finally it clicks settings item 8, confirms the dialog and checks that the tables and the stored
 * serial are emptied and HomeActivity starts again. The controller is stopped in @After even when
 * the test fails half-way.
 */
package be.quanovik.homecontrol.tasks;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.ListView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.contentproviders.AlarmContentProvider;
import be.quanovik.homecontrol.contentproviders.FavoritesContentProvider;
import be.quanovik.homecontrol.contentproviders.LocationsContentProvider;
import be.quanovik.homecontrol.fragments.settings.SettingsFragment;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.utils.ResourceUtils;

import controller.HomeController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import static be.quanovik.homecontrol.testing.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResetTest {

    /**
     * Kept in a field so that stopController can stop it after any failure; it stays null if the
     * test fails before starting it.
     */
    private HomeController controller;

    @After
    public void stopController() {
        if (controller != null) controller.stop();
    }

    /** A reconnect (with its soft resets and resync) keeps icons, order and favourites; reset in the settings empties the data and restarts HomeActivity. */
    @Test
    public void reconnectKeepsUserDataAndResetEmptiesIt() throws Exception {
        controller = new HomeController().start();
        // false answers the access-control question with no, so the app connects directly.
        pastFirstRun(false);
        wifiConnected();
        HomeActivity home = startHome().get();
        // One alarm row is taken as the sign that the first sync has written its data.
        await("synced", 20000, () -> rows(AlarmContentProvider.CONTENT_URI, null) == 1);
        // The favourite row refers to its system by the serial that the sync stored, read here as
        // the app stored it.
        String serial = ResourceUtils.getNhcSharedPreferences(app()).getString("nhc_serial", "");
        update(LocationsContentProvider.CONTENT_URI, "icon", 42, "id = 1");
        update(ActionsContentProvider.CONTENT_URI, "sequence", 5, "id = 2");
        ContentValues favourite = new ContentValues();
        favourite.put("action_id", 2);
        favourite.put("type", 0);
        favourite.put("system", serial);
        app().getContentResolver().insert(FavoritesContentProvider.CONTENT_URI, favourite);

        // Counting the readtariffdata requests made so far means the wait below needs a new one,
        // not just any.
        int syncs = Collections.frequency(controller.received(), "readtariffdata");
        controller.dropConnections();
        await("resynced", 30000, () -> Collections.frequency(controller.received(), "readtariffdata") > syncs);
        assertEquals(1, rows(LocationsContentProvider.CONTENT_URI, "id = 1 AND icon = 42"));
        assertEquals(1, rows(ActionsContentProvider.CONTENT_URI, "id = 2 AND sequence = 5"));
        assertEquals(1, rows(FavoritesContentProvider.CONTENT_URI, null));

        home.openPage(new PageChange(SettingsFragment.class));
        idle();
        ListView settings = home.findViewById(R.id.listView_settings);
        // Scans every row for item id 8 and clicks it, so the test does not depend on the item's
        // position in the list.
        for (int i = 0; i < settings.getCount(); i++) {
            if (settings.getItemIdAtPosition(i) == 8) settings.performItemClick(null, i, 8);
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the reset finishes HomeActivity; await allows up to a minute for that.
        await("restart", 10000, home::isFinishing);
        assertEquals(0, rows(LocationsContentProvider.CONTENT_URI, null));
        assertEquals(0, rows(ActionsContentProvider.CONTENT_URI, null));
        assertEquals(0, rows(FavoritesContentProvider.CONTENT_URI, null));
        assertEquals("", ResourceUtils.getNhcSharedPreferences(app()).getString("nhc_serial", ""));
        // startNext fails if the finishing activity started nothing, and the started activity must
        // be a new HomeActivity.
        assertTrue(startNext(home) instanceof HomeActivity);
    }

    /**
     * Asserts that exactly one row changed, so a where clause that matches no row or several fails
     * here and not at a later check.
     */
    private static void update(android.net.Uri uri, String column, int value, String where) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        assertEquals(1, app().getContentResolver().update(uri, values, where, null));
    }
}
