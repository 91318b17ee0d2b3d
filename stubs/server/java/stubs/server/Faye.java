// Stands in for the chat push server: Bayeux (as Faye speaks it) over WebSocket at ws://localhost:8640/faye.
//
// Every frame is a text frame holding a JSON array of Bayeux messages (a single object is accepted too);
// client frames are masked (RFC 6455), ping gets pong, close is echoed.
//  C: [{"channel":"/meta/handshake","version":"1.0","supportedConnectionTypes":["websocket"],"id":"1"}]
//  S: [{"channel":"/meta/handshake","id":"1","successful":true,"version":"1.0","clientId":"<cid>",
//       "supportedConnectionTypes":["websocket"],"advice":{"reconnect":"retry","interval":0,"timeout":30000}}]
//  C: [{"channel":"/meta/subscribe","clientId":"<cid>","subscription":"/users/<userId>","ext":{"access_token":"<session token>"},"id":"2"}]
//  S: [{"channel":"/meta/subscribe","id":"2","successful":true,"clientId":"<cid>","subscription":"/users/<userId>"}]
//     (a token that is not this user's: "successful":false,"error":"401::unauthorized"; GET /v1/subscriptions lists the channel)
//  C: [{"channel":"/meta/connect","clientId":"<cid>","connectionType":"websocket","id":"3"}]
//  S: [{"channel":"/meta/connect","id":"3","successful":true,"clientId":"<cid>","advice":{...}}]
//     the first connect is answered at once, later ones after advice.timeout ms; send the next connect after each answer.
//  S: [{"channel":"/users/<userId>","data":<message>,"id":"<n>"}] for each private message sent to the user, where
//     <message> is shaped as in GET /v1/messages, seen by the recipient: {"id","unique_id","channel":"D<senderId>","ts",
//     "media_type","text","sender":{user},"attachment":{"key","metadata":{"width","height","duration"}}}.
//  C: [{"channel":"/meta/disconnect","clientId":"<cid>"}]  S: [{"channel":"/meta/disconnect","successful":true,"clientId":"<cid>"}], then close.
//  Unknown clientId: "successful":false,"error":"401:<cid>:Unknown client","advice":{"reconnect":"handshake",...}.
package stubs.server;

import com.google.gson.*;

import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;

import static stubs.server.Api.m;

/**
 * Serves one WebSocket connection for each accept call: it answers the upgrade handshake, reads
 * frames, joins text fragments, and passes each whole message to handle, which answers Bayeux meta
 * messages on the same connection. The clients map ties each handshake's clientId to its
 * connection, and channels added by a subscribe decide which connections push writes to. closeAll
 * closes every socket and stops the timer that delays later connect replies.
 */
class Faye {
    static final int TIMEOUT = 30000;
    final StubServer srv;
    final Map<String, Conn> clients = new ConcurrentHashMap<>();
    final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-faye");
        t.setDaemon(true);
        return t;
    });
    long ids;

    Faye(StubServer srv) { this.srv = srv; }

    static class Conn {
        final Socket socket;
        final OutputStream out;
        final Set<String> channels = ConcurrentHashMap.newKeySet();
        boolean connected;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = socket.getOutputStream();
        }

        synchronized void frame(int op, byte[] b) throws IOException {
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0x80 | op);
            if (b.length < 126) f.write(b.length);
            else if (b.length < 65536) { f.write(126); f.write(b.length >> 8); f.write(b.length & 0xff); }
            else { f.write(127); for (int i = 7; i >= 0; i--) f.write((int) (((long) b.length >>> (8 * i)) & 0xff)); }
            f.write(b);
            out.write(f.toByteArray());
            out.flush();
        }

        void send(Object message) {
            try {
                frame(1, StubServer.GSON.toJson(Collections.singletonList(message)).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    void accept(Socket s, InputStream in, StubServer.Req r) throws Exception {
        Conn c = new Conn(s);
        if (!r.path.equals("/faye") || r.headers.get("sec-websocket-key") == null) {
            c.out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] sha = MessageDigest.getInstance("SHA-1").digest((r.headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8));
        c.out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + Base64.getEncoder().encodeToString(sha) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        c.out.flush();
        conns.add(c);
        try {
            DataInputStream d = new DataInputStream(in);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            for (int b0; (b0 = d.read()) >= 0; ) {
                int b1 = d.readUnsignedByte(), op = b0 & 0x0f;
                long len = b1 & 0x7f;
                if (len == 126) len = d.readUnsignedShort();
                else if (len == 127) len = d.readLong();
                byte[] mask = new byte[4], data = new byte[(int) len];
                // Unmasked client frames are read as they are in this stub, whereas RFC 6455
                // requires a server to close the connection when a client frame is not masked.
                if ((b1 & 0x80) != 0) d.readFully(mask);
                d.readFully(data);
                for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
                if (op == 8) { c.frame(8, Arrays.copyOf(data, Math.min(2, data.length))); break; }
                if (op == 9) c.frame(10, data);
                if (op > 2) continue;
                text.write(data);
                if ((b0 & 0x80) != 0) {
                    handle(c, text.toString("UTF-8"));
                    text.reset();
                }
            }
        } catch (IOException ignored) {
        } finally {
            conns.remove(c);
            clients.values().removeIf(x -> x == c);
        }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }

    private static Map<String, Object> advice(String reconnect) { return m("reconnect", reconnect, "interval", 0, "timeout", TIMEOUT); }

    void handle(Conn c, String text) {
        JsonElement e = JsonParser.parseString(text);
        JsonArray all = e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        if (!e.isJsonArray()) all.add(e);
        for (JsonElement el : all) {
            JsonObject q = el.getAsJsonObject();
            String ch = String.valueOf(str(q, "channel")), cid = str(q, "clientId"), sub = str(q, "subscription");
            Map<String, Object> a = m("channel", ch, "id", str(q, "id"));
            if (ch.equals("/meta/handshake")) {
                cid = Api.uid();
                clients.put(cid, c);
                a.putAll(m("successful", true, "version", "1.0", "clientId", cid, "supportedConnectionTypes", Collections.singletonList("websocket"), "advice", advice("retry")));
            } else if (cid == null || clients.get(cid) != c) {
                a.putAll(m("successful", false, "clientId", cid, "error", "401:" + cid + ":Unknown client", "advice", advice("handshake")));
            } else if (ch.equals("/meta/connect")) {
                a.putAll(m("successful", true, "clientId", cid, "advice", advice("retry")));
                if (c.connected) {
                    timer.schedule(() -> c.send(a), TIMEOUT, TimeUnit.MILLISECONDS);
                    continue;
                }
                c.connected = true;
            } else if (ch.equals("/meta/subscribe")) {
                JsonObject ext = q.has("ext") && q.get("ext").isJsonObject() ? q.getAsJsonObject("ext") : new JsonObject();
                String user = srv.api.userOf(str(ext, "access_token"));
                boolean ok = user != null && ("/users/" + user).equals(sub);
                if (ok) c.channels.add(sub);
                a.putAll(m("successful", ok, "clientId", cid, "subscription", sub, "error", ok ? null : "401::unauthorized"));
            } else if (ch.equals("/meta/unsubscribe")) {
                c.channels.remove(sub);
                a.putAll(m("successful", true, "clientId", cid, "subscription", sub));
            } else if (ch.equals("/meta/disconnect")) {
                clients.remove(cid);
                a.putAll(m("successful", true, "clientId", cid));
                c.send(a);
                c.close();
                return;
            } else {
                a.putAll(m("successful", false, "error", "403:" + ch + ":Publishing not allowed"));
            }
            c.send(a);
        }
    }

    /** Delivers a private message to every socket subscribed to the recipient's channel. */
    void push(String userId, Object data) {
        String ch = "/users/" + userId;
        for (Conn c : conns) if (c.channels.contains(ch)) c.send(m("channel", ch, "data", data, "id", String.valueOf(++ids)));
    }

    void closeAll() {
        conns.forEach(Conn::close);
        timer.shutdownNow();
    }
}
