package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shared plumbing of the HTTP stand-ins in this package (gateway, door station): servers on the
 * ports a device listens on, request bodies, query strings, replies, and the data files they ship.
 */
abstract class Host {

    private final List<HttpServer> servers = new ArrayList<>();

    /** Serves path prefix -> handler on host:port. */
    protected void serve(String host, int port, Map<String, Handler> handlers) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        for (Map.Entry<String, Handler> e : handlers.entrySet()) {
            server.createContext(e.getKey(), exchange -> {
                try {
                    e.getValue().handle(exchange);
                } catch (Exception ex) {
                    reply(exchange, 500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            });
        }
        server.start();
        servers.add(server);
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void replyJson(HttpExchange exchange, JSONObject json) throws IOException {
        reply(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** The data file: a path given to main, else the copy shipped under /hosts on the class path. */
    static JSONObject load(String path, String resource) throws Exception {
        try (InputStream in = path != null ? new FileInputStream(path) : Host.class.getResourceAsStream(resource)) {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
