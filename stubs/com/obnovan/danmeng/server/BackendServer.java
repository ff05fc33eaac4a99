/*
 * Stands in for the app's backend server (the placeholder hosts api.liveshow.example/appService/,
 * api.livestage.example/stageService/, api.host.example/service/ and the others the code names,
 * and the RTC room service rtc.service.example). One small HTTP server on the loopback address,
 * state in memory; the app reaches it through the JVM's http proxy setting (useAsProxy()).
 */
package com.obnovan.danmeng.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The backend stand-in. Answers are the envelope {"code":"200","msg":...,"object":...} the request
 * layer unwraps; code 401 means the access token is no longer valid. Every answer is computed
 * from the request and the in-memory {@link Store}.
 */
public class BackendServer {

    public static final int CODE_OK = 200;
    /** the access token is unknown or replaced: the app logs out */
    public static final int CODE_TOKEN_INVALID = 401;
    public static final int CODE_BAD_REQUEST = 400;
    /** a money purchase that the billing check did not see paid */
    public static final int CODE_UNPAID = 402;
    public static final int CODE_FORBIDDEN = 403;
    public static final int CODE_NOT_FOUND = 404;
    public static final int CODE_CONFLICT = 409;
    /** keyword too long (search), exchange code already used */
    public static final int CODE_USED = 300;
    /** unknown exchange code */
    public static final int CODE_BAD_EXCHANGE_CODE = 330;
    /** too few diamonds for a gift (the player then sends no gift message) */
    public static final int CODE_DIAMONDS_SHORT = 9000;
    /** too few xiubi for an exchange or a withdrawal */
    public static final int CODE_XIUBI_SHORT = 9001;

    /** the context paths the code's placeholder hosts carry; the routes are the paths after them */
    static final String[] BASE_PATHS = {"appService/", "stageService/", "service/", "showService/", "liveService/"};

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Handler> routes = new LinkedHashMap<String, Handler>();
    final Store store = new Store();
    volatile boolean verbose;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        AccountApi.register(this, store);
        LiveApi.register(this, store);
        TradeApi.register(this, store);
        route("res/*/*", c -> Assets.generated(c.seg(1), c.seg(2)));
        route("app/logo/*", c -> Assets.generated("app", c.seg(2)));
        route("files/*/*", c -> {
            Upload u = store.files.get(c.seg(1));
            if (u == null) {
                throw new Fail(CODE_NOT_FOUND, "no such file");
            }
            return new Reply(200, u.contentType, u.bytes);
        });
    }

    /** Starts a server on the loopback address; port 0 takes a free port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public static BackendServer start() throws IOException {
        return start(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Points this JVM's HttpURLConnection (and so Volley) at this server for every http:// host. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.clearProperty("http.nonProxyHosts");
    }

    /** Stops the server and drops the proxy setting if it points here. */
    public void stop() {
        if (String.valueOf(getPort()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        http.stop(0);
        pool.shutdownNow();
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    // ---- hooks for tests (state is read and changed only through these) ----

    /** the last SMS code made for this phone, or null */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            Store.Sms sms = store.lastSms(phone);
            return sms == null ? null : sms.code;
        }
    }

    /** the gift-bag exchange codes not used yet */
    public List<String> unusedExchangeCodes() {
        synchronized (store) {
            List<String> codes = new ArrayList<String>();
            for (String code : store.exchangeCodes.keySet()) {
                if (!store.usedCodes.containsKey(code)) {
                    codes.add(code);
                }
            }
            return codes;
        }
    }

    /** FOR TESTS ONLY: makes the billing check see money purchases (buyDiamonds payType 1-3) as paid. Default off. */
    public void setPaymentsConfirmedForTests(boolean paid) {
        synchronized (store) {
            store.paymentsConfirmed = paid;
        }
    }

    /** publishes a newer app release for the update check (the app is 20302) */
    public void publishRelease(int versionCode, String versionName, String notes) {
        synchronized (store) {
            store.releaseCode = versionCode;
            store.releaseName = versionName;
            store.releaseNotes = notes;
        }
    }

    /** changes a system parameter (app/commonParameter/all), e.g. ActionSwitchCZ "0" closes recharge */
    public void setParameter(String name, String value) {
        synchronized (store) {
            store.params.put(name, value);
        }
    }

    /** invalidates the user's access token, as a login elsewhere would */
    public void expireSession(String userId) {
        synchronized (store) {
            Store.Account a = store.accounts.get(userId);
            if (a != null && a.token != null) {
                store.tokens.remove(a.token);
                a.token = null;
            }
        }
    }

    /** ends the user's live on air, as the anchor's end button would; false when none is on air */
    public boolean endLive(String userId) {
        synchronized (store) {
            Store.Live v = store.liveOnAir(userId);
            if (v == null) {
                return false;
            }
            store.endLive(v);
            return true;
        }
    }

    /** the title a live went on air with */
    public String liveTitle(String videoId) {
        synchronized (store) {
            return store.video(videoId).title;
        }
    }

    /** how many live/endLive requests its anchor's app made for a live */
    public int endLiveRequests(String videoId) {
        synchronized (store) {
            return store.video(videoId).endRequests;
        }
    }

    /** the likes (liveroom/zan) a live has had */
    public int likes(String videoId) {
        synchronized (store) {
            return store.video(videoId).zan;
        }
    }

    /** another user's app entering a live, as its liveroom/intoReport does */
    public void enterLive(String userId, String videoId) {
        synchronized (store) {
            Store.Live v = store.video(videoId);
            if (!v.userId.equals(userId)) {
                v.enters++;
                if (!v.ended) {
                    v.viewers.add(store.account(userId).userId);
                }
            }
        }
    }

    /** how many times viewers have entered a live (liveroom/intoReport) */
    public int enters(String videoId) {
        synchronized (store) {
            return store.video(videoId).enters;
        }
    }

    public boolean isFollowing(String userId, String targetId) {
        synchronized (store) {
            return store.account(userId).follows.contains(targetId);
        }
    }

    /** "reporter>target" for each report made (liveroom/report), oldest first */
    public List<String> reports() {
        synchronized (store) {
            List<String> out = new ArrayList<String>();
            for (Map<String, Object> r : store.reports) {
                out.add(r.get("reporter") + ">" + r.get("target"));
            }
            return out;
        }
    }

    public String userIdByPhone(String phone) {
        synchronized (store) {
            Store.Account a = store.byPhone(phone);
            return a == null ? null : a.userId;
        }
    }

    public int diamonds(String userId) {
        synchronized (store) {
            return store.account(userId).diamonds;
        }
    }

    public int xiubi(String userId) {
        synchronized (store) {
            return store.account(userId).showBin;
        }
    }

    /** the user a chat (IM) token from rongyun/getToken belongs to, or null */
    public String userIdOfChatToken(String chatToken) {
        synchronized (store) {
            return store.imTokens.get(chatToken);
        }
    }

    /** a room token the RTC auth (v1/rooms/{room}/auth) accepts for this room and user */
    public String rtcRoomToken(String roomName, String userId) {
        return store.rtcRoomToken(roomName, userId);
    }

    public static void main(String[] args) throws Exception {
        final BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.setVerbose(true);
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        System.out.println("Backend stand-in on " + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getPort() + " (use it as the http proxy; seed password " + Store.SEED_PASSWORD + ")");
        stopped.await();
    }

    // ---- routing ----

    interface Handler {
        /** returns the envelope's object (or a raw {@link Reply}); throws {@link Fail} for an error answer */
        Object handle(Call c) throws Exception;
    }

    /** a route is the path after the base, "*" standing for one segment */
    void route(String pattern, Handler handler) {
        routes.put(pattern, handler);
    }

    private Handler find(String path) {
        String[] segs = path.split("/", -1);
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            String[] pat = e.getKey().split("/", -1);
            if (pat.length != segs.length) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < pat.length && match; i++) {
                match = pat[i].equals("*") ? segs[i].length() > 0 : pat[i].equals(segs[i]);
            }
            if (match) {
                return e.getValue();
            }
        }
        return null;
    }

    private void serve(HttpExchange ex) {
        Reply reply;
        String path = "?";
        try {
            Call c = Call.read(ex);
            path = c.path;
            Handler h = find(c.path);
            if (h == null) {
                reply = Reply.json(404, envelope(CODE_NOT_FOUND, "no such path: " + c.path, null));
            } else {
                try {
                    Object result;
                    synchronized (store) {
                        result = h.handle(c);
                    }
                    reply = result instanceof Reply ? (Reply) result : Reply.json(200, envelope(CODE_OK, "success", result));
                } catch (Fail f) {
                    reply = f.raw != null ? f.raw : Reply.json(200, envelope(f.code, f.getMessage(), null));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, envelope(500, "server error: " + e, null));
        }
        if (verbose) {
            System.out.println("[backend] " + ex.getRequestMethod() + " " + path + " -> " + reply.status
                    + (reply.contentType.startsWith("application/json") ? " " + new String(reply.bytes, StandardCharsets.UTF_8) : ""));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply.bytes);
            out.close();
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    static Map<String, Object> envelope(int code, String msg, Object object) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("code", String.valueOf(code));
        m.put("msg", msg);
        m.put("object", object);
        return m;
    }

    /** builds a JSON object from name, value pairs */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** an error answer: the envelope with this code and message (or a raw reply) */
    static class Fail extends RuntimeException {
        final int code;
        final Reply raw;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
            this.raw = null;
        }

        Fail(Reply raw) {
            super("raw");
            this.code = raw.status;
            this.raw = raw;
        }
    }

    static class Reply {
        final int status;
        final String contentType;
        final byte[] bytes;

        Reply(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        static Reply json(int status, Object body) {
            return new Reply(status, "application/json;charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
    }

    static class Upload {
        final String name, filename, contentType;
        final byte[] bytes;

        Upload(String name, String filename, String contentType, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** one request: the path after the base, its segments, the parameters of query, form and multipart */
    static class Call {
        String method, host, path;
        /** "http://host/base/": URLs built on it point back to this server on the same host */
        String base;
        String[] segs;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
        HttpExchange exchange;

        static Call read(HttpExchange ex) throws IOException {
            Call c = new Call();
            c.exchange = ex;
            c.method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            c.host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            if (uri.getHost() != null && uri.getPort() > 0 && uri.getPort() != 80) {
                c.host += ":" + uri.getPort();
            }
            String raw = uri.getRawPath() == null ? "" : uri.getRawPath();
            while (raw.startsWith("/")) {
                raw = raw.substring(1);
            }
            c.base = "http://" + c.host + "/";
            for (String b : BASE_PATHS) {
                if (raw.startsWith(b)) {
                    c.base += b;
                    raw = raw.substring(b.length());
                    break;
                }
            }
            String[] parts = raw.split("/", -1);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                parts[i] = decode(parts[i]);
                sb.append(i == 0 ? "" : "/").append(parts[i]);
            }
            c.segs = parts;
            c.path = sb.toString();
            parseForm(uri.getRawQuery(), c.params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(type, body, c);
            } else if (body.length > 0 && (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded"))) {
                parseForm(new String(body, StandardCharsets.UTF_8), c.params);
            }
            return c;
        }

        String seg(int i) {
            return i < segs.length ? segs[i] : null;
        }

        /** a parameter, or null when absent */
        String p(String name) {
            return params.get(name);
        }

        /** a parameter that must be present and non-empty */
        String req(String name) {
            String v = params.get(name);
            if (v == null || v.trim().length() == 0) {
                throw new Fail(CODE_BAD_REQUEST, "missing parameter " + name);
            }
            return v.trim();
        }

        int i(String name, int def) {
            String v = params.get(name);
            return v == null || v.trim().length() == 0 ? def : toInt(name, v);
        }

        static int toInt(String name, String v) {
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw new Fail(CODE_BAD_REQUEST, "bad number in " + name + ": " + v);
            }
        }

        static double toDouble(String name, String v, double def) {
            if (v == null || v.trim().length() == 0 || v.equals("null")) {
                return def;
            }
            try {
                return Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                throw new Fail(CODE_BAD_REQUEST, "bad number in " + name + ": " + v);
            }
        }

        /** a request header; a value sent as UTF-8 bytes is decoded as such */
        String header(String name) {
            String v = exchange.getRequestHeaders().getFirst(name);
            if (v == null) {
                return null;
            }
            byte[] b = v.getBytes(StandardCharsets.ISO_8859_1);
            String utf8 = new String(b, StandardCharsets.UTF_8);
            return utf8.indexOf('\uFFFD') < 0 ? utf8 : v;
        }

        /** the first uploaded file under one of these names, or under any name */
        Upload file(String... names) {
            for (String n : names) {
                if (files.containsKey(n)) {
                    return files.get(n);
                }
            }
            return files.isEmpty() ? null : files.values().iterator().next();
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static void parseMultipart(String type, byte[] body, Call c) {
        String boundary = null;
        for (String part : type.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith("boundary=")) {
                boundary = part.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            throw new Fail(CODE_BAD_REQUEST, "multipart without boundary");
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, crlf2, start);
            if (headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next - 2 >= headEnd + 4 ? next - 2 : headEnd + 4;
            byte[] content = new byte[contentEnd - (headEnd + 4)];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            String name = attr(head, "name");
            String filename = attr(head, "filename");
            String ctype = "application/octet-stream";
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    ctype = line.substring(13).trim();
                }
            }
            if (name != null) {
                if (filename != null) {
                    c.files.put(name, new Upload(name, filename, ctype, content));
                } else {
                    c.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        String lower = head.toLowerCase();
        int i = lower.indexOf("; " + key + "=\"");
        if (i < 0) {
            return null;
        }
        int from = i + key.length() + 4;
        int to = head.indexOf('"', from);
        return to < 0 ? null : head.substring(from, to);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
