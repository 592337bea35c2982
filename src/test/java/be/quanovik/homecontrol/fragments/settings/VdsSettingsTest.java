package be.quanovik.homecontrol.fragments.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.contentproviders.VdsButtonContentProvider;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.nacs.tasks.ReloadVdsListTask;
import be.quanovik.homecontrol.nacs.utils.IdentifierUtils;
import be.quanovik.homecontrol.navigation.PageChange;

import controller.HomeController;
import hosts.DoorStation;
import hosts.Gateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static be.quanovik.homecontrol.testing.TestApp.*;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The door station, from HomeActivity connected to the stand-ins: the door-station settings pages. */
@RunWith(RobolectricTestRunner.class)
public class VdsSettingsTest {

    private HomeController controller;
    private Gateway gateway;
    private DoorStation doorStation;

    @After
    public void tearDown() {
        doorStation.stop();
        gateway.stop();
        controller.stop();
    }

    /**
     * Settings: the stations with their previews; a station's page refreshes its preview and is
     * renamed on the gateway; a button's page unsubscribes and subscribes this phone and picks a
     * manual action and a door lock, each saved to the gateway and the row.
     */
    @Test
    public void stationsButtonsAndPickers() throws Exception {
        controller = new HomeController().connectTo("127.0.0.1").start();
        gateway = new Gateway().start("127.0.0.1");
        doorStation = new DoorStation().start("127.0.0.1", DoorStation.PORT);
        pastFirstRun(true);
        wifiConnected();
        HomeActivity home = startHome().get();
        String me = IdentifierUtils.getClientId(app());
        await("door stations synced", 60000, () -> gateway.destinations("V1_002").contains(me) && !ReloadVdsListTask.RUNNING);

        home.openPage(new PageChange(NacsFragment.class));
        await("settings page", 5000, () -> shownPage(home) instanceof NacsFragment && shownPage(home).getView() != null);
        ListView advanced = shownPage(home).getView().findViewById(R.id.listView_settings);
        assertEquals("rows up to the advanced audio settings", 5, advanced.getAdapter().getCount());
        click(advanced, 4);
        await("advanced audio page", 5000, () -> shownPage(home) instanceof AdvancedNacsFragment);
        home.onBackPressed();
        await("settings page again", 5000, () -> shownPage(home) instanceof NacsFragment && shownPage(home).getView() != null);
        ListView settings = shownPage(home).getView().findViewById(R.id.listView_settings);
        click(settings, 1);
        await("station list", 5000, () -> shownPage(home) instanceof VdsListFragment);
        await("preview stored", 20000, () -> query(VdsContentProvider.CONTENT_URI, "vid = 'V1'", "preview") != null);
        ViewGroup stations = shownPage(home).getView().findViewById(R.id.list_vds);
        await("station row", 5000, () -> stations.getChildCount() > 0);
        for (int i = 0; i < stations.getChildCount() && !stations.getChildAt(i).performClick(); i++) {
            // the dividers between rows take no clicks
        }
        idle();
        await("station page", 5000, () -> shownPage(home) instanceof VdsDetailFragment);

        View station = shownPage(home).getView();
        ImageView preview = station.findViewById(R.id.img_preview);
        preview.setImageDrawable(null);
        station.findViewById(R.id.btn_refresh).performClick();
        await("preview refreshed", 20000, () -> preview.getDrawable() instanceof BitmapDrawable);
        station.findViewById(R.id.btn_rename).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Porch");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("renamed", 10000, () -> "Porch".equals(gateway.station("V1").optString("vname")));
        assertTrue("Porch".equals(query(VdsContentProvider.CONTENT_URI, "vid = 'V1'", "name")));

        ViewGroup bells = station.findViewById(R.id.group_bells);
        await("buttons", 5000, () -> bells.getChildCount() == 2);
        bells.getChildAt(0).performClick();
        await("button page", 5000, () -> shownPage(home) instanceof VdsButtonDetailFragment);
        // the page brings the button in line with the gateway as it opens; a person taps after that
        run(3000);
        View button = shownPage(home).getView();
        button.findViewById(R.id.btn_subscribe).performClick();
        await("unsubscribed", 10000, () -> !gateway.destinations("V1_001").contains(me));
        assertTrue("0".equals(query(VdsButtonContentProvider.CONTENT_URI, "bid = 'V1_001'", "subscribed")));
        button.findViewById(R.id.btn_subscribe).performClick();
        await("subscribed", 10000, () -> gateway.destinations("V1_001").contains(me));

        button.findViewById(R.id.btn_action).performClick();
        await("manual action picker", 5000, () -> shownPage(home) instanceof VdsButtonManualactionPickerFragment);
        ListView actions = shownPage(home).getView().findViewById(R.id.listView_settings);
        await("manual actions", 5000, () -> actions.getAdapter().getCount() == 1);
        click(actions, 0);
        await("manual action saved", 10000, () -> !gateway.button("V1_001").optJSONObject("metadata").optString("x-act-1", "-1").equals("-1"));
        String action = gateway.button("V1_001").getJSONObject("metadata").getString("x-act-1");
        assertTrue(query(VdsButtonContentProvider.CONTENT_URI, "bid = 'V1_001'", "metadata").contains("\"x-act-1\":\"" + action + "\""));
        assertTrue("1".equals(query(VdsButtonContentProvider.CONTENT_URI, "bid = 'V1_001'", "subscribed")));
        home.onBackPressed();
        await("button page again", 5000, () -> shownPage(home) instanceof VdsButtonDetailFragment);

        shownPage(home).getView().findViewById(R.id.btn_doorlock).performClick();
        await("door-lock picker", 5000, () -> shownPage(home) instanceof VdsButtonDoorlockPickerFragment);
        ListView locks = shownPage(home).getView().findViewById(R.id.listView_settings);
        await("door locks", 5000, () -> locks.getAdapter().getCount() == 1);
        click(locks, 0);
        await("door lock saved", 10000, () -> !gateway.button("V1_001").optJSONObject("metadata").optString("lock-act-1", "-1").equals("-1"));
        String lock = gateway.button("V1_001").getJSONObject("metadata").getString("lock-act-1");
        await("door lock in the row", 5000, () -> query(VdsButtonContentProvider.CONTENT_URI, "bid = 'V1_001'", "metadata").contains("\"lock-act-1\":\"" + lock + "\""));
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    private static String query(android.net.Uri uri, String where, String column) {
        try (Cursor c = app().getContentResolver().query(uri, null, where, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            int at = c.getColumnIndex(column);
            return c.getType(at) == Cursor.FIELD_TYPE_BLOB ? (c.getBlob(at).length > 0 ? "blob" : null) : c.getString(at);
        }
    }
}
