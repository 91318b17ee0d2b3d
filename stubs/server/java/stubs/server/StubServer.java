// Stands in for the app's backend: REST API, share pages, object storage (as oss-<area>.aliyuncs.com via proxy, https through Tls) and the chat socket.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Pattern OSS_HOST = Pattern.compile("(?:(.+)\\.)?oss-[^.]+\\.aliyuncs\\.com");
    private static StubServer running;

    final int port;
    final String base;
    volatile Api api;
    final Faye faye = new Faye(this);
    final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });

    private StubServer(int port) throws IOException {
        this.port = port;
        base = "http://localhost:" + port;
        api = new Api(this);
        // The images the seed names: one small solid-colour PNG each, a hue apart.
        String[] seeded = {"seed/space.png", "seed/board1.png", "seed/board2.png", "seed/board3.png", "seed/banner1.png", "seed/banner2.png",
                "seed/banner3.png", "avatars/default.png"};
        for (int i = 0; i < seeded.length; i++) objects.put(seeded[i], png(java.awt.Color.HSBtoRGB(i / (float) seeded.length, 0.5f, 0.9f)));
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    if (!socket.isClosed()) log("accept: " + e);
                }
            }
        });
        log("listening on " + base);
    }

    /** Starts the server on the port, or returns the one already running in this JVM. */
    public static synchronized StubServer start(int port) {
        if (running != null) return running;
        try {
            return running = new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Drops everything the clients did: the store starts again from the seed. */
    public void reset() throws IOException {
        api = new Api(this);
    }

    public void stop() {
        synchronized (StubServer.class) {
            if (running == this) running = null;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        faye.closeAll();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        start(8640);
        Thread.currentThread().join();
    }

    /** Changes a setting, as the administrator would (GET /v1/settings answers it). */
    public void setSetting(String key, Object value) {
        api.seed.settings.put(key, value);
    }

    /** A user asks to join the space (as the space's web page would); GET /v1/admin/requests lists it. */
    public void addJoinRequest(String userId, String reason) {
        synchronized (api) {
            Api.JoinReq j = new Api.JoinReq();
            j.id = api.nid();
            j.user_id = userId;
            j.reason = reason;
            j.created = api.tick();
            api.seed.join_requests.add(j);
        }
    }

    /** The last verification code "sent" by SMS to this phone number, or null. */
    public String lastSmsCode(String phone) {
        return api.lastSms.get(phone);
    }

    /** Whether a chat socket is subscribed to the user's channel, so that pushes reach it. */
    public boolean subscribed(String userId) {
        return faye.conns.stream().anyMatch(c -> c.channels.contains("/users/" + userId));
    }

    static void log(String s) {
        System.out.println("[stub-server] " + s);
    }

    // ---- HTTP ----

    static class Req {
        String method, path, host;
        Map<String, String> headers = new HashMap<>(), params = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        byte[] body;

        String p(String k) {
            String v = params.get(k);
            return v == null || v.isEmpty() ? null : v;
        }

        String need(String k) {
            String v = p(k);
            if (v == null || v.trim().isEmpty()) throw new Api.Fail(422, "invalid_param");
            return v;
        }

        int i(String k, int def) {
            String v = p(k);
            return v == null ? def : Integer.parseInt(v.trim());
        }
    }

    static class Resp {
        int status;
        String type;
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] rl = line.split(" ");
            Req r = new Req();
            r.method = rl[0];
            for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) {
                int c = l.indexOf(':');
                if (c > 0) r.headers.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
            }
            if (r.method.equals("CONNECT")) {
                Tls.tunnel(this, sock, rl[1]);
                return;
            }
            String target = rl[1], query = null;
            if (target.startsWith("http://")) {
                URI u = new URI(target);
                target = u.getRawPath().isEmpty() ? "/" : u.getRawPath();
                query = u.getRawQuery();
            } else if (target.contains("?")) {
                query = target.substring(target.indexOf('?') + 1);
                target = target.substring(0, target.indexOf('?'));
            }
            r.path = URLDecoder.decode(target.replace("+", "%2B"), "UTF-8").trim();
            r.host = r.headers.getOrDefault("host", "").replaceAll(":\\d+$", "");
            if ("websocket".equalsIgnoreCase(r.headers.get("upgrade"))) {
                faye.accept(sock, in, r);
                return;
            }
            if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) sock.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes());
            r.body = readBody(in, r.headers);
            form(r.params, query);
            parseBody(r);
            write(sock.getOutputStream(), dispatch(r));
        } catch (Exception e) {
            log("connection: " + e);
        }
    }

    private Resp dispatch(Req r) {
        try {
            Matcher oss = OSS_HOST.matcher(r.host);
            if (oss.matches()) return oss(r, oss.group(1));
            if (r.path.equals("/share") || r.path.startsWith("/share/")) return Share.page(api, r);
            if (r.method.equals("GET") && r.path.startsWith("/files/")) return object(r.path.substring(7));
            Object out;
            synchronized (api) {
                out = api.route(r);
            }
            return json(200, out);
        } catch (Api.Fail f) {
            return json(f.status, Api.m("code", f.code, "message", f.code));
        } catch (NumberFormatException e) {
            return json(400, Api.m("code", "invalid_param", "message", e.getMessage()));
        } catch (Exception e) {
            log("error on " + r.method + " " + r.path + ": " + e);
            e.printStackTrace();
            return json(500, Api.m("code", "invalid", "message", String.valueOf(e)));
        }
    }

    static Resp json(int status, Object o) {
        return new Resp(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    /** Object storage as the OSS SDK sees it: virtual-host style (bucket in Host) or path style. */
    private Resp oss(Req r, String bucket) throws Exception {
        // Unlike the real OSS service, which checks each request's signature (Authorization header
        // or signed URL parameters) and answers 403 to a missing or wrong one on a private bucket,
        // this stub accepts any request and ignores credentials and the query string.
        String key = r.path.substring(1);
        if (bucket == null && key.contains("/")) {
            bucket = key.substring(0, key.indexOf('/'));
            key = key.substring(bucket.length() + 1);
        }
        String id = Long.toHexString(System.nanoTime()).toUpperCase();
        Resp p;
        if (r.method.equals("PUT")) {
            // The query string is not looked at, so a PUT that OSS would treat as an ACL change or
            // as one part of a multipart upload (partNumber, uploadId) replaces the whole object
            // with the body here. Upload headers such as Content-Type and x-oss-meta-* are not
            // kept.
            objects.put(bucket + "/" + key, r.body);
            p = new Resp(200, "application/xml", new byte[0]);
        } else if (r.method.equals("GET") || r.method.equals("HEAD")) {
            // A Range header is ignored, so the whole object comes back with 200 where OSS answers
            // 206 with just the requested bytes. The Content-Type comes from the key's extension
            // rather than from the one OSS stores at upload.
            p = object(bucket + "/" + key);
            if (p.status == 404) p = new Resp(404, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message><RequestId>" + id + "</RequestId><HostId>" + r.host
                    + "</HostId><Key>" + key + "</Key></Error>").getBytes(StandardCharsets.UTF_8));
        } else if (r.method.equals("DELETE")) {
            objects.remove(bucket + "/" + key);
            p = new Resp(204, "application/xml", new byte[0]);
        } else {
            // POST, which OSS uses for form uploads and to start or complete a multipart upload,
            // gets 405 here.
            p = new Resp(405, "application/xml", new byte[0]);
        }
        byte[] data = r.method.equals("PUT") ? r.body : p.status == 200 ? p.body : null;
        if (data != null) p.headers.put("ETag", "\"" + md5(data) + "\"");
        p.headers.put("x-oss-request-id", id);
        p.headers.put("Server", "AliyunOSS");
        if (r.method.equals("HEAD")) p.headers.put("X-Head-Only", "1");
        return p;
    }

    private Resp object(String key) {
        byte[] b = objects.get(key);
        if (b == null) return new Resp(404, "text/plain", "not found".getBytes());
        String type = key.endsWith(".jpg") || key.endsWith(".jpeg") ? "image/jpeg" : key.endsWith(".png") ? "image/png"
                : key.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        return new Resp(200, type, b);
    }

    private static byte[] png(int rgb) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02X", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(OutputStream out, Resp p) throws IOException {
        boolean head = p.headers.remove("X-Head-Only") != null;
        StringBuilder h = new StringBuilder("HTTP/1.1 " + p.status + " " + (p.status < 300 ? "OK" : "Error") + "\r\n");
        h.append("Content-Type: ").append(p.type).append("\r\nContent-Length: ").append(p.body.length).append("\r\nConnection: close\r\n");
        p.headers.forEach((k, v) -> h.append(k).append(": ").append(v).append("\r\n"));
        out.write(h.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        if (!head) out.write(p.body);
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        return b.toString("UTF-8").replaceAll("\r$", "");
    }

    private static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
        DataInputStream d = new DataInputStream(in);
        if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                byte[] chunk = new byte[n];
                d.readFully(chunk);
                b.write(chunk);
            }
            while (!readLine(in).isEmpty()) ;
            return b.toByteArray();
        }
        byte[] body = new byte[Integer.parseInt(h.getOrDefault("content-length", "0"))];
        d.readFully(body);
        return body;
    }

    private static void form(Map<String, String> into, String s) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e < 0) into.put(URLDecoder.decode(kv, "UTF-8"), "");
            else into.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
    }

    private static void parseBody(Req r) throws IOException {
        String type = r.headers.getOrDefault("content-type", "");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(r.params, new String(r.body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (!m.find()) return;
            String all = new String(r.body, StandardCharsets.ISO_8859_1); // byte-preserving
            for (String part : all.split("--" + Pattern.quote(m.group(1)))) {
                int sep = part.indexOf("\r\n\r\n");
                if (sep < 0) continue;
                String head = part.substring(0, sep), content = part.substring(sep + 4).replaceAll("\r\n$", "");
                Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
                if (!name.find()) continue;
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename=")) r.files.put(name.group(1), bytes);
                else r.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }
}
