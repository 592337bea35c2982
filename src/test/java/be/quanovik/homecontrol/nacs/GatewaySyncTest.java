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

/** Gateway check and door-station sync against the gateway stand-in (jobs 1-2 of the door station). */
@RunWith(RobolectricTestRunner.class)
public class GatewaySyncTest {

    private Context context;
    private Gateway gateway;
    private String clientId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        gateway = new Gateway().start("127.0.0.1");
        // As the app stores it after discovering the controller: the gateway is the controller's IP.
        NhcManager.getInstance(context).setCurrentHomeControlSystem(
                new HomeControlSystem(false, "SERIAL", InetAddress.getByName("127.0.0.1")));
        GatewayManager.getInstance(context).setGatewayAddress("127.0.0.1");
        clientId = IdentifierUtils.getClientId(context);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Job 2: the controller reports its system info, the gateway is checked, its door stations synced, this phone subscribed. */
    @Test
    public void controllerConnectChecksGatewayAndSubscribesThisPhone() {
        NikoNetworkManager.getInstance().onSystemInfoSuccessful(true);

        waitFor(() -> gateway.destinations("V1_002").contains(clientId) && !ReloadVdsListTask.RUNNING);
        assertEquals("[" + clientId + "]", gateway.destinations("V1_001").toString());
        try (Cursor vds = query(VdsContentProvider.CONTENT_URI)) {
            assertEquals(1, vds.getCount());
            vds.moveToFirst();
            assertEquals("Front door", vds.getString(vds.getColumnIndex("name")));
            assertEquals("127.0.0.1:18080", vds.getString(vds.getColumnIndex("address")));
        }
        try (Cursor buttons = query(VdsButtonContentProvider.CONTENT_URI)) {
            assertEquals(2, buttons.getCount());
            while (buttons.moveToNext()) {
                assertEquals(1, buttons.getInt(buttons.getColumnIndex("subscribed")));
            }
        }
        assertTrue(GatewayAPI.getInstance(context).isGatewayAvailableCache());
    }

    private Cursor query(android.net.Uri uri) {
        return context.getContentResolver().query(uri, null, null, null, "_id");
    }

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
