/*
 * Checks three parts of remote access without a real cloud. It parses channel data into a
 * PubnubConfig. It turns the gateway list served by a local HTTP server into the success or
 * failure callback of GetNhcIdAsyncTask. It delivers replies through PubnubCallback into
 * RemoteCommandService's blockingMap by correlation id. Every gateway body comes from one server
 * whose handler reads the static sBody, so gateways() must set sBody before starting each task,
 * and the calls must run one after another.
 */
package be.quanovik.homecontrol.commandservice.service;

import android.os.Bundle;

import be.quanovik.homecontrol.commandservice.Command;
import be.quanovik.homecontrol.commandservice.PubnubConfig;
import be.quanovik.homecontrol.commandservice.asynctasks.remote.GetNhcIdAsyncTask;
import be.quanovik.homecontrol.interfaces.CommandServiceHolderListener.CommandServiceHolderError;
import be.quanovik.homecontrol.testing.TestApp;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules remote access rests on: the channel data, the gateway list's outcomes, replies found by correlation id. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRulesTest {

    /**
     * Channel data in the shape fromJSON reads: the three keys, the command and event channel
     * names under Channels, and an ISO-8601 UTC expiration.
     */
    private static final String CHANNEL = "{\"PublishKey\":\"pub\",\"SubscribeKey\":\"sub\",\"AuthenticationKey\":\"auth\","
            + "\"Channels\":{\"command\":\"cmd-ch\",\"event\":\"evt-ch\"},\"ExpirationDateInUtc\":\"2030-01-01T00:00:00Z\"}";

    @Test
    public void channelDataIsParsed() throws Exception {
        // The second argument is kept as nhcID as given; it is not read from the JSON text.
        PubnubConfig config = PubnubConfig.fromJSON(CHANNEL, 101);
        assertEquals("pub", config.publishKey);
        assertEquals("auth", config.authenticationKey);
        assertEquals("cmd-ch", config.cmdChannel);
        assertEquals("evt-ch", config.eventChannel);
        // The expiration is expected as epoch milliseconds of the UTC instant, so the result does
        // not depend on the default time zone.
        assertEquals(1893456000000L, config.expirationDate);
        assertEquals(101, config.nhcID);
        try {
            // Only the date text changes here, so the IllegalArgumentException comes from parsing
            // the date, not from the JSON.
            PubnubConfig.fromJSON(CHANNEL.replace("2030-01-01T00:00:00Z", "1 Jan 2030"), 101);
            fail("a date that is not ISO-8601 stops the login");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A body that is not JSON at all surfaces as JSONException rather than as a config
            // with empty fields.
            PubnubConfig.fromJSON("Bad gateway", 101);
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void gatewayListOutcomes() throws Exception {
        // one cloud for all the answers: the app's client keeps its connection to it
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 18090), 0);
        // Every request to the gateway path gets the current sBody with status 200; the declared
        // length is the UTF-8 byte count, which is what sendResponseHeaders needs, not the
        // character count.
        cloud.createContext("/api/gateways", exchange -> {
            byte[] bytes = sBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        cloud.start();
        try {
            // With two gateways the first, online one is reported, and the remote status comes
            // back as -1 instead of the 7 in the body; with a single gateway (next line) its own
            // status 2 passes through.
            assertEquals("101 true -1", gateways("{\"Gateways\":[{\"Id\":101,\"IsOnline\":true,\"RemoteStatus\":7},{\"Id\":102,\"IsOnline\":false,\"RemoteStatus\":0}]}"));
            assertEquals("102 false 2", gateways("{\"Gateways\":[{\"Id\":102,\"IsOnline\":false,\"RemoteStatus\":2}]}"));
            // An empty list fails with an empty message, hence the trailing space after "failed".
            assertEquals("failed ", gateways("{\"Gateways\":[]}"));
            // A body holding only a Message fails with that text, which getErrorFromMessage below
            // turns into an error value.
            assertEquals("failed REMOTE_NHC_OFFLINE", gateways("{\"Message\":\"REMOTE_NHC_OFFLINE\"}"));
        } finally {
            // stop(0) closes the fixed port without waiting, and the finally makes it happen even
            // when an assertion above fails.
            cloud.stop(0);
        }
        assertEquals(CommandServiceHolderError.REMOTE_NHC_OFFLINE, RemoteCommandService.getErrorFromMessage("REMOTE_NHC_OFFLINE"));
        assertEquals(CommandServiceHolderError.REMOTE_WRONG_LOGIN_CREDENTIALS,
                RemoteCommandService.getErrorFromMessage("Authorization has been denied for this request."));
        // Text that matches no known message, here the empty message of an empty list, maps to
        // UNKNOWN_ERROR.
        assertEquals(CommandServiceHolderError.UNKNOWN_ERROR, RemoteCommandService.getErrorFromMessage(""));
    }

    @Test
    public void repliesAreMatchedByCorrelationId() throws Exception {
        Bundle params = new Bundle();
        params.putInt("id", 2);
        // The last argument becomes the payload's correlation_id; the top-level id is the gateway
        // id from the config, while the params go into the data text.
        JSONObject request = Command.getAsPubnubJsonObject("executeactions", params, PubnubConfig.fromJSON(CHANNEL, 101), "17-42");
        assertEquals("auth", request.getString("auth_key"));
        assertEquals(101, request.getInt("id"));
        JSONObject payload = request.getJSONObject("payload");
        assertEquals("17-42", payload.getString("correlation_id"));
        // The data is JSON text ending in CRLF; trim() removes that ending before it is parsed
        // back to check the id param.
        assertTrue(payload.getString("data").endsWith("}\r\n"));
        assertEquals(2, new JSONObject(payload.getString("data").trim()).getInt("id"));

        // Built and created through Robolectric so the service's onCreate has run before the
        // callback hands it replies.
        RemoteCommandService service = Robolectric.buildService(RemoteCommandService.class).create().get();
        PubnubCallback callback = new PubnubCallback(service);
        String reply = "{\"cmd\":\"executeactions\",\"data\":{\"error\":0}}";
        // A reply for a different correlation id is stored as well; it is what keeps the map's
        // size at 1 after 17-42 is taken.
        callback.successCallback("evt-ch", new JSONObject().put("payload", new JSONObject()
                .put("correlation_id", "17-43").put("data", reply)));
        // the payload may come as JSON text as well
        callback.successCallback("evt-ch", new JSONObject().put("payload", new JSONObject()
                .put("correlation_id", "17-42").put("data", reply).toString()));
        // (no waiting: the map waits by the looper clock, which stands still in this test)
        assertEquals(reply, new JSONObject(service.blockingMap.take("17-42", 0)).toString());
        // Taking 17-42 removed only its own entry; the 17-43 reply is still pending.
        assertEquals(1, service.blockingMap.size());
        // Per the next assertion, a payload that is not JSON leaves the map empty, so the pending
        // 17-43 reply is gone too.
        callback.successCallback("evt-ch", new JSONObject().put("payload", "no JSON"));
        assertEquals(0, service.blockingMap.size());
    }

    /**
     * Body that the single server answers with; volatile because the server's handler thread reads
     * what the test thread wrote.
     */
    private static volatile String sBody;

    /** The outcome of the gateway list the cloud answers with this body. */
    private static String gateways(String body) {
        // Must be set before execute, since the handler reads it on each request.
        sBody = body;
        // The task holds its listener weakly; this reference keeps it until the outcome is read.
        Outcome listener = new Outcome();
        new GetNhcIdAsyncTask(TestApp.app(), listener).execute("YW5uYTpw");
        // Waits up to ten seconds for either callback to write text.
        TestApp.await("the gateway list", 10000, () -> listener.text != null);
        return listener.text;
    }

    /**
     * Records either outcome as one line, "id online status" on success or "failed message" on
     * failure, so each case compares as a single string.
     */
    private static class Outcome implements GetNhcIdAsyncTask.OnGetNhcIdListener {
        /**
         * volatile because the callback that writes it and the await condition that reads it need
         * not run on the same thread.
         */
        volatile String text;

        @Override
        public void onGetNhcIdListenerSuccess(int nhcId, boolean isOnline, int remoteStatus) {
            text = nhcId + " " + isOnline + " " + remoteStatus;
        }

        @Override
        public void onGetNhcIdListenerFailed(String message) {
            text = "failed " + message;
        }
    }
}
