/*
 * Tests the app's gateway access against a Gateway on the loopback. The app is pointed at it as
 * its current home-control system, and every test starts with empty station and button tables. The
 * tests cover JSON-RPC requests and failures, the full sync started by a controller connection,
 * and the update of stored rows by ReloadVdsListTask and ReloadVdsButtonsTask. The sync runs as
 * background tasks that post results to the main looper, so waitFor both polls the condition and
 * idles that looper until the gateway and the database show the result.
 */
package be.quanovik.homecontrol.nacs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import be.quanovik.homecontrol.commandservice.service.NhcManager;
import be.quanovik.homecontrol.contentproviders.VdsButtonContentProvider;
import be.quanovik.homecontrol.contentproviders.VdsContentProvider;
import be.quanovik.homecontrol.models.HomeControlSystem;
import be.quanovik.homecontrol.nacs.gateway.GatewayAPI;
import be.quanovik.homecontrol.nacs.gateway.GatewayManager;
import be.quanovik.homecontrol.nacs.tasks.ReloadVdsButtonsTask;
import be.quanovik.homecontrol.nacs.tasks.ReloadVdsListTask;
import be.quanovik.homecontrol.nacs.utils.IdentifierUtils;
import be.quanovik.homecontrol.network.NikoNetworkManager;

import hosts.DoorStation;
import hosts.Gateway;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Gateway check and door-station sync against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySyncTest {

    private Context context;
    private Gateway gateway;
    /**
     * This phone's identifier as the gateway stores it in a button's destinations.
     */
    private String clientId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        gateway = new Gateway().start("127.0.0.1");
        // As the app stores it after discovering the controller: the gateway is the controller's IP.
        NhcManager.getInstance(context).setCurrentHomeControlSystem(
                new HomeControlSystem(false, "SERIAL", InetAddress.getByName("127.0.0.1")));
        // Set directly as well, so API calls made before any discovery still reach the loopback
        // gateway.
        GatewayManager.getInstance(context).setGatewayAddress("127.0.0.1");
        clientId = IdentifierUtils.getClientId(context);
        // The app's database outlives a test in this JVM.
        context.getContentResolver().delete(VdsContentProvider.CONTENT_URI, null, null);
        context.getContentResolver().delete(VdsButtonContentProvider.CONTENT_URI, null, null);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** The controller reports its system info, the gateway is checked, its door stations synced, this phone subscribed. */
    @Test
    public void controllerConnectChecksGatewayAndSubscribesThisPhone() {
        // Calls the same hook a successful system-info reply triggers, which starts the gateway
        // check and the sync.
        NikoNetworkManager.getInstance().onSystemInfoSuccessful(true);

        // Also waits for RUNNING to clear, so the database assertions below see the finished list
        // reload, not a partial one.
        waitFor(() -> gateway.destinations("V1_002").contains(clientId) && !ReloadVdsListTask.RUNNING);
        assertEquals("[" + clientId + "]", gateway.destinations("V1_001").toString());
        try (Cursor vds = query(VdsContentProvider.CONTENT_URI)) {
            assertEquals(1, vds.getCount());
            vds.moveToFirst();
            assertEquals("Front door", vds.getString(vds.getColumnIndex("name")));
            assertEquals("127.0.0.1:18080", vds.getString(vds.getColumnIndex("address")));
        }
        try (Cursor buttons = query(VdsButtonContentProvider.CONTENT_URI)) {
            // Both gateway buttons are stored, and each is marked subscribed because this phone
            // was set as its destination.
            assertEquals(2, buttons.getCount());
            while (buttons.moveToNext()) {
                assertEquals(1, buttons.getInt(buttons.getColumnIndex("subscribed")));
            }
        }
        assertTrue(GatewayAPI.getInstance(context).isGatewayAvailableCache());
    }

    /** JSON-RPC: params (nested metadata too) reach the gateway; replies without "result" count as failure. */
    @Test
    public void jsonRpcRequestsAndReplies() {
        GatewayAPI api = GatewayAPI.getInstance(context);
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("ringt-1", "4");
        metadata.put("lock-act-1", "12");
        api.vdsButtonMetadataSet("V1", "V1_001", metadata);
        // The map read back equals the one sent, so both metadata keys reached the gateway inside
        // one nested object.
        assertEquals(metadata, api.vdsButtonMetadataGet("V1", "V1_001"));

        assertTrue(api.vdsButtonDestinationSet("V1", "V1_002", clientId));
        assertEquals("[" + clientId + "]", api.vdsButtonDestinationGet("V1", "V1_002").toString());
        assertTrue(api.vdsButtonDestinationRemove("V1", "V1_002", clientId));
        // Removing again: the gateway answers with an error, not a result.
        assertFalse(api.vdsButtonDestinationRemove("V1", "V1_002", clientId));
        // Station V7 is unknown to the gateway, so listing its buttons yields null.
        assertNull(api.vdsListButtons("V7"));
        // An unknown button yields an empty map rather than null.
        assertTrue(api.vdsButtonMetadataGet("V1", "V1_009").isEmpty());
        assertEquals("2.4.0", api.getGatewayVersion());

        // From here every call fails: availability is false, the station list is empty and a
        // destination set returns false.
        gateway.stop();
        assertFalse(api.isGatewayAvailable());
        assertTrue(api.vdsList().isEmpty());
        assertFalse(api.vdsButtonDestinationSet("V1", "V1_001", clientId));
    }

    /**
     * The sync of stations already stored: names updated, a station the gateway no longer lists
     * marked offline, destinations set or removed by the stored subscription; the button reload
     * deletes a button the gateway dropped and reads the subscription from the gateway's destinations.
     */
    @Test
    public void syncUpdatesStoredStationsAndFollowsSubscriptions() throws Exception {
        // V1 is a station the gateway lists, while V9 is not, so only V9 should end up offline.
        insert(VdsContentProvider.CONTENT_URI, "vid", "V1", "name", "Old name", "address", "10.0.0.9", "online", 1);
        insert(VdsContentProvider.CONTENT_URI, "vid", "V9", "name", "Garage", "address", "10.0.0.8", "online", 1);
        insert(VdsButtonContentProvider.CONTENT_URI, "vid", "V1", "bid", "V1_001", "bname", "Bell", "subscribed", 1);
        insert(VdsButtonContentProvider.CONTENT_URI, "vid", "V1", "bid", "V1_002", "bname", "Office", "subscribed", 0);
        // The stored row says V1_002 is not subscribed while the gateway lists this phone there.
        // The sync must remove this phone and leave OTHERPHONE_000 alone.
        gateway.button("V1_002").getJSONArray("dest").put(clientId).put("OTHERPHONE_000");

        GatewayManager.getInstance(context).reloadGatewayInfo(false);
        waitFor(() -> !gateway.destinations("V1_002").contains(clientId) && !ReloadVdsListTask.RUNNING);

        assertEquals("[" + clientId + "]", gateway.destinations("V1_001").toString());
        assertEquals("[OTHERPHONE_000]", gateway.destinations("V1_002").toString());
        try (Cursor vds = query(VdsContentProvider.CONTENT_URI)) {
            // Rows come ordered by _id, so V1, inserted first, is read before V9.
            vds.moveToFirst();
            assertEquals("Front door", vds.getString(vds.getColumnIndex("name")));
            assertEquals("127.0.0.1:18080", vds.getString(vds.getColumnIndex("address")));
            vds.moveToNext();
            assertEquals("V9", vds.getString(vds.getColumnIndex("vid")));
            // V9 is kept but marked offline (0), because the gateway no longer lists it.
            assertEquals(0, vds.getInt(vds.getColumnIndex("online")));
        }

        // Elsewhere the office button is dropped and this phone is set on the bell again.
        gateway.station("V1").getJSONArray("buttons").remove(1);
        // V1_001's destinations now hold only another phone, so the reload must read this phone's
        // subscription as 0.
        gateway.button("V1_001").put("dest", new org.json.JSONArray().put("OTHERPHONE_000"));
        new ReloadVdsButtonsTask(context, "V1").execute(GatewayAPI.getInstance(context));
        // Waits until the reload has deleted the dropped Office button, leaving one row.
        waitFor(() -> query(VdsButtonContentProvider.CONTENT_URI).getCount() == 1);
        try (Cursor buttons = query(VdsButtonContentProvider.CONTENT_URI)) {
            buttons.moveToFirst();
            assertEquals("V1_001", buttons.getString(buttons.getColumnIndex("bid")));
            assertEquals(0, buttons.getInt(buttons.getColumnIndex("subscribed")));
        }
    }

    /** A button without destinations on the gateway does not stop the reload of the buttons after it. */
    @Test
    public void buttonWithoutDestinationsDoesNotStopTheReload() throws Exception {
        // V1_001 loses its dest array entirely. The reload must still go on to V1_002 and store
        // both rows.
        gateway.button("V1_001").remove("dest");
        gateway.button("V1_002").getJSONArray("dest").put(clientId);
        new ReloadVdsButtonsTask(context, "V1").execute(GatewayAPI.getInstance(context));
        waitFor(() -> query(VdsButtonContentProvider.CONTENT_URI).getCount() == 2);
        try (Cursor buttons = query(VdsButtonContentProvider.CONTENT_URI)) {
            buttons.moveToLast();
            assertEquals("V1_002", buttons.getString(buttons.getColumnIndex("bid")));
            assertEquals(1, buttons.getInt(buttons.getColumnIndex("subscribed")));
            // Metadata is stored as the gateway's JSON object text for the button.
            assertEquals("{\"ringt-1\":\"1\"}", buttons.getString(buttons.getColumnIndex("metadata")));
        }
    }

    /**
     * pairs alternates column name and value and must have an even length. Every value, including
     * numbers such as 1, is stored as its String.valueOf text.
     */
    private void insert(android.net.Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        context.getContentResolver().insert(uri, values);
    }

    private Cursor query(android.net.Uri uri) {
        // Sorted by _id so row order follows insertion, which the move-to-first, move-to-next and
        // move-to-last assertions depend on.
        return context.getContentResolver().query(uri, null, null, null, "_id");
    }

    /**
     * Polls the condition every 20 ms for up to 10 s. The main looper is idled before each sleep,
     * so results the tasks post back get applied. The timeout fails with "timed out". One last
     * idle after success runs anything still queued before the assertions.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
