/*
 * Stores each channel's messages under strictly increasing timetokens and wakes waiting subscribe
 * calls with notifyAll on every publish; a publish on a command channel is passed through the
 * controller's relay function, and the answer is published on the paired event channel.
 */
package hosts;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import controller.HomeController;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the publish/subscribe service the app's pub/sub client (com.pubnub 3.7.10) speaks
 * to over HTTPS: GET /time/0, long-polling GET /v2/subscribe/{sub key}/{channels}/0?tt=&auth=,
 * GET /publish/{pub key}/{sub key}/0/{channel}/0/{message}?auth= and
 * GET /v2/presence/sub_key/{sub key}/channel/{channels}/leave. Its state: the channels with their
 * messages and subscribers, and the grants (auth key -> channels) that grant(gateway) makes for
 * the cloud stand-in. A command published on a gateway's command channel is relayed to that
 * gateway's controller (the stand-in home controller's logic, attached with attach); its reply,
 * with the command's correlation_id, and its events are published on the gateway's event channel.
 * The certificate is stubs/hosts/hosts/pubsub.p12 (127.0.0.1, 192.0.2.1, localhost); the app's
 * JVM trusts it through the trust store pubsub-trust.p12 (password changeit).
 *
 * Alone: java -cp target/test-classes:&lt;android-all jar&gt;:&lt;gson jar&gt; hosts.PubSub [host] [port]
 * (with a home controller on its shipped house as gateway 101).
 */
public class PubSub {

    public static final int PORT = 18443;
    public static final String KEY_STORE = "stubs/hosts/hosts/pubsub.p12";
    /** How long a subscribe waits for a message before answering with none. */
    private static final long POLL_MILLIS = 20_000;

    /** Per command channel: its gateway, its event channel and the controller connection it relays to. */
    private final Map<String, Integer> commandChannels = new HashMap<>();
    private final Map<String, String> eventChannels = new HashMap<>();
    private final Map<String, Function<String, JsonObject>> relays = new HashMap<>();
    private final Map<String, Set<String>> grants = new HashMap<>();
    private final Map<String, List<JSONObject>> messages = new HashMap<>();
    private final Map<String, Set<String>> subscribers = new HashMap<>();
    private final Map<Integer, HomeController> controllers = new HashMap<>();
    private long timetoken = System.currentTimeMillis() * 10_000L;
    private HttpsServer server;

    public PubSub start(String host, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // subscribes wait for messages while publishes come in
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "pubsub");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                Host.reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The controller that answers for this gateway: the gateway is online from now on. */
    public synchronized void attach(int gateway, HomeController controller) {
        controllers.put(gateway, controller);
    }

    public synchronized boolean online(int gateway) {
        return controllers.containsKey(gateway);
    }

    /** New keys and channels for a session with the gateway's controller (the cloud's channel request). */
    public synchronized JSONObject grant(int gateway) throws JSONException, IOException {
        String session = UUID.randomUUID().toString();
        String command = "nhc-" + gateway + "-command-" + session;
        String event = "nhc-" + gateway + "-event-" + session;
        String auth = UUID.randomUUID().toString();
        Set<String> channels = new HashSet<>();
        channels.add(command);
        channels.add(event);
        grants.put(auth, channels);
        commandChannels.put(command, gateway);
        eventChannels.put(command, event);
        relays.put(command, controllers.get(gateway).relay(line -> publish(event, data(null, line))));
        return new JSONObject()
                .put("PublishKey", "pub-" + gateway)
                .put("SubscribeKey", "sub-" + gateway)
                .put("AuthenticationKey", auth)
                .put("Channels", new JSONObject().put("command", command).put("event", event));
    }

    /** The clients (uuid) subscribed now to the event channels of the gateway's sessions. */
    public synchronized Set<String> listeners(int gateway) {
        Set<String> uuids = new HashSet<>();
        for (Map.Entry<String, Integer> e : commandChannels.entrySet()) {
            if (e.getValue() == gateway && subscribers.containsKey(eventChannels.get(e.getKey()))) {
                uuids.addAll(subscribers.get(eventChannels.get(e.getKey())));
            }
        }
        return uuids;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/");
        Map<String, String> query = Host.query(exchange);
        String auth = query.get("auth");
        if (path[0].equals("time")) {
            reply(exchange, 200, "[" + next() + "]");
        } else if (path[0].equals("publish") && path.length == 7) {
            // The publish and subscribe keys in path[1] and path[2] are never read here, so any
            // key is accepted and only the auth grant is checked; the real service rejects an
            // unknown key.
            String channel = URLDecoder.decode(path[4], StandardCharsets.UTF_8);
            if (!granted(auth, channel)) {
                forbidden(exchange);
                return;
            }
            JSONObject message = new JSONObject(URLDecoder.decode(path[6], StandardCharsets.UTF_8));
            long sent = publish(channel, message);
            reply(exchange, 200, "[1,\"Sent\",\"" + sent + "\"]");
            relay(channel, message);
        } else if (path[0].equals("v2") && path[1].equals("subscribe") && path.length >= 5) {
            // Only the auth grant on each channel is checked here; the subscribe key in path[2] is
            // ignored, whereas the real service answers an unknown subscribe key with an error.
            String[] channels = URLDecoder.decode(path[3], StandardCharsets.UTF_8).split(",");
            for (String channel : channels) {
                if (!granted(auth, channel)) {
                    forbidden(exchange);
                    return;
                }
            }
            subscribe(exchange, channels, Long.parseLong(query.getOrDefault("tt", "0")), query.get("uuid"));
        } else if (path[0].equals("v2") && path[1].equals("presence") && path.length == 7 && path[6].equals("leave")) {
            synchronized (this) {
                for (String channel : URLDecoder.decode(path[5], StandardCharsets.UTF_8).split(",")) {
                    if (subscribers.containsKey(channel)) {
                        subscribers.get(channel).remove(query.get("uuid"));
                    }
                }
            }
            reply(exchange, 200, "{\"status\":200,\"message\":\"OK\",\"action\":\"leave\",\"service\":\"Presence\"}");
        } else {
            reply(exchange, 404, "{\"status\":404,\"error\":true,\"message\":\"Not Found\"}");
        }
    }

    /** Answers at once with the messages after tt, or waits for one; tt=0 only hands out the current timetoken. */
    private void subscribe(HttpExchange exchange, String[] channels, long tt, String uuid) throws Exception {
        JSONArray found = new JSONArray();
        long now;
        synchronized (this) {
            for (String channel : channels) {
                subscribers.computeIfAbsent(channel, c -> new HashSet<>()).add(uuid);
            }
            long end = System.currentTimeMillis() + POLL_MILLIS;
            while (tt != 0 && found.length() == 0 && System.currentTimeMillis() < end) {
                for (String channel : channels) {
                    for (JSONObject m : messages.getOrDefault(channel, new ArrayList<>())) {
                        if (m.getLong("tt") > tt) {
                            found.put(new JSONObject().put("a", "1").put("f", 0).put("k", channel)
                                    .put("c", channel).put("d", m.get("d"))
                                    .put("p", new JSONObject().put("t", String.valueOf(m.getLong("tt"))).put("r", 1)));
                        }
                    }
                }
                if (found.length() == 0) {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                }
            }
            now = timetoken;
        }
        reply(exchange, 200, new JSONObject().put("t", new JSONObject().put("t", String.valueOf(now)).put("r", 1))
                .put("m", found).toString());
    }

    private synchronized long publish(String channel, JSONObject message) {
        long tt = next();
        try {
            messages.computeIfAbsent(channel, c -> new ArrayList<>()).add(new JSONObject().put("tt", tt).put("d", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        notifyAll();
        return tt;
    }

    /** A command for a controller: its reply goes out on the event channel with the command's correlation_id. */
    private void relay(String channel, JSONObject message) throws JSONException {
        Function<String, JsonObject> relay;
        String event;
        synchronized (this) {
            relay = relays.get(channel);
            event = eventChannels.get(channel);
        }
        JSONObject payload = message.optJSONObject("payload");
        if (relay != null && payload != null) {
            JsonObject reply = relay.apply(payload.getString("data").trim());
            publish(event, data(payload.optString("correlation_id"), reply));
        }
    }

    private static JSONObject data(String correlationId, JsonObject line) {
        try {
            JSONObject payload = new JSONObject().put("data", line.toString());
            if (correlationId != null) {
                payload.put("correlation_id", correlationId);
            }
            return new JSONObject().put("payload", payload);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized boolean granted(String auth, String channel) {
        return auth != null && grants.containsKey(auth) && grants.get(auth).contains(channel);
    }

    private synchronized long next() {
        timetoken = Math.max(timetoken + 1, System.currentTimeMillis() * 10_000L);
        return timetoken;
    }

    private static void forbidden(HttpExchange exchange) throws IOException {
        reply(exchange, 403, "{\"status\":403,\"error\":true,\"message\":\"Forbidden\",\"service\":\"Access Manager\"}");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        Host.reply(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        HomeController controller = new HomeController(HomeController.HOUSE, 8000).connectTo("127.0.0.1").start();
        PubSub pubSub = new PubSub().start(args.length > 0 ? args[0] : "127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : PORT);
        pubSub.attach(101, controller);
        System.out.println("Pub/sub up on https port " + (args.length > 1 ? args[1] : PORT) + ", gateway 101 attached");
        Thread.currentThread().join();
    }
}
