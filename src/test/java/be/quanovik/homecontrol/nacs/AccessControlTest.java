/*
 * Runs the app against a HomeController and a Gateway on the loopback address and answers yes to
 * the first-run access-control question. It waits until the gateway lists this phone's client id
 * as a destination of V1_002 and one door station is stored. Then it opens NacsFragment and taps
 * the first settings row twice. The first tap must leave the gateway unavailable and the list with
 * one row. The second tap must resubscribe the phone on V1_001. Both hosts are started inside the
 * test and stopped in tearDown.
 */
package be.quanovik.homecontrol.nacs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.fragments.settings.NacsFragment;
import be.quanovik.homecontrol.interfaces.SharedPreferenceKeys;
import be.quanovik.homecontrol.nacs.gateway.GatewayAPI;
import be.quanovik.homecontrol.nacs.utils.IdentifierUtils;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.utils.ResourceUtils;

import controller.HomeController;
import hosts.Gateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static be.quanovik.homecontrol.testing.TestApp.*;
import static org.junit.Assert.assertTrue;

/** Door station: access control turned on at the first-run question, then off and on in the settings. */
@RunWith(RobolectricTestRunner.class)
public class AccessControlTest {

    /**
     * Started in the test and stopped in tearDown, after the gateway.
     */
    private HomeController controller;
    private Gateway gateway;

    @After
    public void tearDown() {
        gateway.stop();
        controller.stop();
    }

    @Test
    public void firstRunYesThenSettingsToggleOffAndOn() throws Exception {
        // The app takes the controller's address from discovery; on 127.0.0.1 no name lookup stalls the gateway calls.
        controller = new HomeController().connectTo("127.0.0.1").start();
        gateway = new Gateway().start("127.0.0.1");
        // commit() writes synchronously, so niko_tacaccepted is already true when the home
        // activity starts just below.
        ResourceUtils.getNikoSharedPreferences(app()).edit().putBoolean(SharedPreferenceKeys.niko_tacaccepted, true).commit();
        wifiConnected();
        HomeActivity home = startHome().get();
        String clientId = IdentifierUtils.getClientId(app());

        // The newest dialog shown after start is the first-run question, and its positive button
        // is the yes answer.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The timeout is 60 s because the sync is a chain of gateway calls. Both conditions must
        // hold: the phone is a destination on V1_002 and exactly one station row is stored.
        await("door stations synced", 60000, () -> gateway.destinations("V1_002").contains(clientId) && stations() == 1);

        home.openPage(new PageChange(NacsFragment.class));
        await("settings page", 5000, () -> shownPage(home) instanceof NacsFragment && shownPage(home).getView() != null);
        ListView list = shownPage(home).getView().findViewById(R.id.listView_settings);
        // Builds row 0's view from the adapter and clicks it at position 0 with id 0, which is
        // what a real tap on the list delivers.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        await("gateway disconnected", 5000, () -> !GatewayAPI.getInstance(app()).isAvailable());
        // With access control off, isNacsEnabled is false and the settings list shrinks to a
        // single row.
        assertTrue(!NacsManager.from(app()).isNacsEnabled() && list.getAdapter().getCount() == 1);

        // Empties V1_001's destinations on the gateway, so the wait below can only pass if the
        // second toggle sets this phone again, not because of the first sync.
        gateway.button("V1_001").put("dest", new org.json.JSONArray());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        await("synced again", 60000, () -> gateway.destinations("V1_001").contains(clientId));
        assertTrue(GatewayAPI.getInstance(app()).isAvailable());
    }

    /**
     * Counts the rows behind VdsContentProvider.CONTENT_URI. try-with-resources closes the cursor
     * after the count.
     */
    private static int stations() {
        try (Cursor c = app().getContentResolver().query(VdsContentProvider.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }
}
