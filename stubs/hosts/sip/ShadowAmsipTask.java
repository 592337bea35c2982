package sip;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.VideoDisplay;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the SIP SDK's native stack (the vbyantisip library behind AmsipTask's native
 * methods), which can't be had: a Robolectric shadow of com.beldanix.amsip.AmsipTask (use it with
 * {@code @Config(shadows = ShadowAmsipTask.class, instrumentedPackages = "com.beldanix.amsip")}).
 * AmsipTask's Java code (its event loop) stays the app's. This one speaks plain SIP over UDP: it
 * registers with the registrar (REGISTER, refresh, Expires 0 to stop), takes INVITEs, answers
 * them with the codes the app gives (180, 200, 486, 487), sends BYE on a hang-up and answers
 * in-dialog requests. Each thing that happens becomes an event in its table, in eXosip's codes as
 * AmsipTask names them: 0/1 registration, 2 INVITE (with its From, To and X-Original-To), 12 ACK
 * after a 200, 14 for a BYE from the far end, 13 CANCELLED, then 21 CLOSED and 22 RELEASED at
 * every end of a call. ameventwait blocks up to its timeout for the next one. While a call is up
 * it hands frames to the VideoDisplay the app sets (lockIncomingImage / unlockIncomingImage); it
 * carries no media, so a frame is a plain colour. Native calls it has no use for (codecs, audio
 * options) answer 0, as Robolectric does for a native method with no shadow.
 */
@Implements(value = AmsipTask.class, isInAndroidSdk = false)
public class ShadowAmsipTask {

    /** One event as the accessors read it; released once by ameventrelease. */
    static final class Event {
        int type, tid, cid, did, rid, status;
        String reason, method;
        Map<String, String> request = new HashMap<>();
        Map<String, String> response = new HashMap<>();
    }

    /** A call the far end made to this phone. */
    static final class Call {
        int tid, cid, did;
        SipMessage invite;
        SipMessage lastRequest;
        boolean established, ended;
    }

    private final Map<Long, Event> events = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Long> queue = new LinkedBlockingQueue<>();
    private final AtomicLong handles = new AtomicLong();
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Call> calls = new ConcurrentHashMap<>();

    private volatile DatagramSocket socket;
    private InetSocketAddress registrar;
    private String from;
    private int rid;
    private int cseq;
    private volatile VideoDisplay display;
    private volatile float inputGain = 1f, outputGain = 1f;
    private final AtomicInteger frames = new AtomicInteger();

    // -- what tests may read

    public float inputGain() {
        return inputGain;
    }

    public float outputGain() {
        return outputGain;
    }

    /** Frames handed to the app's VideoDisplay so far. */
    public int frames() {
        return frames.get();
    }

    // -- set-up

    @Implementation
    protected int amreset(int level) {
        close();
        calls.clear();
        queue.clear();
        events.clear();
        rid = 0;
        return 0;
    }

    @Implementation
    protected int amnetworkstart(String transport, int port) {
        try {
            final DatagramSocket s = new DatagramSocket(port);
            socket = s;
            Thread receiver = new Thread(() -> receive(s), "sip-stack-udp");
            receiver.setDaemon(true);
            receiver.start();
            return 0;
        } catch (BindException e) {
            return -1;
        } catch (SocketException e) {
            return -1;
        }
    }

    // -- registration

    @Implementation
    protected int amregisterstart(String identity, String registrarUri, String proxy, int expires) {
        if (socket == null) {
            return -1;
        }
        from = identity;
        registrar = SipMessage.address(registrarUri, 5060);
        rid = ids.incrementAndGet();
        register(expires);
        return rid;
    }

    @Implementation
    protected int amregisterrefresh(int id, int expires) {
        if (id != rid || socket == null) {
            return -1;
        }
        register(expires);
        return 0;
    }

    @Implementation
    protected int amregisterstop(int id) {
        if (id != rid || socket == null) {
            return -1;
        }
        register(0);
        return 0;
    }

    private void register(int expires) {
        SipMessage m = SipMessage.request("REGISTER", "sip:" + registrar.getHostString())
                .set("Via", "SIP/2.0/UDP " + local())
                .set("From", "<" + from + ">;tag=" + rid)
                .set("To", "<" + from + ">")
                .set("Call-ID", "reg-" + rid + "@" + local())
                .set("CSeq", ++cseq + " REGISTER")
                .set("Contact", "<sip:" + SipMessage.user(from) + "@" + local() + ">")
                .set("Expires", String.valueOf(expires));
        m.send(socket, registrar);
    }

    // -- calls

    @Implementation
    protected int amsessionanswer(int tid, int did, int code, int enableAudio) {
        Call call = call(did);
        if (call == null || call.ended || call.established) {
            return -1;
        }
        SipMessage answer = SipMessage.response(call.invite, code, reason(code));
        answer.set("To", call.invite.get("To") + ";tag=" + call.did);
        answer.set("Contact", "<sip:" + SipMessage.user(from) + "@" + local() + ">");
        if (code == 200) {
            answer.set("Content-Type", "application/sdp");
            answer.body = "v=0\r\nm=audio 18066 RTP/AVP 0\r\nm=video 18068 RTP/AVP 96\r\n";
            call.established = true;
            startVideo(call);
        }
        // The answer goes out once over UDP and is never repeated. An RFC 3261 stack such as
        // eXosip resends a 200 to an INVITE until the ACK arrives.
        answer.send(socket, call.invite.source);
        if (code >= 300) {
            end(call);
        }
        return 0;
    }

    @Implementation
    protected int amsessionstop(int cid, int did, int early) {
        Call call = calls.get(cid);
        if (call == null || call.ended) {
            return -1;
        }
        if (call.established) {
            SipMessage bye = SipMessage.request("BYE", call.invite.get("Contact").replaceAll("[<>]", ""))
                    .set("Via", "SIP/2.0/UDP " + local())
                    .set("From", call.invite.get("To") + ";tag=" + call.did)
                    .set("To", call.invite.get("From"))
                    .set("Call-ID", call.invite.get("Call-ID"))
                    .set("CSeq", "1 BYE");
            bye.send(socket, call.invite.source);
        } else {
            SipMessage decline = SipMessage.response(call.invite, 603, reason(603));
            decline.set("To", call.invite.get("To") + ";tag=" + call.did);
            decline.send(socket, call.invite.source);
        }
        end(call);
        return 0;
    }

    @Implementation
    protected int amsessionanswerrequest(int tid, int did, int code) {
        Call call = call(did);
        if (call == null || call.lastRequest == null) {
            return -1;
        }
        SipMessage.response(call.lastRequest, code, reason(code)).send(socket, call.lastRequest.source);
        return 0;
    }

    @Implementation
    protected int ammessageanswer(int tid, int code) {
        return 0;
    }

    @Implementation
    protected int amoptionsetvolumegain(float in, float out) {
        inputGain = in;
        outputGain = out;
        return 0;
    }

    @Implementation
    protected int setvideodisplay(Object view) {
        display = (VideoDisplay) view;
        return 0;
    }

    // -- events

    @Implementation
    protected long ameventwait(int seconds, int millis) {
        try {
            Long handle = queue.poll(seconds * 1000L + millis, TimeUnit.MILLISECONDS);
            return handle == null ? 0 : handle;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    @Implementation
    protected long ameventget() {
        Long handle = queue.poll();
        return handle == null ? 0 : handle;
    }

    @Implementation
    protected int ameventgettype(long h) {
        Event e = events.get(h);
        return e == null ? -1 : e.type;
    }

    @Implementation
    protected int ameventgetcid(long h) {
        Event e = events.get(h);
        return e == null ? 0 : e.cid;
    }

    @Implementation
    protected int ameventgetdid(long h) {
        Event e = events.get(h);
        return e == null ? 0 : e.did;
    }

    @Implementation
    protected int ameventgettid(long h) {
        Event e = events.get(h);
        return e == null ? 0 : e.tid;
    }

    @Implementation
    protected int ameventgetrid(long h) {
        Event e = events.get(h);
        return e == null ? 0 : e.rid;
    }

    @Implementation
    protected int ameventgetnid(long h) {
        return 0;
    }

    @Implementation
    protected int ameventgetsid(long h) {
        return 0;
    }

    @Implementation
    protected int ameventgetstatuscode(long h) {
        Event e = events.get(h);
        return e == null ? 0 : e.status;
    }

    @Implementation
    protected String ameventgetreason(long h) {
        Event e = events.get(h);
        return e == null ? null : e.reason;
    }

    @Implementation
    protected String ameventgetmethod(long h) {
        Event e = events.get(h);
        return e == null ? null : e.method;
    }

    @Implementation
    protected String ameventgetrequestheader(long h, String name, int index) {
        Event e = events.get(h);
        return e == null ? null : e.request.get(name.toLowerCase());
    }

    @Implementation
    protected String ameventgetresponseheader(long h, String name, int index) {
        Event e = events.get(h);
        return e == null ? null : e.response.get(name.toLowerCase());
    }

    @Implementation
    protected void ameventrelease(long h) {
        events.remove(h);
    }

    // -- inside

    private void receive(DatagramSocket s) {
        byte[] buffer = new byte[8192];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
                onMessage(SipMessage.parse(packet));
            } catch (Exception e) {
                if (!s.isClosed()) {
                    System.err.println("SIP stack: " + e);
                }
            }
        }
    }

    private void onMessage(SipMessage m) {
        if (!m.isRequest()) {
            if ("REGISTER".equals(m.cseqMethod()) && m.status >= 200) {
                // No credentials are kept here, so a 401 or 407 from the registrar only posts a
                // registration failure. eXosip, whose event codes these are, instead resends the
                // REGISTER on its own with the authentication info it was given.
                Event e = event(m.status < 300 ? AmsipTask.EXOSIP_REGISTRATION_SUCCESS : AmsipTask.EXOSIP_REGISTRATION_FAILURE, null);
                e.rid = rid;
                e.status = m.status;
                e.reason = m.reason;
                e.request.put("from", "<" + from + ">");
                copy(m, e.response);
                post(e);
            }
            return;
        }
        Call call = byCallId(m.get("Call-ID"));
        switch (m.method) {
            case "INVITE":
                if (call != null) {
                    return; // a retransmission
                }
                call = new Call();
                call.cid = ids.incrementAndGet();
                call.did = ids.incrementAndGet();
                call.tid = ids.incrementAndGet();
                call.invite = m;
                calls.put(call.cid, call);
                Event invite = event(AmsipTask.EXOSIP_CALL_INVITE, call);
                copy(m, invite.request);
                post(invite);
                SipMessage.response(m, 100, reason(100)).send(socket, m.source);
                break;
            case "ACK":
                if (call != null && call.established) {
                    post(event(AmsipTask.EXOSIP_CALL_ACK, call));
                }
                break;
            case "BYE":
            case "CANCEL":
                if (call == null || call.ended) {
                    SipMessage.response(m, 481, reason(481)).send(socket, m.source);
                    return;
                }
                if (m.method.equals("CANCEL")) {
                    SipMessage.response(m, 200, "OK").send(socket, m.source);
                    SipMessage.response(call.invite, 487, reason(487)).send(socket, m.source);
                    post(event(AmsipTask.EXOSIP_CALL_CANCELLED, call));
                } else {
                    // The app answers it (amsessionanswerrequest) when it handles the event.
                    call.lastRequest = m;
                    Event bye = event(AmsipTask.EXOSIP_CALL_MESSAGE_NEW, call);
                    bye.method = "BYE";
                    copy(m, bye.request);
                    post(bye);
                }
                end(call);
                break;
            default:
                // Any other request, in a call or not, gets 200 OK straight away and posts no
                // event. eXosip instead reports such a request as a new message, which the app
                // then answers.
                SipMessage.response(m, 200, "OK").send(socket, m.source);
        }
    }

    /** Every end of a call: CLOSED, then RELEASED. */
    private void end(Call call) {
        call.ended = true;
        post(event(AmsipTask.EXOSIP_CALL_CLOSED, call));
        post(event(AmsipTask.EXOSIP_CALL_RELEASED, call));
    }

    /** Frames from the far end's camera while the call is up, drawn as a plain colour. */
    private void startVideo(final Call call) {
        Thread video = new Thread(() -> {
            int n = 0;
            while (!call.ended) {
                VideoDisplay view = display;
                Bitmap frame = view == null ? null : view.lockIncomingImage(320, 240);
                if (frame != null) {
                    frame.eraseColor(Color.rgb(40, 90 + (n++ % 60), 160));
                    view.unlockIncomingImage();
                    frames.incrementAndGet();
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "sip-stack-video");
        video.setDaemon(true);
        video.start();
    }

    private Event event(int type, Call call) {
        Event e = new Event();
        e.type = type;
        if (call != null) {
            e.cid = call.cid;
            e.did = call.did;
            e.tid = call.tid;
        }
        return e;
    }

    private void post(Event e) {
        long handle = handles.incrementAndGet();
        events.put(handle, e);
        queue.add(handle);
    }

    private static void copy(SipMessage m, Map<String, String> into) {
        for (Map.Entry<String, String> h : m.headers.entrySet()) {
            into.put(h.getKey().toLowerCase(), h.getValue());
        }
    }

    private Call call(int did) {
        for (Call call : calls.values()) {
            if (call.did == did) {
                return call;
            }
        }
        return null;
    }

    private Call byCallId(String callId) {
        for (Call call : calls.values()) {
            if (call.invite.get("Call-ID").equals(callId)) {
                return call;
            }
        }
        return null;
    }

    private String local() {
        try {
            // Via and Contact always carry the loopback address, whatever interface the socket is
            // bound to. eXosip puts the local interface address it finds into these headers.
            return InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort();
        } catch (NullPointerException e) {
            return "127.0.0.1";
        }
    }

    private void close() {
        DatagramSocket s = socket;
        socket = null;
        if (s != null) {
            s.close();
        }
        display = null;
    }

    private static String reason(int code) {
        switch (code) {
            case 100: return "Trying";
            case 180: return "Ringing";
            case 200: return "OK";
            case 481: return "Call/Transaction Does Not Exist";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 603: return "Decline";
            default: return "Status " + code;
        }
    }
}
