/*
 * Stand-in for the servers the Android VPN client talks to, for tests and a launcher in the same
 * JVM. On 127.0.0.1:443, told apart by the Host header: the device API (service.example,
 * /api/client/...), the member portal (/api/... on service.example and portal.example, since the
 * portal client's default transport sends portal paths to service.example), the exit-address echo
 * (api.ipify.org) and the connectivity check (www.google.com/generate_204). On 127.0.0.1:9443: the
 * app update server, serving Ed25519-signed release documents and the APK files they name.
 * Every reply is worked out from what the request carries and from plain data files (accounts,
 * plans, coupons, nodes, settings, releases, update key) looked up by name in the data dirs, the
 * last dir holding a file winning, and re-read on each request. Sessions, device records, leases,
 * registered accounts, challenges and CSRF tokens live in memory and start empty on each start().
 */
package standin;

import com.sun.net.httpserver.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    /** What happened, e.g. "login a@b.c", "disconnect a@b.c <installation id>"; tests assert on it. */
    public final List<String> records = Collections.synchronizedList(new ArrayList<>());

    /**
     * The bound servers call whatever handler this holds. It sits in the system properties, not in
     * a static field, so a second copy of this class (another Robolectric sandbox's class loader)
     * finds the ports already bound and just swaps in its own handler.
     */
    private static final String HANDLER = "standin.server.handler";
    private static final Pattern AGENT = Pattern.compile("Teltetor-Android/([0-9][0-9.]*)");
    private static final Pattern APK = Pattern.compile("/updates/android/universal/([A-Za-z0-9_-][A-Za-z0-9._-]{0,200}\\.apk)");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** Known paths under /api/client/ and under /api/ (portal), each with the method it takes. */
    private static final Map<String, String> ACTIONS = Map.of("login/", "POST", "connect/", "POST", "heartbeat/", "POST",
            "disconnect/", "POST", "logout/", "POST", "devices/", "GET", "devices/revoke/", "POST");
    private static final Map<String, String> PORTAL = Map.of("csrf/", "GET", "public/", "GET",
            "registration-challenge/", "GET", "register/", "POST", "quote/", "POST", "password/forgot/", "POST");
    private static final Map<String, String> RELEASES = Map.of(
            "/v2/releases/android/universal/stable", "releases/stable.json",
            "/v2/releases/android/universal/internal", "releases/internal.json",
            "/v1/releases/android/universal", "releases/v1.json");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    private final List<Path> dirs;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Device> devices = new ArrayList<>();
    private final List<JSONObject> registered = new ArrayList<>();
    private final Map<String, String> challenges = new HashMap<>();
    private final Set<String> csrfTokens = new HashSet<>();
    private int deviceCount;

    private static final class Device {
        final String id, email, installation; String name, platform; OffsetDateTime lastSeen; boolean revoked;
        Device(String id, String email, String installation) { this.id = id; this.email = email; this.installation = installation; }
    }

    private static final class Session {
        String email; Device device; boolean ended; OffsetDateTime leaseUntil;
    }

    private static final class Reply {
        final int status; final String type; final byte[] body; String cookie;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    /** Thrown anywhere in a request to answer {"error":message,"code":code} with that status. */
    private static final class Fail extends RuntimeException {
        final int status; final String code;
        Fail(int status, String message, String code) { super(message); this.status = status; this.code = code; }
    }

    private StandInServer(List<Path> dirs) { this.dirs = dirs; }

    /**
     * Binds 127.0.0.1:443 and 127.0.0.1:9443 the first time in this JVM (key store from system
     * property standin.keystore, password changeit), and on every call returns a fresh server with
     * empty state reading the given data dirs (none given: stubs/server/data under the working
     * directory). Only the returned instance sees the requests from then on.
     */
    public static synchronized StandInServer start(Path... dataDirs) {
        @SuppressWarnings("unchecked")
        AtomicReference<HttpHandler> current = (AtomicReference<HttpHandler>)
                System.getProperties().computeIfAbsent(HANDLER, key -> new AtomicReference<HttpHandler>());
        synchronized (current) {
            if (current.get() == null) {
                try { bind(current); } catch (Exception error) { throw new IllegalStateException("stand-in server could not start", error); }
            }
            StandInServer server = new StandInServer(dataDirs.length == 0
                    ? List.of(Path.of("stubs/server/data")) : List.of(dataDirs));
            current.set(server::handle);
            return server;
        }
    }

    private static void bind(AtomicReference<HttpHandler> current) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("standin.keystore")))) { keys.load(in, password); }
        // SunJSSE by name, so a provider a test framework puts first (Conscrypt) does not serve.
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(managers.getKeyManagers(), null, null);
        for (int port : new int[]{443, 9443}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "standin-" + port); thread.setDaemon(true); return thread;
            }));
            server.createContext("/", exchange -> current.get().handle(exchange));
            // The dispatcher thread takes the daemon flag of the thread that starts the server, so
            // a JVM whose own work is done can still exit.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        }
    }

    /**
     * While true the servers can't be reached: every connection is closed without a reply.
     */
    public volatile boolean down;

    private void handle(HttpExchange exchange) throws IOException {
        if (down) throw new IOException("stand-in is down");
        Reply reply;
        try {
            synchronized (this) { reply = route(exchange); }
        } catch (Fail fail) {
            reply = error(fail.status, fail.getMessage(), fail.code);
        } catch (Exception error) {
            reply = error(500, "服务器内部错误: " + error, "server_error");
        }
        try {
            if (reply.type != null) exchange.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.cookie != null) exchange.getResponseHeaders().add("Set-Cookie", reply.cookie);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(reply.body); }
        } finally {
            exchange.close();
        }
    }

    private Reply route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getLocalAddress().getPort() == 9443) return updates(exchange, path);
        String host = header(exchange, "Host").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        if (host.equals("api.ipify.org") && path.equals("/")) {
            method(exchange, "GET");
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            String query = exchange.getRequestURI().getQuery();
            // As with ipify, format=json gives {"ip": ...} and no query gives plain text. Any
            // other format value also falls to plain text here, because only the exact query part
            // format=json is recognised.
            return query != null && Arrays.asList(query.split("&")).contains("format=json")
                    ? json(200, new JSONObject().put("ip", ip))
                    : new Reply(200, "text/plain", ip.getBytes(StandardCharsets.UTF_8));
        }
        if (host.equals("www.google.com") && path.equals("/generate_204")) return new Reply(204, null, new byte[0]);
        if (host.equals("service.example") || host.equals("portal.example")) {
            if (path.startsWith("/api/client/")) return deviceApi(exchange, path.substring("/api/client/".length()));
            if (path.startsWith("/api/")) return portal(exchange, path.substring("/api/".length()));
        }
        throw new Fail(404, "未找到", "not_found");
    }

    // ---- device API ----

    private Reply deviceApi(HttpExchange exchange, String action) throws Exception {
        Matcher agent = AGENT.matcher(header(exchange, "User-Agent"));
        String minimum = settings().optString("minimumClientVersion", "0");
        if (agent.find() && compareVersions(agent.group(1), minimum) < 0)
            throw new Fail(426, "当前版本过低，请更新到 " + minimum + " 或更新版本", "client_update_required");
        method(exchange, ACTIONS.get(action));
        if (action.equals("login/")) return login(exchange);
        Session session = session(exchange);
        JSONObject account = account(session.email);
        session.device.lastSeen = now();
        String who = session.email + " " + session.device.installation;
        switch (action) {
            case "connect/":
                return lease(session, account, "connect " + who, "当前账户没有可用连接权限");
            case "heartbeat/":
                if (session.leaseUntil == null || !session.leaseUntil.isAfter(now()))
                    throw new Fail(409, "连接租约已失效，请重新连接", "lease_expired");
                return lease(session, account, "heartbeat " + who, "会员已到期或尚未开通，连接已断开");
            case "disconnect/":
                session.leaseUntil = null;
                records.add("disconnect " + who);
                return data(new JSONObject().put("disconnected", true));
            case "logout/":
                session.ended = true;
                session.leaseUntil = null;
                records.add("logout " + who);
                return data(new JSONObject().put("loggedOut", true));
            case "devices/": {
                JSONArray list = new JSONArray();
                for (Device device : devices) {
                    if (device.revoked || !device.email.equals(session.email)) continue;
                    list.put(new JSONObject().put("id", device.id).put("name", device.name).put("platform", device.platform)
                            .put("current", device == session.device).put("lastSeen", ISO.format(device.lastSeen)));
                }
                return data(new JSONObject().put("devices", list)
                        .put("internalUpdates", account.optBoolean("internalUpdates", false)));
            }
            case "devices/revoke/": {
                String id = body(exchange).optString("deviceId");
                Device target = null;
                for (Device device : devices)
                    if (!device.revoked && device.id.equals(id) && device.email.equals(session.email)) target = device;
                if (target == null) throw new Fail(404, "设备不存在或已移除", "device_not_found");
                target.revoked = true;
                for (Session other : sessions.values()) if (other.device == target) { other.ended = true; other.leaseUntil = null; }
                records.add("revoke " + session.email + " " + target.id);
                return data(new JSONObject().put("revoked", target.id));
            }
            default:
                throw new IllegalStateException(action);
        }
    }

    private Reply login(HttpExchange exchange) throws Exception {
        JSONObject body = body(exchange);
        String email = body.optString("email").trim().toLowerCase(Locale.ROOT);
        String password = body.optString("password");
        String installation = body.optString("deviceId").trim();
        if (email.isEmpty() || password.isEmpty() || installation.isEmpty() || installation.length() > 128)
            throw new Fail(400, "请求缺少邮箱、密码或设备标识", "invalid_request");
        JSONObject account = account(email);
        if (account == null || !MessageDigest.isEqual(account.optString("password").getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8))) {
            records.add("login-failed " + email);
            throw new Fail(401, "邮箱或密码错误", "invalid_credentials");
        }
        Device device = null;
        for (Device known : devices)
            if (!known.revoked && known.email.equals(email) && known.installation.equals(installation)) device = known;
        if (device == null) devices.add(device = new Device("dev-" + ++deviceCount, email, installation));
        device.name = body.optString("deviceName", "未知设备").trim();
        device.platform = body.optString("platform", "unknown");
        device.lastSeen = now();
        // A new login on the same device replaces that device's earlier session.
        for (Session other : sessions.values()) if (other.device == device) { other.ended = true; other.leaseUntil = null; }
        Session session = new Session();
        session.email = email;
        session.device = device;
        String token = token(32);
        sessions.put(token, session);
        records.add("login " + email);
        return data(new JSONObject().put("sessionToken", token).put("email", email)
                .put("name", account.optString("name", email)).put("membership", membership(account))
                .put("deviceId", installation));
    }

    /** Grants or renews the lease, or ends it with a 403 when the membership is not active. */
    private Reply lease(Session session, JSONObject account, String record, String refusal) throws Exception {
        JSONObject membership = membership(account);
        if (!membership.getBoolean("active")) {
            session.leaseUntil = null;
            records.add(record.replaceFirst(" ", "-refused "));
            throw new Fail(403, refusal, "membership_inactive");
        }
        session.leaseUntil = now().plusSeconds(settings().optLong("leaseSeconds", 60));
        records.add(record);
        JSONObject reply = new JSONObject()
                .put("entitlement", new JSONObject().put("canConnect", true).put("membership", membership))
                .put("leaseExpiresAt", ISO.format(session.leaseUntil));
        if (record.startsWith("connect ")) {
            JSONArray allowed = account.optJSONArray("nodes"), nodes = new JSONArray(), all = array("nodes.json");
            for (int i = 0; i < all.length(); i++) {
                JSONObject node = all.getJSONObject(i);
                if (allowed == null || contains(allowed, node.getString("id"))) nodes.put(node);
            }
            reply.put("access", new JSONObject().put("nodes", nodes));
        }
        return data(reply);
    }

    private Session session(HttpExchange exchange) throws Exception {
        String authorization = header(exchange, "Authorization");
        Session session = authorization.startsWith("Bearer ") ? sessions.get(authorization.substring(7).trim()) : null;
        if (session == null || session.ended || session.device.revoked || account(session.email) == null)
            throw new Fail(401, "登录已失效，请重新登录", "session_invalid");
        return session;
    }

    private JSONObject membership(JSONObject account) throws Exception {
        String until = account.optString("membershipUntil");
        boolean active = false;
        if (!until.isEmpty()) {
            try { active = OffsetDateTime.parse(until).isAfter(now()); } catch (Exception ignored) { }
        }
        return new JSONObject().put("active", active).put("plan", account.optString("plan", ""))
                .put("until", until.isEmpty() ? JSONObject.NULL : until);
    }

    // ---- portal ----

    private Reply portal(HttpExchange exchange, String path) throws Exception {
        if (exchange.getRequestMethod().equals("POST")) {
            String cookie = cookie(exchange, "csrftoken");
            if (cookie.isEmpty() || !csrfTokens.contains(cookie) || !cookie.equals(header(exchange, "X-CSRFToken")))
                throw new Fail(403, "CSRF校验失败", "csrf_failed");
        }
        method(exchange, PORTAL.get(path));
        JSONObject settings = settings();
        switch (path) {
            case "csrf/": {
                String token = token(32);
                csrfTokens.add(token);
                Reply reply = data(new JSONObject().put("token", token));
                reply.cookie = "csrftoken=" + token + "; Path=/; Secure; SameSite=Lax";
                return reply;
            }
            case "public/":
                return data(object("plans.json"));
            case "registration-challenge/": {
                int a = 1 + random.nextInt(9), b = 1 + random.nextInt(9);
                String token = token(32);
                challenges.put(token, String.valueOf(a + b));
                return data(new JSONObject().put("required", settings.optBoolean("challengeRequired", true))
                        .put("token", token).put("id", token(6)).put("question", a + " + " + b + " = ?")
                        .put("registrationOpen", settings.optBoolean("registrationOpen", true))
                        .put("invitationOnly", settings.optBoolean("invitationOnly", false))
                        .put("privacyVersions", settings.optJSONObject("privacyVersions") == null
                                ? new JSONObject() : settings.getJSONObject("privacyVersions")));
            }
            case "register/":
                return register(body(exchange), settings);
            case "quote/":
                return quote(body(exchange));
            case "password/forgot/": {
                String email = body(exchange).optString("email").trim().toLowerCase(Locale.ROOT);
                if (!EMAIL.matcher(email).matches()) throw new Fail(400, "请填写有效邮箱", "invalid_email");
                records.add("forgot " + email);
                return data(new JSONObject().put("sent", true));
            }
            default:
                throw new IllegalStateException(path);
        }
    }

    private Reply register(JSONObject body, JSONObject settings) throws Exception {
        if (!settings.optBoolean("registrationOpen", true)) throw new Fail(400, "注册暂未开放", "registration_closed");
        if (settings.optBoolean("challengeRequired", true)) {
            // A challenge answers one attempt only, right or wrong.
            String answer = challenges.remove(body.optString("challengeToken"));
            if (answer == null) throw new Fail(400, "注册验证已失效，请刷新验证后重试", "challenge_invalid");
            if (!answer.equals(body.optString("challengeAnswer").trim()))
                throw new Fail(400, "验证答案错误，请刷新验证后重试", "challenge_failed");
        }
        if (!body.optString("website").isEmpty()) throw new Fail(400, "注册请求无效", "invalid_request");
        String email = body.optString("email").trim().toLowerCase(Locale.ROOT);
        String password = body.optString("password"), name = body.optString("name").trim();
        if (email.length() > 150 || !EMAIL.matcher(email).matches()) throw new Fail(400, "请填写有效邮箱", "invalid_email");
        if (password.length() < 8 || password.length() > 256) throw new Fail(400, "密码需8至256个字符", "invalid_password");
        if (!body.optBoolean("accepted")) throw new Fail(400, "请阅读并同意服务条款和隐私说明", "terms_not_accepted");
        if (name.length() > 60) throw new Fail(400, "昵称最多60个字符", "invalid_name");
        String ref = body.optString("ref").trim().toUpperCase(Locale.ROOT);
        if (settings.optBoolean("invitationOnly", false)) {
            JSONArray codes = settings.optJSONArray("invitationCodes");
            if (ref.isEmpty() || codes == null || !contains(codes, ref))
                throw new Fail(400, "请填写有效邀请码", "invitation_required");
        }
        if (account(email) != null) throw new Fail(400, "该邮箱已注册，请直接登录", "email_taken");
        if (name.isEmpty()) name = email.substring(0, email.indexOf('@'));
        registered.add(new JSONObject().put("email", email).put("password", password).put("name", name).put("ref", ref));
        records.add("register " + email);
        return data(new JSONObject().put("email", email).put("name", name));
    }

    /** Amounts are whole yuan, as in plans.json. */
    private Reply quote(JSONObject body) throws Exception {
        String planId = body.optString("plan"), period = body.optString("period");
        String code = body.optString("coupon").trim().toUpperCase(Locale.ROOT);
        JSONObject plan = byKey(object("plans.json").getJSONArray("plans"), "id", planId);
        if (plan == null) throw new Fail(400, "套餐不存在", "unknown_plan");
        JSONObject prices = plan.getJSONObject("prices");
        if (!List.of("monthly", "quarterly", "annual").contains(period) || prices.isNull(period))
            throw new Fail(400, "该套餐不支持所选周期", "unknown_period");
        long original = prices.getLong(period), discount = 0;
        if (!code.isEmpty()) {
            JSONObject coupon = byKey(array("coupons.json"), "code", code);
            if (coupon == null) throw new Fail(400, "优惠码无效", "unknown_coupon");
            if (coupon.has("until") && !OffsetDateTime.parse(coupon.getString("until")).isAfter(now()))
                throw new Fail(400, "优惠码已过期", "coupon_expired");
            JSONArray plans = coupon.optJSONArray("plans");
            if (plans != null && !contains(plans, planId)) throw new Fail(400, "优惠码不适用于该套餐", "coupon_not_applicable");
            discount = coupon.has("percent") ? original * coupon.getLong("percent") / 100 : coupon.getLong("amount");
            discount = Math.max(0, Math.min(original, discount));
        }
        return data(new JSONObject().put("plan", planId).put("period", period).put("coupon", code)
                .put("currency", object("plans.json").optString("currency", "CNY"))
                .put("originalAmount", original).put("discount", discount).put("amount", original - discount));
    }

    // ---- update server ----

    private Reply updates(HttpExchange exchange, String path) throws Exception {
        method(exchange, "GET");
        if (RELEASES.containsKey(path)) return release(RELEASES.get(path));
        Matcher apk = APK.matcher(path);
        Path file = apk.matches() ? find(apk.group(1)) : null;
        if (file == null) throw new Fail(404, "未找到", "not_found");
        return new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(file));
    }

    /**
     * Signs {"platform","arch","release"} with the Ed25519 key in update-key.pem. The release gets
     * size and sha256 from the named file and a downloadURL on the update origin; fields the
     * document gives itself win. A missing document, or one holding just null, is a 404.
     */
    private Reply release(String name) throws Exception {
        Path path = find(name);
        String text = path == null ? "" : Files.readString(path).trim();
        if (text.isEmpty() || text.equals("null")) throw new Fail(404, "暂无发布", "no_release");
        JSONObject document = new JSONObject(text), release = new JSONObject();
        String fileName = document.optString("file");
        if (!fileName.isEmpty()) {
            Path file = find(fileName);
            if (file != null) {
                byte[] bytes = Files.readAllBytes(file);
                release.put("size", bytes.length).put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
            } else if (!document.has("size") || !document.has("sha256")) {
                throw new Fail(500, "发布文件缺失: " + fileName, "release_file_missing");
            }
            release.put("downloadURL", System.getProperty("teltetor.updates.origin", "https://127.0.0.1:9443")
                    + "/updates/android/universal/" + fileName);
        }
        for (Iterator<String> keys = document.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("file")) release.put(key, document.get(key));
        }
        byte[] payload = new JSONObject().put("platform", "android").put("arch", "universal").put("release", release)
                .toString().getBytes(StandardCharsets.UTF_8);
        String pem = text("update-key.pem").replaceAll("-----[A-Z ]+-----|\\s", "");
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
        signer.update(payload);
        return json(200, new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())));
    }

    // ---- data and helpers ----

    private Path find(String name) {
        for (int i = dirs.size() - 1; i >= 0; i--) {
            Path candidate = dirs.get(i).resolve(name);
            if (Files.isRegularFile(candidate)) return candidate;
        }
        return null;
    }

    private String text(String name) {
        Path path = find(name);
        if (path == null) throw new Fail(500, "缺少数据文件 " + name, "server_error");
        try { return Files.readString(path); } catch (IOException error) { throw new Fail(500, "无法读取 " + name, "server_error"); }
    }

    private JSONObject object(String name) throws Exception { return new JSONObject(text(name)); }
    private JSONArray array(String name) throws Exception { return new JSONArray(text(name)); }
    private JSONObject settings() throws Exception { return find("settings.json") == null ? new JSONObject() : object("settings.json"); }

    /** An account from accounts.json or registered in this run; emails compare lower-cased. */
    private JSONObject account(String email) throws Exception {
        JSONObject found = byKey(array("accounts.json"), "email", email);
        if (found != null) return found;
        for (JSONObject account : registered) if (account.getString("email").equals(email)) return account;
        return null;
    }

    private static JSONObject byKey(JSONArray items, String key, String value) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optString(key).trim().equalsIgnoreCase(value)) return item;
        }
        return null;
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readNBytes(1024 * 1024 + 1);
        if (bytes.length > 1024 * 1024) throw new Fail(413, "请求过大", "invalid_request");
        try { return new JSONObject(new String(bytes, StandardCharsets.UTF_8)); }
        catch (Exception error) { throw new Fail(400, "请求格式无效", "invalid_request"); }
    }

    /** A null method stands for an unknown path. */
    private static void method(HttpExchange exchange, String expected) {
        if (expected == null) throw new Fail(404, "未找到", "not_found");
        if (!exchange.getRequestMethod().equals(expected)) throw new Fail(405, "请求方法不支持", "method_not_allowed");
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String line : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : line.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) return pair[1];
            }
        return "";
    }

    /** Compares dotted numeric versions, e.g. 0.3.1 < 0.3.10; missing parts count as 0. */
    private static int compareVersions(String left, String right) {
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0, y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) if (value.equals(values.opt(i))) return true;
        return false;
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static OffsetDateTime now() { return OffsetDateTime.now(ZoneOffset.ofHours(8)).truncatedTo(ChronoUnit.MILLIS); }

    private static Reply data(Object value) throws Exception { return json(200, new JSONObject().put("data", value)); }
    private static Reply error(int status, String message, String code) {
        String text = "{\"error\":" + JSONObject.quote(message) + ",\"code\":" + JSONObject.quote(code) + "}";
        return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(int status, JSONObject value) {
        return new Reply(status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }
}
