package hosts;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the access-control gateway that runs on the home controller's address: its
 * JSON-RPC API (POST / on port 15100, which also answers a plain GET as the alive check), and its
 * version lookups (GET :16666/lib/json/ampversion.json, GET :80/api/niko/image/version,
 * GET :3579/system). Its door stations, their buttons, each button's metadata and destinations
 * (the client ids that ring) are its state, read from hosts/gateway.json and changed by the calls.
 *
 * Alone: java -cp target/test-classes:&lt;android-all jar&gt; hosts.Gateway [host] [data file]
 */
public class Gateway extends Host {

    public static final int PORT = 15100;

    /** The data: {"version":..,"stations":[{vid,vname,ip-address,online,buttons:[{bid,bname,metadata,dest}]}]}. */
    private final JSONObject data;

    public Gateway() throws Exception {
        this(null);
    }

    public Gateway(String dataFile) throws Exception {
        data = load(dataFile, "/hosts/gateway.json");
    }

    public Gateway start(String host) throws IOException {
        Map<String, Handler> api = new LinkedHashMap<>();
        api.put("/", this::onApi);
        serve(host, PORT, api);
        Map<String, Handler> version = new LinkedHashMap<>();
        version.put("/lib/json/ampversion.json", e -> replyJson(e, new JSONObject().put("AMPVERSION", version())));
        serve(host, 16666, version);
        Map<String, Handler> system = new LinkedHashMap<>();
        system.put("/system", e -> replyJson(e, new JSONObject().put("version", version()).put("stations", stations().length())));
        serve(host, 3579, system);
        Map<String, Handler> image = new LinkedHashMap<>();
        image.put("/api/niko/image/version", e -> replyJson(e, new JSONObject().put("version", version())));
        try {
            serve(host, 80, image);
        } catch (IOException e) {
            System.err.println("Gateway: no port 80 here (" + e.getMessage() + "), version v2 is not served");
        }
        return this;
    }

    private void onApi(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            // The alive check: any answer means the gateway is up.
            reply(exchange, 200, "text/plain", "gateway".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject reply = new JSONObject().put("jsonrpc", "2.0");
        try {
            JSONObject request = new JSONObject(body(exchange));
            reply.put("id", request.opt("id"));
            synchronized (data) {
                reply.put("result", call(request.getString("method"), request.optJSONObject("params")));
            }
        } catch (RpcError e) {
            reply.put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
        } catch (JSONException e) {
            reply.put("error", new JSONObject().put("code", -32700).put("message", "Parse error: " + e.getMessage()));
        }
        replyJson(exchange, reply);
    }

    /** One JSON-RPC method on the state; the value becomes the reply's "result". */
    Object call(String method, JSONObject params) throws JSONException, RpcError {
        if (params == null) {
            params = new JSONObject();
        }
        switch (method) {
            case "vds_list": {
                JSONArray list = new JSONArray();
                for (JSONObject vds : each(stations())) {
                    list.put(new JSONObject().put("vid", vds.get("vid")).put("vname", vds.get("vname"))
                            .put("buttoncnt", vds.getJSONArray("buttons").length())
                            .put("ip-address", vds.get("ip-address")).put("online", vds.getBoolean("online")));
                }
                return list;
            }
            case "vds_list_buttons": {
                JSONObject vds = station(params);
                JSONArray buttons = new JSONArray();
                for (JSONObject button : each(vds.getJSONArray("buttons"))) {
                    buttons.put(new JSONObject().put("bid", button.get("bid")).put("bname", button.get("bname")));
                }
                return new JSONObject().put("vid", vds.get("vid")).put("buttons", buttons);
            }
            case "vds_button_metadata_get":
                return button(params).getJSONObject("metadata");
            case "vds_button_metadata_set":
                button(params).put("metadata", required(params, "metadata", JSONObject.class));
                return "OK";
            case "vds_button_text_set":
                button(params).put("bname", required(params, "bname", String.class));
                return "OK";
            case "vds_set_name":
                station(params).put("vname", required(params, "vname", String.class));
                return "OK";
            case "vds_button_destination_get": {
                JSONArray dest = new JSONArray();
                for (String iid : strings(button(params).getJSONArray("dest"))) {
                    dest.put(new JSONObject().put("iid", iid));
                }
                return new JSONObject().put("dest", dest);
            }
            case "vds_button_destination_set": {
                String iid = required(params, "iid", String.class);
                JSONArray dest = button(params).getJSONArray("dest");
                if (!strings(dest).contains(iid)) {
                    dest.put(iid);
                }
                return "OK";
            }
            case "vds_button_destination_remove": {
                String iid = required(params, "iid", String.class);
                JSONArray dest = button(params).getJSONArray("dest");
                int at = strings(dest).indexOf(iid);
                if (at < 0) {
                    throw new RpcError(-32602, "no destination " + iid);
                }
                dest.remove(at);
                return "OK";
            }
            default:
                throw new RpcError(-32601, "Method not found: " + method);
        }
    }

    // -- state, also for tests and the other stand-ins

    public String version() {
        return data.optString("version");
    }

    /** The door stations as held (changes to them are the gateway's changes). */
    public JSONArray stations() {
        return data.optJSONArray("stations");
    }

    public JSONObject station(String vid) {
        for (JSONObject vds : each(stations())) {
            if (vds.optString("vid").equals(vid)) {
                return vds;
            }
        }
        return null;
    }

    public JSONObject button(String bid) {
        for (JSONObject vds : each(stations())) {
            for (JSONObject button : each(vds.optJSONArray("buttons"))) {
                if (button.optString("bid").equals(bid)) {
                    return button;
                }
            }
        }
        return null;
    }

    /** The client ids that a press of this button rings. */
    public List<String> destinations(String bid) {
        synchronized (data) {
            JSONObject button = button(bid);
            return button == null ? new ArrayList<>() : strings(button.optJSONArray("dest"));
        }
    }

    private JSONObject station(JSONObject params) throws RpcError {
        JSONObject vds = station(required(params, "vid", String.class));
        if (vds == null) {
            throw new RpcError(-32602, "unknown vid " + params.opt("vid"));
        }
        return vds;
    }

    private JSONObject button(JSONObject params) throws RpcError {
        JSONObject vds = station(params);
        String bid = required(params, "bid", String.class);
        for (JSONObject button : each(vds.optJSONArray("buttons"))) {
            if (button.optString("bid").equals(bid)) {
                return button;
            }
        }
        throw new RpcError(-32602, "unknown bid " + bid + " on " + vds.optString("vid"));
    }

    private static <T> T required(JSONObject params, String name, Class<T> type) throws RpcError {
        Object value = params.opt(name);
        if (!type.isInstance(value)) {
            throw new RpcError(-32602, "missing " + name);
        }
        return type.cast(value);
    }

    static List<JSONObject> each(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    static class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        new Gateway(args.length > 1 ? args[1] : null).start(host);
        System.out.println("Gateway on " + host + ":" + PORT + " (JSON-RPC), :16666, :3579, :80 (versions)");
    }
}
