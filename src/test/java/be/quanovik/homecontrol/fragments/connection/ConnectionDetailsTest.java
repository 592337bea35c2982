/*
 * Checks the connection details page reached from the settings. Each test starts a HomeController
 * and HomeActivity on wifi, waits for the first sync, and then goes settings, connection info,
 * details. It reads the four detail lines, each a lowercased label, ": " and a value. A private
 * listener list of the NikoNetworkManager singleton, read by reflection, checks that the
 * connection page unregisters when it leaves.
 */
package be.quanovik.homecontrol.fragments.connection;

import android.widget.ListView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.contentproviders.AlarmContentProvider;
import be.quanovik.homecontrol.fragments.settings.SettingsFragment;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.network.NikoNetworkManager;

import controller.HomeController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import static be.quanovik.homecontrol.testing.TestApp.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConnectionDetailsTest {

    private HomeController controller;

    @After
    public void stopController() {
        // The field stays null when the controller never started, for example if start() threw.
        if (controller != null) controller.stop();
    }

    /** Settings, connection, info row: the page names the local connection, the controller's address, serial and version. */
    @Test
    public void detailsShowTheCurrentConnection() throws Exception {
        controller = new HomeController().start();
        pastFirstRun(false);
        wifiConnected();
        HomeActivity home = startHome().get();
        // The sync stores one alarm row, and that row is taken as the sign that the sync is
        // complete.
        await("synced", 20000, () -> rows(AlarmContentProvider.CONTENT_URI, null) == 1);

        home.openPage(new PageChange(SettingsFragment.class));
        idle();
        // The count is taken before the connection page exists, so it is the baseline to return to
        // once that page is replaced.
        int listeners = connectionInfoListeners();
        ListView settings = home.findViewById(R.id.listView_settings);
        // Clicks each settings position whose item id is 10, passing that id as performItemClick's
        // id.
        for (int i = 0; i < settings.getCount(); i++) {
            if (settings.getItemIdAtPosition(i) == 10) settings.performItemClick(null, i, 10);
        }
        await("connection page", 5000, () -> shownPage(home) instanceof ConnectionInfoFragment);
        home.findViewById(R.id.connectionButtonParentConnectionInfo).performClick();
        await("details page", 5000, () -> shownPage(home) instanceof ConnectionInfoDetailsFragment);
        // Once the details page replaces the connection page, the listener list must shrink back
        // to the baseline.
        assertEquals("the connection page's view is gone, and its listener with it", listeners, connectionInfoListeners());

        // Each line is built as the lowercased label string, ": ", then the value, so a change of
        // the label resources or of its format breaks these asserts.
        assertEquals(home.getString(R.string.connectionType).toLowerCase() + ": " + home.getString(R.string.connectionType_local), text(home, R.id.connectionDetailType));
        assertEquals(home.getString(R.string.IP).toLowerCase() + ": 192.0.2.1", text(home, R.id.connectionDetailIp));
        assertEquals(home.getString(R.string.connectioninfo_details_serial).toLowerCase() + ": 10.0.0.1", text(home, R.id.connectionDetailSerial));
        assertEquals(home.getString(R.string.software_version).toLowerCase() + ": 1.10.0.34180", text(home, R.id.connectionDetailSwVersion));
    }

    private static int connectionInfoListeners() throws ReflectiveOperationException {
        // Reads the private field by name, so renaming it breaks this test at run time, not at
        // compile time.
        Field field = NikoNetworkManager.class.getDeclaredField("connectionInfoChangeListeners");
        field.setAccessible(true);
        return ((List<?>) field.get(NikoNetworkManager.getInstance())).size();
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
