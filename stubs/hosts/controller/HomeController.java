/*
 * Loads the house JSON once, then start binds discovery on UDP and commands on TCP, both with
 * address reuse, and runs daemon threads for discovery, accepting and each TCP connection, plus a
 * scheduler for live pushes. Each Client is either a socket served line by line or a relay
 * connection fed through relay, and both paths go through reply, which records the command and
 * dispatches it via answer. Reads and changes of the house hold the controller's lock, while
 * pushes to clients happen after it is released. stop closes the sockets and connections and then
 * waits for the accepting thread to exit.
 */
package controller;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Stand-in for the home controller on the local network (a device that commands the lights,
 * blinds, thermostats, energy meters and alarms of a house; not rebuilt, only its protocol as the
 * app speaks it). It holds a small house read from a JSON file (house.json next to this file) and:
 * answers discovery ('D' on UDP 10000) with the 17-byte reply naming the address the app is to
 * connect to; answers each command on TCP 8000 with one JSON line echoing "cmd"; applies
 * executeactions / executethermostat / executethermostatHVAC to its state and, after startevents,
 * pushes the changed rows as events, plus a getlive event per live channel every 10 s; computes
 * getenergydata and getlive from the channel's power and the time of day; raises alarms on request
 * (pushed as getalarms events) and marks them confirmed on confirmalarm.
 * Runs on its own: java -cp ... controller.HomeController [house.json] [address] [port]
 */
public class HomeController {

    public static final int DISCOVERY_PORT = 10000;
    public static final File HOUSE = new File("stubs/hosts/controller/house.json");

    private final JsonObject house;
    private final int port;
    private byte[] address = {(byte) 192, 0, 2, 1};
    private int extendedType = 1;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> requests = Collections.synchronizedList(new ArrayList<>());
    private DatagramSocket udp;
    private ServerSocket tcp;
    private Thread acceptor;
    private ScheduledExecutorService live;
    private volatile boolean running;

    /** The shipped house on port 8000. */
    public HomeController() throws IOException {
        this(HOUSE, 8000);
    }

    public HomeController(File houseFile, int port) throws IOException {
        this.house = JsonParser.parseString(new String(Files.readAllBytes(houseFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        this.port = port;
    }

    /** The IPv4 address the discovery reply names (default 192.0.2.1). */
    public HomeController connectTo(String ipv4) throws IOException {
        address = InetAddress.getByName(ipv4).getAddress();
        return this;
    }

    /** The extended type of the discovery reply: 1 or 3 is a compatible controller, 2 is not. */
    public HomeController extendedType(int type) {
        extendedType = type;
        return this;
    }

    public synchronized HomeController start() throws IOException {
        running = true;
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(DISCOVERY_PORT));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(port));
        thread("discovery", this::discover);
        acceptor = thread("accept", this::accept);
        live = Executors.newSingleThreadScheduledExecutor();
        live.scheduleAtFixedRate(this::pushLive, 10, 10, TimeUnit.SECONDS);
        return this;
    }

    public synchronized void stop() {
        running = false;
        if (live != null) {
            live.shutdownNow();
        }
        close(udp);
        close(tcp);
        dropConnections();
        try {
            // the port is free only once the accepting thread has left accept()
            acceptor.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int port() {
        return port;
    }

    /** Closes every connection of the app, as a controller restart does. */
    public void dropConnections() {
        for (Client client : clients) {
            close(client.socket);
        }
        clients.clear();
    }

    /** The commands received so far, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The requests received so far, in order, as the app sent them. */
    public List<JsonObject> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests of one command received so far, in order. */
    public List<JsonObject> requests(String cmd) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject request : requests()) {
            if (request.get("cmd").getAsString().equals(cmd)) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * A connection of the app that a relay carries instead of TCP (the pub/sub stand-in): the
     * function answers one command line with its reply line; after startevents, events go to the sink.
     */
    public Function<String, JsonObject> relay(Consumer<JsonObject> events) throws IOException {
        Client client = new Client(null, events);
        clients.add(client);
        return client::reply;
    }

    /** A copy of the row with this id from a list of the house (actions, thermostats, alarms, ...). */
    public synchronized JsonObject item(String list, int id) {
        JsonObject row = find(list, id);
        return row == null ? null : row.deepCopy();
    }

    /** Raises a new, unconfirmed alarm and pushes it; returns its id. */
    public int raiseAlarm(int type, String text) {
        JsonObject alarm = new JsonObject();
        synchronized (this) {
            JsonArray alarms = house.getAsJsonArray("alarms");
            int id = 1;
            for (JsonElement a : alarms) {
                id = Math.max(id, a.getAsJsonObject().get("id").getAsInt() + 1);
            }
            alarm.addProperty("id", id);
            alarm.addProperty("type", type);
            alarm.addProperty("text", text);
            alarm.addProperty("date", utc("yyyyMMddHHmmss", new Date()));
            alarm.addProperty("confirmed", 0);
            alarms.add(alarm);
        }
        push("getalarms", array(alarm.deepCopy()));
        return alarm.get("id").getAsInt();
    }

    /** Sends an event to every connection that has started events. */
    public void push(String event, JsonElement data) {
        JsonObject line = new JsonObject();
        line.addProperty("event", event);
        line.add("data", data);
        for (Client client : clients) {
            if (client.events) {
                client.send(line);
            }
        }
    }

    // --- protocol ---

    private void discover() {
        byte[] buffer = new byte[16];
        while (running) {
            try {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                udp.receive(probe);
                if (probe.getLength() == 1 && buffer[0] == 'D') {
                    byte[] reply = new byte[17];
                    reply[0] = 0x44;
                    reply[1] = 0x0E;
                    JsonArray serial = house.getAsJsonArray("serial");
                    for (int i = 0; i < 4; i++) {
                        reply[2 + i] = (byte) serial.get(i).getAsInt();
                        reply[6 + i] = address[i];
                    }
                    reply[14] = 1;
                    reply[15] = 1;
                    reply[16] = (byte) extendedType;
                    udp.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
                }
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void accept() {
        while (running) {
            try {
                Client client = new Client(tcp.accept(), null);
                clients.add(client);
                thread("client", client::serve);
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private JsonElement answer(Client client, String cmd, JsonObject request) {
        switch (cmd) {
            case "systeminfo":
                synchronized (this) {
                    JsonObject info = house.getAsJsonObject("system").deepCopy();
                    info.addProperty("time", utc("yyyyMMddHHmmss", new Date()));
                    return info;
                }
            case "startevents":
                client.events = true;
                return ok();
            case "stopevents":
                client.events = false;
                return ok();
            case "listlocations":
            case "listactions":
            case "getalarms":
            case "readtariffdata":
                return list(cmd.equals("listlocations") ? "locations" : cmd.equals("listactions") ? "actions"
                        : cmd.equals("getalarms") ? "alarms" : "tariffs");
            case "listthermostat":
                return list("thermostats", "setpoints");
            case "listthermostatHVAC":
                return list("thermostatsHVAC");
            case "listenergy":
                return list("energy", "watts");
            case "executeactions":
                return executeAction(request);
            case "executethermostat":
                return executeThermostat(request);
            case "executethermostatHVAC":
                return executeHvac(request);
            case "confirmalarm":
                return confirmAlarm(request);
            case "getlive":
                return liveValue(request.get("channel").getAsInt());
            case "getenergydata":
                return energyData(request);
            default:
                JsonObject error = new JsonObject();
                error.addProperty("error", 1);
                return error;
        }
    }

    private JsonElement executeAction(JsonObject request) {
        JsonObject event = new JsonObject();
        synchronized (this) {
            JsonObject action = find("actions", request.get("id").getAsInt());
            if (action == null) {
                return error(2);
            }
            int value = request.get("value1").getAsInt();
            int old = action.get("value1").getAsInt();
            switch (action.get("type").getAsInt()) {
                case 2: // dimmer: 254 back to the last level, 255 off
                    if (value == 254) {
                        value = action.has("level") ? action.get("level").getAsInt() : 100;
                    } else if (value == 255) {
                        value = 0;
                    }
                    if (old > 0) {
                        action.addProperty("level", old);
                    }
                    break;
                case 4:
                case 5: // blinds: 255 up, 254 down (the target is reported at once), 253 stop where they are
                    if (value == 255 || value == 254) {
                        action.addProperty("from", position(action, old));
                        action.addProperty("since", System.currentTimeMillis());
                        value = value == 255 ? 100 : 0;
                    } else if (value == 253) {
                        value = position(action, old);
                        action.remove("since");
                    }
                    break;
                default:
                    break;
            }
            action.addProperty("value1", value);
            event.addProperty("id", action.get("id").getAsInt());
            event.addProperty("value1", value);
        }
        push("listactions", array(event));
        return ok();
    }

    /** Where moving blinds are now: value2 / value3 are the seconds from end to end, up / down. */
    private static int position(JsonObject blinds, int target) {
        if (!blinds.has("since")) {
            return target;
        }
        int seconds = blinds.get(target == 100 ? "value2" : "value3").getAsInt();
        long done = (System.currentTimeMillis() - blinds.get("since").getAsLong()) / Math.max(1, seconds * 10);
        int from = blinds.get("from").getAsInt();
        return (int) Math.max(0, Math.min(100, target == 100 ? from + done : from - done));
    }

    private JsonElement executeThermostat(JsonObject request) {
        JsonObject row;
        synchronized (this) {
            row = find("thermostats", request.get("id").getAsInt());
            if (row == null) {
                return error(2);
            }
            if (request.has("mode")) {
                int mode = request.get("mode").getAsInt();
                row.addProperty("mode", mode);
                row.addProperty("setpoint", row.getAsJsonArray("setpoints").get(mode).getAsInt());
            }
            if (request.has("overrule")) {
                row.addProperty("overrule", request.get("overrule").getAsInt());
            }
            row = row.deepCopy();
            row.remove("setpoints");
            row.remove("name");
            row.remove("location");
        }
        push("listthermostat", array(row));
        return ok();
    }

    private JsonElement executeHvac(JsonObject request) {
        JsonObject row;
        synchronized (this) {
            row = find("thermostatsHVAC", request.get("id").getAsInt());
            if (row == null) {
                return error(2);
            }
            for (String key : new String[]{"setpointstate", "fanspeed", "mode", "HVACPower", "overrule"}) {
                if (request.has(key)) {
                    row.addProperty(key, request.get(key).getAsInt());
                }
            }
            row = row.deepCopy();
            row.remove("name");
            row.remove("location");
        }
        push("listthermostatHVAC", array(row));
        return ok();
    }

    private JsonElement confirmAlarm(JsonObject request) {
        JsonObject event = new JsonObject();
        synchronized (this) {
            JsonObject alarm = find("alarms", request.get("id").getAsInt());
            if (alarm == null) {
                return error(2);
            }
            alarm.addProperty("confirmed", 1);
            event.addProperty("id", alarm.get("id").getAsInt());
            event.addProperty("type", alarm.get("type").getAsInt());
        }
        push("confirmalarm", event);
        return ok();
    }

    /** The power of a channel now: its nominal watts shaped by the hour of day. */
    private synchronized JsonElement liveValue(int channel) {
        JsonObject row = find("energy", "channel", channel);
        JsonObject live = new JsonObject();
        live.addProperty("channel", channel);
        live.addProperty("v", row == null ? 0 : watts(row, System.currentTimeMillis()));
        return live;
    }

    /** One value per 10 minutes from start to end (UTC yyyyMMddHHmm): the average power, in W. */
    private synchronized JsonElement energyData(JsonObject request) {
        JsonObject row = find("energy", "channel", request.get("channel").getAsInt());
        JsonArray values = new JsonArray();
        try {
            long start = parseUtc(request.get("start").getAsString());
            long end = parseUtc(request.get("end").getAsString());
            for (long t = start; t < end; t += 600_000L) {
                values.add(row == null ? 0 : watts(row, t));
            }
        } catch (ParseException e) {
            return error(3);
        }
        return values;
    }

    private static int watts(JsonObject channel, long time) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int nominal = channel.get("watts").getAsInt();
        if (channel.get("type").getAsInt() == 2) {
            // a producer: sunlight from 6 to 18 h, highest at noon
            return hour < 6 || hour >= 18 ? 0 : nominal * (6 - Math.abs(12 - hour)) / 6;
        }
        // a consumer: a base load, more in the morning and evening
        return nominal / 4 + (hour >= 7 && hour < 9 || hour >= 17 && hour < 23 ? nominal * 3 / 4 : 0)
                + calendar.get(Calendar.MINUTE);
    }

    private void pushLive() {
        List<JsonElement> values = new ArrayList<>();
        synchronized (this) {
            for (JsonElement channel : house.getAsJsonArray("energy")) {
                if (channel.getAsJsonObject().get("live").getAsInt() > 0) {
                    values.add(liveValue(channel.getAsJsonObject().get("channel").getAsInt()));
                }
            }
        }
        for (JsonElement value : values) {
            push("getlive", value);
        }
    }

    // --- helpers ---

    private synchronized JsonArray list(String name, String... hidden) {
        JsonArray copy = house.getAsJsonArray(name).deepCopy();
        for (JsonElement row : copy) {
            if (row.isJsonObject()) {
                for (String key : hidden) {
                    row.getAsJsonObject().remove(key);
                }
                row.getAsJsonObject().remove("level");
                row.getAsJsonObject().remove("from");
                row.getAsJsonObject().remove("since");
            }
        }
        return copy;
    }

    private JsonObject find(String list, int id) {
        return find(list, "id", id);
    }

    private JsonObject find(String list, String key, int value) {
        for (JsonElement row : house.getAsJsonArray(list)) {
            if (row.getAsJsonObject().get(key).getAsInt() == value) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static JsonObject ok() {
        return error(0);
    }

    private static JsonObject error(int code) {
        JsonObject result = new JsonObject();
        result.addProperty("error", code);
        return result;
    }

    private static String utc(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static long parseUtc(String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text).getTime();
    }

    private static Thread thread(String name, Runnable body) {
        Thread thread = new Thread(body, "controller-" + name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** One connection of the app: requests in, one reply line each, in order. */
    private final class Client {
        final Socket socket;
        final PrintWriter out;
        final Consumer<JsonObject> sink;
        volatile boolean events;

        Client(Socket socket, Consumer<JsonObject> sink) throws IOException {
            this.socket = socket;
            this.out = socket == null ? null : new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            this.sink = sink;
        }

        void serve() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    send(reply(line));
                }
            } catch (IOException | RuntimeException e) {
                // the connection ends
            } finally {
                clients.remove(this);
                close(socket);
            }
        }

        JsonObject reply(String line) {
            JsonObject request = JsonParser.parseString(line).getAsJsonObject();
            String cmd = request.get("cmd").getAsString();
            received.add(cmd);
            requests.add(request);
            JsonObject reply = new JsonObject();
            reply.addProperty("cmd", cmd);
            reply.add("data", answer(this, cmd, request));
            return reply;
        }

        synchronized void send(JsonObject line) {
            if (sink != null) {
                sink.accept(line);
                return;
            }
            out.println(line.toString());
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        HomeController controller = new HomeController(args.length > 0 ? new File(args[0]) : HOUSE,
                args.length > 2 ? Integer.parseInt(args[2]) : 8000);
        if (args.length > 1) {
            controller.connectTo(args[1]);
        }
        controller.start();
        System.out.println("Controller up: discovery on UDP " + DISCOVERY_PORT + ", commands on TCP " + controller.port());
        Thread.currentThread().join();
    }
}
