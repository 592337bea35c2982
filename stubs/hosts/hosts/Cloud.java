/*
 * Serves the routes that start registers in one map, with the data file read at construction. Each
 * protected route resolves the caller through user, which on failure sends the 401 reply itself
 * and then throws to end the handler. Gateway online state comes from the PubSub passed in. The
 * push subscription map is read and changed only under this instance's lock.
 */
package hosts;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud service behind remote access and push notifications (a sign-in and
 * messaging service, not rebuilt). Its users, their gateways (remote status) and each gateway's
 * push topics are its data (hosts/cloud.json); a gateway is online while the pub/sub stand-in has
 * a controller attached for it. Every call but the push subscriptions checks the application
 * token and the user's Basic credentials (a mismatch gets 401 with the denial message).
 * - GET /api/gateways: {"Gateways":[{Id, IsOnline, RemoteStatus}]} of the user
 * - POST /api/channel {"GatewayID","Service"}: keys and channels granted by the pub/sub stand-in,
 *   valid one day; or {"Message":<error name>} when the gateway is not the user's, disabled or offline
 * - GET /pns/auth: [{"Topics":[{Name, Secret}]}] of the user's gateways
 * - POST /pns/subscribe, /pns/unsubscribe {Platform, DeviceId, Service, Topic, Secret}: 200 when
 *   the topic's secret matches (unsubscribe: and the device was subscribed), else 400
 * - GET /pns/token: {"Token":<the user's device secret>}
 * - POST /pns/unsubscribeall {DeviceId, Platform, Secret}: drops the device's subscriptions to the
 *   topics of the user whose device secret it is
 *
 * Alone: java -cp target/test-classes:&lt;android-all jar&gt;:&lt;gson jar&gt; hosts.Cloud [data file]
 * (with the pub/sub stand-in and a home controller as gateway 101).
 */
public class Cloud extends Host {

    public static final int PORT = 18090;
    private static final String DENIED = "Authorization has been denied for this request.";

    private final JSONObject data;
    private final PubSub pubSub;
    /** Device id (push token) -> the topic names it is subscribed to. */
    private final Map<String, Set<String>> subscriptions = new HashMap<>();

    public Cloud(String dataFile, PubSub pubSub) throws Exception {
        this.data = load(dataFile, "/hosts/cloud.json");
        this.pubSub = pubSub;
    }

    public Cloud start(String host) throws IOException {
        Map<String, Handler> api = new LinkedHashMap<>();
        api.put("/api/gateways", e -> replyJson(e, new JSONObject().put("Gateways", gateways(user(e, "ApplicationToken")))));
        api.put("/api/channel", this::onChannel);
        api.put("/pns/auth", e -> reply(e, 200, "application/json", new JSONArray()
                .put(new JSONObject().put("Topics", topics(user(e, "PnsToken")))).toString().getBytes(StandardCharsets.UTF_8)));
        api.put("/pns/subscribe", e -> status(e, subscribe(new JSONObject(body(e)), true)));
        api.put("/pns/unsubscribeall", this::onUnsubscribeAll);
        api.put("/pns/unsubscribe", e -> status(e, subscribe(new JSONObject(body(e)), false)));
        api.put("/pns/token", e -> replyJson(e, new JSONObject().put("Token", user(e, "PnsToken").getString("DeviceSecret"))));
        serve(host, PORT, api);
        return this;
    }

    /** The topics a device is subscribed to. */
    public synchronized Set<String> subscriptions(String deviceId) {
        return new HashSet<>(subscriptions.getOrDefault(deviceId, new HashSet<>()));
    }

    private void onChannel(HttpExchange exchange) throws Exception {
        JSONObject user = user(exchange, "ApplicationToken");
        int id = new JSONObject(body(exchange)).getInt("GatewayID");
        JSONObject gateway = null;
        for (JSONObject g : list(gateways(user))) {
            if (g.getInt("Id") == id) {
                gateway = g;
            }
        }
        String error = gateway == null ? "NRT_INVALID_GATEWAY" : gateway.getInt("RemoteStatus") == 2 ? "REMOTE_DISABLED"
                : gateway.getInt("RemoteStatus") != 0 ? "COCO_FORBIDEN" : !gateway.getBoolean("IsOnline") ? "REMOTE_NHC_OFFLINE" : null;
        if (error != null) {
            reply(exchange, 400, "application/json", new JSONObject().put("Message", error).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        replyJson(exchange, pubSub.grant(id).put("ExpirationDateInUtc", Instant.now().plus(1, ChronoUnit.DAYS).toString()));
    }

    private void onUnsubscribeAll(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(body(exchange));
        for (JSONObject user : list(data.getJSONArray("Users"))) {
            if (user.getString("DeviceSecret").equals(request.optString("Secret"))) {
                synchronized (this) {
                    for (JSONObject topic : list(topics(user))) {
                        subscriptions.getOrDefault(request.optString("DeviceId"), new HashSet<>()).remove(topic.getString("Name"));
                    }
                }
                status(exchange, true);
                return;
            }
        }
        status(exchange, false);
    }

    /** Subscribes (or unsubscribes) the device when the topic's secret matches. */
    private synchronized boolean subscribe(JSONObject request, boolean subscribe) throws JSONException {
        for (JSONObject gateway : list(data.getJSONArray("Gateways"))) {
            for (JSONObject topic : list(gateway.getJSONArray("Topics"))) {
                if (topic.getString("Name").equals(request.optString("Topic")) && topic.getString("Secret").equals(request.optString("Secret"))) {
                    Set<String> topics = subscriptions.computeIfAbsent(request.optString("DeviceId"), d -> new HashSet<>());
                    return subscribe ? topics.add(topic.getString("Name")) || true : topics.remove(topic.getString("Name"));
                }
            }
        }
        return false;
    }

    /** The user whose Basic credentials the request carries, with the application token checked. */
    private JSONObject user(HttpExchange exchange, String token) throws IOException, JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("authorization");
        if (data.getString(token).equals(exchange.getRequestHeaders().getFirst("application"))
                && authorization != null && authorization.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            for (JSONObject user : list(data.getJSONArray("Users"))) {
                if ((user.getString("Name") + ":" + user.getString("Password")).equals(credentials)) {
                    return user;
                }
            }
        }
        reply(exchange, 401, "application/json", new JSONObject().put("Message", DENIED).toString().getBytes(StandardCharsets.UTF_8));
        throw new IOException("denied");
    }

    private JSONArray gateways(JSONObject user) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject gateway : list(data.getJSONArray("Gateways"))) {
            if (owns(user, gateway.getInt("Id"))) {
                list.put(new JSONObject().put("Id", gateway.getInt("Id")).put("IsOnline", pubSub.online(gateway.getInt("Id")))
                        .put("RemoteStatus", gateway.getInt("RemoteStatus")));
            }
        }
        return list;
    }

    private JSONArray topics(JSONObject user) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject gateway : list(data.getJSONArray("Gateways"))) {
            if (owns(user, gateway.getInt("Id"))) {
                for (JSONObject topic : list(gateway.getJSONArray("Topics"))) {
                    list.put(topic);
                }
            }
        }
        return list;
    }

    private static boolean owns(JSONObject user, int gateway) throws JSONException {
        for (int i = 0; i < user.getJSONArray("Gateways").length(); i++) {
            if (user.getJSONArray("Gateways").getInt(i) == gateway) {
                return true;
            }
        }
        return false;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static void status(HttpExchange exchange, boolean ok) throws IOException {
        reply(exchange, ok ? 200 : 400, "application/json", ("{\"Success\":" + ok + "}").getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        PubSub pubSub = new PubSub().start("127.0.0.1", PubSub.PORT);
        pubSub.attach(101, new controller.HomeController().connectTo("127.0.0.1").start());
        new Cloud(args.length > 0 ? args[0] : null, pubSub).start("127.0.0.1");
        System.out.println("Cloud up on http port " + PORT + ", pub/sub on https port " + PubSub.PORT);
        Thread.currentThread().join();
    }
}
