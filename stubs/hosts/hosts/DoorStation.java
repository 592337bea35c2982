/*
 * Serves the door station's HTTP paths through Host.serve and keeps its calls and recordings in
 * one JSON object; ring(), answered() and every handler lock on that object, so a listing never
 * sees a press half recorded.
 */
package hosts;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a video door station's own web server (the address the gateway lists as its
 * ip-address): GET /api/v1/video_list[?button=001], /api/v1/call_log, /api/v1/get_versions
 * (answers wrapped in "rv"), GET /camera/frame.jpeg[?width=&height=] (a JPEG it draws itself,
 * a door in a wall), and GET /recording/video-&lt;id&gt;.m3u8 for the recordings it holds. The
 * recordings and the call log are its state, read from hosts/doorstation.json; ring() adds a call
 * and its recording as a press of a button would. Credentials are placeholders in the app, so none
 * are checked.
 *
 * Alone: java -cp target/test-classes:&lt;android-all jar&gt; hosts.DoorStation [host] [port] [data file]
 */
public class DoorStation extends Host {

    public static final int PORT = 18080;

    /** Told of each press, e.g. to send the call to the button's destinations. */
    public interface RingListener {
        void onRing(String bid, String callId);
    }

    private final JSONObject data;
    private RingListener ringListener;

    public DoorStation() throws Exception {
        this(null);
    }

    public DoorStation(String dataFile) throws Exception {
        data = load(dataFile, "/hosts/doorstation.json");
    }

    public DoorStation start(String host, int port) throws IOException {
        Map<String, Handler> handlers = new LinkedHashMap<>();
        handlers.put("/api/v1/", this::onApi);
        handlers.put("/camera/frame.jpeg", this::onFrame);
        handlers.put("/recording/", this::onRecording);
        serve(host, port, handlers);
        return this;
    }

    public void setRingListener(RingListener listener) {
        ringListener = listener;
    }

    /**
     * A visitor presses button bid (e.g. "V1_001"): a new unanswered call and its recording.
     * Returns the call id.
     */
    public String ring(String bid) throws JSONException {
        String callId;
        synchronized (data) {
            JSONArray calls = data.getJSONArray("calls");
            JSONArray recordings = data.getJSONArray("recordings");
            callId = "c" + (calls.length() + 1);
            calls.put(new JSONObject().put("id", callId).put("answered", false));
            recordings.put(new JSONObject().put("id", "r" + (recordings.length() + 1))
                    .put("button", bid.substring(bid.indexOf('_') + 1)).put("duration", 10)
                    .put("time", System.currentTimeMillis() / 1000).put("call_ids", new JSONArray().put(callId)));
        }
        if (ringListener != null) {
            ringListener.onRing(bid, callId);
        }
        return callId;
    }

    /** The call was taken on a phone. */
    public void answered(String callId) {
        synchronized (data) {
            for (JSONObject call : Gateway.each(data.optJSONArray("calls"))) {
                if (call.optString("id").equals(callId)) {
                    try {
                        call.put("answered", true);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    public JSONArray recordings() {
        return data.optJSONArray("recordings");
    }

    private void onApi(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
        JSONObject rv = new JSONObject();
        synchronized (data) {
            switch (path) {
                case "video_list": {
                    String button = query(exchange).get("button");
                    JSONArray list = new JSONArray();
                    for (JSONObject rec : Gateway.each(recordings())) {
                        if (button == null || button.equals(rec.optString("button"))) {
                            list.put(rec);
                        }
                    }
                    rv.put("video_list", list);
                    break;
                }
                case "call_log":
                    rv.put("call_log", data.getJSONArray("calls"));
                    break;
                case "get_versions":
                    rv.put("version_running", data.optString("version"));
                    break;
                default:
                    reply(exchange, 404, "application/json", "{\"error\":\"no such call\"}".getBytes(StandardCharsets.UTF_8));
                    return;
            }
        }
        replyJson(exchange, new JSONObject().put("rv", rv));
    }

    /** A still of the camera: a door in a wall under a sky, at the asked size (default 640x480). */
    private void onFrame(HttpExchange exchange) throws Exception {
        Map<String, String> query = query(exchange);
        int width = Integer.parseInt(query.getOrDefault("width", "640"));
        int height = Integer.parseInt(query.getOrDefault("height", "480"));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(135, 180, 230));
        g.fillRect(0, 0, width, height / 3);
        g.setColor(new Color(170, 90, 60));
        g.fillRect(0, height / 3, width, height);
        g.setColor(new Color(90, 60, 30));
        g.fillRect(width * 2 / 5, height / 3, width / 5, height * 2 / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        reply(exchange, 200, "image/jpeg", out.toByteArray());
    }

    /** The HLS playlist of a recording it holds. */
    private void onRecording(HttpExchange exchange) throws Exception {
        String name = exchange.getRequestURI().getPath().substring("/recording/".length());
        synchronized (data) {
            for (JSONObject rec : Gateway.each(recordings())) {
                if (name.equals("video-" + rec.optString("id") + ".m3u8")) {
                    String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:" + rec.optInt("duration") + "\n#EXTINF:"
                            + rec.optInt("duration") + ",\nvideo-" + rec.optString("id") + "-0.ts\n#EXT-X-ENDLIST\n";
                    reply(exchange, 200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        reply(exchange, 404, "text/plain", "no recording".getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        new DoorStation(args.length > 2 ? args[2] : null).start(host, port);
        System.out.println("Door station on " + host + ":" + port);
    }
}
