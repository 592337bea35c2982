package sip;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One SIP message as text (RFC 3261 framing over UDP): a request or status line, headers, an
 * optional body. Shared by the stand-ins of the phone's SIP stack (ShadowAmsipTask) and of the
 * gateway's SIP side (hosts.SipGateway).
 */
public final class SipMessage {

    /** Request: method and uri set, status 0. Response: status and reason set. */
    public String method;
    public String uri;
    public int status;
    public String reason;
    /** Header names as sent; looked up without regard to case. */
    public final Map<String, String> headers = new LinkedHashMap<>();
    public String body = "";
    /** Where it came from. */
    public InetSocketAddress source;

    public static SipMessage request(String method, String uri) {
        SipMessage m = new SipMessage();
        m.method = method;
        m.uri = uri;
        return m;
    }

    /** A response to a request, with its dialog headers copied. */
    public static SipMessage response(SipMessage request, int status, String reason) {
        SipMessage m = new SipMessage();
        m.status = status;
        m.reason = reason;
        for (String name : new String[] {"Via", "From", "To", "Call-ID", "CSeq"}) {
            m.set(name, request.get(name));
        }
        return m;
    }

    public SipMessage set(String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
        return this;
    }

    public String get(String name) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    public boolean isRequest() {
        return method != null;
    }

    /** The method of the CSeq header, e.g. INVITE for a response to an INVITE. */
    public String cseqMethod() {
        String cseq = get("CSeq");
        return cseq == null ? "" : cseq.substring(cseq.indexOf(' ') + 1).trim();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(isRequest() ? method + " " + uri + " SIP/2.0" : "SIP/2.0 " + status + " " + reason);
        text.append("\r\n");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            text.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        text.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
        return text.toString();
    }

    public static SipMessage parse(DatagramPacket packet) {
        String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
        int end = text.indexOf("\r\n\r\n");
        String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
        SipMessage m = new SipMessage();
        String[] first = lines[0].split(" ", 3);
        if (first[0].startsWith("SIP/")) {
            m.status = Integer.parseInt(first[1]);
            m.reason = first.length > 2 ? first[2] : "";
        } else {
            m.method = first[0];
            m.uri = first[1];
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && !lines[i].regionMatches(true, 0, "Content-Length", 0, colon)) {
                // A header name that repeats, such as a second Via, keeps only its last value
                // here, while RFC 3261 lets a header repeat and keeps every value in order.
                m.headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        m.body = end < 0 ? "" : text.substring(end + 4);
        m.source = (InetSocketAddress) packet.getSocketAddress();
        return m;
    }

    public void send(DatagramSocket socket, InetSocketAddress to) {
        byte[] bytes = toString().getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, to));
        } catch (java.io.IOException e) {
            System.err.println("SIP: not sent to " + to + ": " + e);
        }
    }

    /** host:port of a sip: uri or a header holding one, e.g. "&lt;sip:A_000@127.0.0.1:5060&gt;". */
    public static InetSocketAddress address(String uri, int defaultPort) {
        String s = uri.substring(uri.indexOf("sip:") + 4);
        s = s.substring(s.indexOf('@') + 1).split("[>;]")[0];
        int colon = s.lastIndexOf(':');
        return colon < 0 ? new InetSocketAddress(s, defaultPort)
                : new InetSocketAddress(s.substring(0, colon), Integer.parseInt(s.substring(colon + 1)));
    }

    /** The user part of a sip: uri or a header holding one. */
    public static String user(String uri) {
        String s = uri.substring(uri.indexOf("sip:") + 4);
        return s.substring(0, Math.max(0, s.indexOf('@')));
    }
}
