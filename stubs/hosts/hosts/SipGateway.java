package hosts;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import sip.SipMessage;

/**
 * Stand-in for the SIP side of the access-control gateway: the registrar on UDP 5060 (REGISTER,
 * refresh, Expires 0 removes) and the calls of its door stations. When a button of the door
 * station is pressed (DoorStation.ring), it calls each destination of that button (Gateway's
 * state) that is registered here: an INVITE whose From names the door station ("V1_1"
 * &lt;sip:V1_1@gw&gt;) and whose X-Original-To names the button (sip:V1_001@gw). It ACKs a 200, marks
 * the door station's call answered, answers a BYE from the phone, and hangs up itself on request
 * (CANCEL while ringing, BYE once answered). What happened is its state: registrations and, per
 * call, the codes the phone answered with.
 *
 * Alone: java -cp target/test-classes:&lt;android-all jar&gt; hosts.SipGateway [host]; it starts the
 * gateway and the door station too and reads "ring &lt;bid&gt;" and "hangup" lines.
 */
public class SipGateway {

    public static final int PORT = 5060;

    /** One call from a door station to a phone. */
    public static final class Call {
        public final String bid;
        public final String doorCallId;
        public final String client;
        public final List<Integer> answers = new CopyOnWriteArrayList<>();
        public volatile boolean answered, ended, hungUpByPhone;
        SipMessage invite;
        InetSocketAddress phone;

        Call(String bid, String doorCallId, String client) {
            this.bid = bid;
            this.doorCallId = doorCallId;
            this.client = client;
        }
    }

    private final Gateway gateway;
    private final DoorStation doorStation;
    private final Map<String, InetSocketAddress> registered = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> registers = new ConcurrentHashMap<>();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private DatagramSocket socket;
    private String host;

    public SipGateway(Gateway gateway, DoorStation doorStation) {
        this.gateway = gateway;
        this.doorStation = doorStation;
        doorStation.setRingListener((bid, callId) -> call(bid, callId, true));
    }

    public SipGateway start(String host) throws Exception {
        this.host = host;
        socket = new DatagramSocket(new InetSocketAddress(host, PORT));
        Thread receiver = new Thread(this::receive, "sip-gateway");
        receiver.setDaemon(true);
        receiver.start();
        return this;
    }

    public void stop() {
        socket.close();
    }

    // -- state

    public boolean isRegistered(String client) {
        return registered.containsKey(client);
    }

    /** REGISTERs received from this client, refreshes included. */
    public int registers(String client) {
        AtomicInteger n = registers.get(client);
        return n == null ? 0 : n.get();
    }

    public List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public Call lastCall() {
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    // -- calls

    /**
     * Calls the registered destinations of button bid; withOriginalTo false leaves out the
     * X-Original-To header (as an older door station does). Returns the calls made.
     */
    public List<Call> call(String bid, String doorCallId, boolean withOriginalTo) {
        List<Call> made = new ArrayList<>();
        String vid = bid.substring(0, bid.indexOf('_'));
        String caller = vid + "_" + Integer.parseInt(bid.substring(bid.indexOf('_') + 1));
        for (String client : gateway.destinations(bid)) {
            InetSocketAddress phone = registered.get(client);
            if (phone == null) {
                continue;
            }
            Call call = new Call(bid, doorCallId, client);
            call.phone = phone;
            call.invite = SipMessage.request("INVITE", "sip:" + client + "@" + phone.getHostString() + ":" + phone.getPort())
                    .set("Via", "SIP/2.0/UDP " + host + ":" + PORT)
                    .set("From", "\"" + caller + "\" <sip:" + caller + "@" + host + ">;tag=d" + ids.incrementAndGet())
                    .set("To", "<sip:" + client + "@" + host + ">")
                    .set("Call-ID", "call-" + ids.incrementAndGet() + "@" + host)
                    .set("CSeq", "1 INVITE")
                    .set("Contact", "<sip:" + caller + "@" + host + ":" + PORT + ">")
                    .set("Content-Type", "application/sdp");
            if (withOriginalTo) {
                call.invite.set("X-Original-To", "sip:" + bid + "@" + host);
            }
            call.invite.body = "v=0\r\nm=audio 18070 RTP/AVP 0\r\nm=video 18072 RTP/AVP 96\r\n";
            calls.add(call);
            made.add(call);
            call.invite.send(socket, phone);
        }
        return made;
    }

    /** The door station hangs up: CANCEL while it rings, BYE once answered. */
    public void hangUp(Call call) {
        if (call.ended) {
            return;
        }
        SipMessage m = SipMessage.request(call.answered ? "BYE" : "CANCEL", call.invite.uri)
                .set("Via", call.invite.get("Via"))
                .set("From", call.invite.get("From"))
                .set("To", call.invite.get("To"))
                .set("Call-ID", call.invite.get("Call-ID"))
                .set("CSeq", (call.answered ? "2 BYE" : "1 CANCEL"));
        call.ended = true;
        m.send(socket, call.phone);
    }

    // -- inside

    private void receive() {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                onMessage(SipMessage.parse(packet));
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    System.err.println("SipGateway: " + e);
                }
            }
        }
    }

    private void onMessage(SipMessage m) {
        if (m.isRequest()) {
            if (m.method.equals("REGISTER")) {
                String client = SipMessage.user(m.get("To"));
                registers.computeIfAbsent(client, c -> new AtomicInteger()).incrementAndGet();
                if ("0".equals(m.get("Expires"))) {
                    registered.remove(client);
                } else {
                    // Reached at the address it sent from, as a NAT-aware registrar does.
                    registered.put(client, m.source);
                }
                SipMessage.response(m, 200, "OK").set("Expires", m.get("Expires")).send(socket, m.source);
                return;
            }
            Call call = byCallId(m.get("Call-ID"));
            if (m.method.equals("BYE") && call != null) {
                call.ended = true;
                call.hungUpByPhone = true;
            }
            SipMessage.response(m, call == null ? 481 : 200, call == null ? "Call/Transaction Does Not Exist" : "OK")
                    .send(socket, m.source);
            return;
        }
        Call call = byCallId(m.get("Call-ID"));
        if (call == null || !"INVITE".equals(m.cseqMethod()) || m.status < 180) {
            return;
        }
        call.answers.add(m.status);
        if (m.status >= 200) {
            // Every final answer to an INVITE is acknowledged.
            SipMessage ack = SipMessage.request("ACK", call.invite.uri)
                    .set("Via", call.invite.get("Via")).set("From", call.invite.get("From")).set("To", m.get("To"))
                    .set("Call-ID", call.invite.get("Call-ID")).set("CSeq", "1 ACK");
            ack.send(socket, call.phone);
            if (m.status < 300 && !call.ended) {
                call.answered = true;
                doorStation.answered(call.doorCallId);
            } else {
                call.ended = true;
            }
        }
    }

    private Call byCallId(String callId) {
        for (Call call : calls) {
            if (call.invite.get("Call-ID").equals(callId)) {
                return call;
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        Gateway gateway = new Gateway();
        gateway.start(host);
        DoorStation doorStation = new DoorStation().start(host, DoorStation.PORT);
        SipGateway sip = new SipGateway(gateway, doorStation).start(host);
        System.out.println("Gateway on " + host + " (SIP :" + PORT + ", JSON-RPC :" + Gateway.PORT + "), door station :"
                + DoorStation.PORT + "; type 'ring <bid>' or 'hangup'");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("ring ")) {
                doorStation.ring(line.substring(5).trim());
            } else if (line.trim().equals("hangup") && sip.lastCall() != null) {
                sip.hangUp(sip.lastCall());
            }
            System.out.println(sip.calls().size() + " calls; last: " + (sip.lastCall() == null ? "-" : sip.lastCall().answers));
        }
    }
}
