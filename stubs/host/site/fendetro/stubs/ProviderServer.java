// Stands in for the provider's servers: the HTTPS API mirrors, the update host, the probe targets'
// generate_204 and the TCP ports of the subscription's servers, all on loopback, from stubs/data/provider.json.
package site.fendetro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves canned provider answers on loopback and rereads provider.json on every request, so edits
 * to the data take effect without a restart. startOnce first takes a machine-wide file lock that
 * is held for the JVM's lifetime. It then interrupts any thread with this class's marker name, so
 * a copy from another class loader gives up its ports before start binds them. start opens the
 * HTTPS listeners, where only port 8443 must open and 443 may fail with a warning, plus one
 * accept-and-close socket for each server marked listen; its marker thread keeps isRunning true
 * until stop or an interrupt. Device and session tokens are HMAC-signed kind, subject and nonce,
 * checked through subject by /app/status, /auth/me and, when a bearer is sent, /sub.
 */
public final class ProviderServer {
    /** ApiClient's first mirrors and the update host (dl.mirror.example) use 8443; the probe targets 443. */
    public static final int[] HTTPS_PORTS = {8443, 443};
    private static final String THREAD = "stubs-provider-server";
    private static final double GIB = 1L << 30;
    private static ProviderServer instance;

    private final File dataDir;
    private final SecureRandom random = new SecureRandom();
    private final List<HttpsServer> https = new ArrayList<>();
    private final List<ServerSocket> tcp = new ArrayList<>();
    private Thread marker;

    public ProviderServer(File dataDir) { this.dataDir = dataDir; }

    /** The server of this JVM, started if it is not running; data from `stubs.dir`/data (default stubs/data). */
    public static synchronized ProviderServer startOnce() {
        machineLock();
        if (instance == null) instance = new ProviderServer(new File(System.getProperty("stubs.dir", "stubs"), "data"));
        if (!instance.isRunning()) {
            // A server started from another class loader (another Robolectric sandbox) frees the ports first.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (THREAD.equals(t.getName())) { t.interrupt(); try { t.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
            }
            instance.start();
        }
        return instance;
    }

    /**
     * The stand-ins listen on fixed loopback ports: one JVM at a time on a machine (tests, the start)
     * holds them, the others wait here. The lock lives as long as the JVM, across class loaders.
     */
    private static void machineLock() {
        if (System.getProperties().containsKey("stubs.lock")) return;
        try {
            java.nio.channels.FileChannel ch = java.nio.channels.FileChannel.open(
                java.nio.file.Path.of(System.getProperty("java.io.tmpdir"), "fendetro-stubs.lock"),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
            System.getProperties().put("stubs.lock", ch.lock());
        } catch (IOException e) {
            throw new IllegalStateException("stubs lock: " + e, e);
        }
    }

    public synchronized boolean isRunning() { return marker != null; }

    /** Opens the HTTPS ports and the listening server ports; a stopped server starts again with the same data. */
    public synchronized ProviderServer start() {
        if (isRunning()) return this;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(new File(dataDir, "provider.p12"))) { ks.load(in, "changeit".toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, "changeit".toCharArray());
            // The first provider's TLS: under Robolectric that is Conscrypt, whose EC parameters break SunJSSE.
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            for (int port : HTTPS_PORTS) {
                try {
                    HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
                    s.setHttpsConfigurator(new HttpsConfigurator(ssl));
                    s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "provider-https"); t.setDaemon(true); return t; }));
                    s.createContext("/", this::handle);
                    // Started from a daemon thread, so its dispatcher is one too and never holds the JVM open.
                    Thread starter = new Thread(s::start);
                    starter.setDaemon(true);
                    starter.start();
                    starter.join();
                    https.add(s);
                } catch (IOException e) {
                    if (port == HTTPS_PORTS[0]) throw e;
                    System.err.println("ProviderServer: port " + port + " not opened: " + e);
                }
            }
            Set<Integer> ports = new LinkedHashSet<>();
            JSONObject servers = load().getJSONObject("servers");
            for (Iterator<String> it = servers.keys(); it.hasNext(); ) {
                JSONObject s = servers.getJSONObject(it.next());
                if (s.optBoolean("listen")) ports.add(s.getInt("port"));
            }
            for (int port : ports) {
                ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                tcp.add(ss);
                Thread t = new Thread(() -> {
                    // Accepts and hangs up: only a TCP handshake is measured.
                    while (!ss.isClosed()) { try (Socket ignored = ss.accept()) { } catch (IOException e) { } }
                }, "provider-tcp-" + port);
                t.setDaemon(true);
                t.start();
            }
        } catch (Exception e) {
            stopAll();
            throw new IllegalStateException("ProviderServer did not start: " + e, e);
        }
        marker = new Thread(() -> {
            // Interrupted by another class loader's startOnce: this server gives up its ports.
            try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException e) { synchronized (this) { if (marker == Thread.currentThread()) stop(); } }
        }, THREAD);
        marker.setDaemon(true);
        marker.start();
        return this;
    }

    /** Closes every port: requests then fail as with an unreachable provider. */
    public synchronized void stop() {
        if (marker != null && marker != Thread.currentThread()) marker.interrupt();
        marker = null;
        stopAll();
    }

    private void stopAll() {
        for (HttpsServer s : https) s.stop(0);
        for (ServerSocket s : tcp) { try { s.close(); } catch (IOException ignored) { } }
        https.clear();
        tcp.clear();
    }

    private JSONObject load() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir, "provider.json").toPath()), StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            route(x, load(), x.getRequestMethod(), x.getRequestURI().getPath());
        } catch (Exception e) {
            reply(x, 500, "text/plain", String.valueOf(e));
        } finally {
            x.close();
        }
    }

    private void route(HttpExchange x, JSONObject d, String method, String path) throws Exception {
        boolean get = method.equals("GET");
        String[] seg = path.split("/");
        JSONObject version = d.getJSONObject("version");
        if (get && path.equals("/generate_204")) {
            x.sendResponseHeaders(204, -1);
        } else if (get && seg.length == 3 && seg[1].equals("sub")) {
            JSONObject sub = sub(d, seg[2]);
            String hwid = x.getRequestHeaders().getFirst("X-HWID");
            String bearer = bearer(x);
            if (sub == null) reply(x, 404, "text/plain", "no such subscription");
            else if (hwid == null || hwid.isBlank()) reply(x, 400, "text/plain", "X-HWID required");
            else if (bearer != null && !seg[2].equals(subject(d, bearer, "d"))) reply(x, 403, "text/plain", "device not registered for this subscription");
            else reply(x, 200, "text/plain", Base64.getEncoder().encodeToString(links(d, sub).getBytes(StandardCharsets.UTF_8)));
        } else if (method.equals("POST") && path.equals("/app/device")) {
            JSONObject req = body(x);
            JSONObject sub = req == null ? null : sub(d, req.optString("sub"));
            String enroll = req == null || req.isNull("enrollment_token") ? null : req.getString("enrollment_token");
            if (req == null) reply(x, 400, "text/plain", "bad request");
            else if (sub == null) reply(x, 404, "text/plain", "no such subscription");
            else if (enroll != null && !enroll.equals(sub.optString("enrollToken", null))) reply(x, 403, "text/plain", "bad enrollment token");
            else json(x, 200, new JSONObject().put("token", token(d, "d", sub.getString("id"))));
        } else if (get && path.equals("/app/status")) {
            JSONObject sub = sub(d, subject(d, bearer(x), "d"));
            if (sub == null) reply(x, 401, "text/plain", "unknown device token");
            else json(x, 200, status(d, sub));
        } else if (method.equals("POST") && path.equals("/auth/login")) {
            JSONObject req = body(x);
            JSONObject acc = req == null ? null : account(d, req.optString("login"));
            if (req == null || req.optString("login").isBlank() || req.optString("password").isEmpty()) reply(x, 400, "text/plain", "login and password required");
            else if (acc == null || !acc.getString("password").equals(req.getString("password"))) reply(x, 401, "text/plain", "wrong login or password");
            else json(x, 200, new JSONObject().put("ok", true).put("token", token(d, "s", acc.getString("login"))));
        } else if (get && path.equals("/auth/me")) {
            JSONObject acc = account(d, subject(d, bearer(x), "s"));
            if (acc == null) { reply(x, 401, "text/plain", "unknown session"); return; }
            JSONArray subs = new JSONArray();
            JSONArray ids = acc.optJSONArray("subscriptions");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject sub = sub(d, ids.getString(i));
                if (sub == null) continue;
                JSONObject st = status(d, sub);
                Instant exp = expiry(sub);
                subs.put(new JSONObject().put("sub_url", d.getString("publicBase") + "/sub/" + sub.getString("id"))
                    .put("plan_human", sub.optString("planHuman")).put("days_left", daysLeft(exp))
                    .put("expires_human", "до " + DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault()).format(exp))
                    .put("over_limit", st.getBoolean("over_limit")));
            }
            String tg = acc.optString("tgUsername");
            json(x, 200, new JSONObject().put("login", acc.getString("login")).put("tg_linked", !tg.isEmpty()).put("tg_username", tg)
                .put("subscriptions", subs).put("web_account_url", d.getJSONObject("config").opt("web_account_url")));
        } else if (get && path.equals("/app/version")) {
            JSONObject v = new JSONObject(version.toString());
            v.remove("apkFile");
            json(x, 200, v);
        } else if (get && path.equals("/app/notice")) {
            json(x, 200, d.getJSONObject("notice"));
        } else if (get && path.equals("/app/config")) {
            json(x, 200, d.getJSONObject("config"));
        } else if (get && path.equals(new java.net.URI(version.getString("apk_url")).getPath())) {
            apk(x, new File(dataDir, version.getString("apkFile")));
        } else if (get && seg.length == 3 && seg[1].equals("renew") && sub(d, seg[2]) != null) {
            JSONObject st = status(d, sub(d, seg[2]));
            page(x, "Продление подписки", st.getString("plan_human") + "<br>Действует до " + st.getString("expires_at")
                + "<br>Осталось дней: " + daysLeft(Instant.parse(st.getString("expires_at"))) + "<br><button>Продлить</button>");
        } else if (get && path.equals("/buy")) {
            StringBuilder plans = new StringBuilder();
            JSONArray subs = d.getJSONArray("subscriptions");
            Set<String> seen = new LinkedHashSet<>();
            for (int i = 0; i < subs.length(); i++) seen.add(subs.getJSONObject(i).optString("planHuman"));
            for (String p : seen) plans.append("<li>").append(p).append(" <button>Оформить</button></li>");
            page(x, "Новая подписка", "<ul>" + plans + "</ul>");
        } else if (get && path.equals("/support")) {
            page(x, "Поддержка", "Напишите нам: " + d.getJSONObject("config").optString("telegram_bot"));
        } else {
            reply(x, 404, "text/plain", "not found");
        }
    }

    /** The subscription's servers as the link lines SubscriptionParser reads. */
    private static String links(JSONObject d, JSONObject sub) throws Exception {
        StringBuilder out = new StringBuilder();
        JSONArray ids = sub.getJSONArray("servers");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject s = d.getJSONObject("servers").optJSONObject(ids.getString(i));
            if (s == null) continue;
            String at = "@" + s.getString("host") + ":" + s.getInt("port");
            String line = switch (s.getString("protocol")) {
                case "vless" -> "vless://" + s.getString("uuid") + at + query(s);
                case "hysteria2" -> "hysteria2://" + enc(s.getString("password")) + at + query(s);
                case "ss" -> "ss://" + Base64.getUrlEncoder().withoutPadding().encodeToString(
                    (s.getString("method") + ":" + s.getString("password")).getBytes(StandardCharsets.UTF_8)) + at;
                default -> throw new IllegalArgumentException("protocol " + s.getString("protocol"));
            };
            out.append(line).append('#').append(enc(s.getString("name"))).append('\n');
        }
        return out.toString();
    }

    private static String query(JSONObject s) throws Exception {
        JSONObject p = s.optJSONObject("params");
        StringBuilder q = new StringBuilder();
        for (Iterator<String> it = p == null ? null : p.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            q.append(q.length() == 0 ? '?' : '&').append(enc(k)).append('=').append(enc(p.getString(k)));
        }
        return q.toString();
    }

    private static JSONObject status(JSONObject d, JSONObject sub) throws Exception {
        Instant exp = expiry(sub);
        long used = (long) (sub.optDouble("usedGb", 0) * GIB);
        JSONObject st = new JSONObject().put("active", exp.isAfter(Instant.now())).put("expires_at", exp.toString())
            .put("used_bytes", used).put("over_limit", false).put("plan_name", sub.optString("plan"))
            .put("plan_human", sub.optString("planHuman"))
            .put("renew_url", d.getJSONObject("config").optString("telegram_bot") + "?start=renew_" + sub.getString("id"));
        if (sub.has("totalGb")) {
            long total = (long) (sub.getDouble("totalGb") * GIB);
            st.put("total_bytes", total).put("over_limit", used >= total);
        }
        return st;
    }

    /**
     * Mid-day of the day expiresInDays from now, so the app counts exactly that many days left; on the
     * hour, so the same subscription keeps one expiry from one request to the next (within the hour).
     */
    private static Instant expiry(JSONObject sub) {
        return Instant.now().plus(sub.optLong("expiresInDays"), ChronoUnit.DAYS).plus(12, ChronoUnit.HOURS).truncatedTo(ChronoUnit.HOURS);
    }

    private static long daysLeft(Instant exp) {
        return Math.floorDiv(exp.toEpochMilli() - Instant.now().toEpochMilli(), 86_400_000L);
    }

    private static JSONObject sub(JSONObject d, String id) throws Exception {
        JSONArray subs = d.getJSONArray("subscriptions");
        for (int i = 0; id != null && i < subs.length(); i++) if (subs.getJSONObject(i).getString("id").equals(id)) return subs.getJSONObject(i);
        return null;
    }

    private static JSONObject account(JSONObject d, String login) throws Exception {
        JSONArray accs = d.getJSONArray("accounts");
        for (int i = 0; login != null && i < accs.length(); i++) if (accs.getJSONObject(i).getString("login").equalsIgnoreCase(login.trim())) return accs.getJSONObject(i);
        return null;
    }

    /** A random token that carries its kind and subject, signed with the data file's secret. */
    private String token(JSONObject d, String kind, String subject) throws Exception {
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
            (kind + ":" + subject + ":" + Base64.getEncoder().encodeToString(nonce)).getBytes(StandardCharsets.UTF_8));
        return payload + "." + sign(d, payload);
    }

    /** The subject of a valid token of [kind], or null. */
    private static String subject(JSONObject d, String token, String kind) throws Exception {
        int dot = token == null ? -1 : token.indexOf('.');
        if (dot < 0 || !MessageDigest.isEqual(sign(d, token.substring(0, dot)).getBytes(), token.substring(dot + 1).getBytes())) return null;
        String[] parts = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8).split(":", 3);
        return parts.length == 3 && parts[0].equals(kind) ? parts[1] : null;
    }

    private static String sign(JSONObject d, String payload) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(d.getString("tokenSecret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    private static String bearer(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
    }

    private static JSONObject body(HttpExchange x) {
        try { return new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); } catch (Exception e) { return null; }
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /** The update APK, continuing from a `Range: bytes=N-` as ApkUpdater asks after a pause. */
    private static void apk(HttpExchange x, File f) throws IOException {
        if (!f.isFile()) { reply(x, 404, "text/plain", "no update file"); return; }
        long len = f.length(), from = 0;
        String range = x.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) from = Long.parseLong(range.substring(6, range.length() - 1));
        if (from >= len && from > 0) { x.getResponseHeaders().set("Content-Range", "bytes */" + len); reply(x, 416, "text/plain", ""); return; }
        x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (from > 0) x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
        x.sendResponseHeaders(from > 0 ? 206 : 200, len - from);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = x.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }

    private static void page(HttpExchange x, String title, String body) throws IOException {
        reply(x, 200, "text/html; charset=utf-8", "<!doctype html><html><head><meta charset=utf-8><title>" + title
            + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    private static void json(HttpExchange x, int code, JSONObject o) throws IOException {
        reply(x, code, "application/json; charset=utf-8", o.toString());
    }

    private static void reply(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }
}
