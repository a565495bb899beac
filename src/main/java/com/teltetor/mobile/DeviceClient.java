/*
 * Device-session client for login, connect, heartbeat, device listing, revocation, disconnect and
 * logout. The session is a JSON object in SecureStore under "device-session", holding the token
 * plus a data snapshot. Every call goes through request(), which checks the path, binds the
 * connection to a non-VPN network through directURL and turns non-200 replies into ApiException. A
 * static lock and generation counter are shared by all instances; login, logout and 401
 * invalidation advance the counter so responses still in flight are discarded. connect() binds the
 * token for this instance's heartbeats and sets a lease on the monotonic clock.
 */
package com.teltetor.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

final class DeviceClient {
    /**
     * Carries the HTTP status and the server's error code; the message text is composed by
     * UpdateRequirement from both.
     */
    static final class ApiException extends IOException {
        final int status;
        final String code;

        ApiException(int status, String message) {
            this(status, message, "");
        }

        ApiException(int status, String message, String code) {
            super(UpdateRequirement.errorMessage(code, message));
            this.status = status;
            this.code = code;
        }
    }

    private final Context context;
    private final SecureStore store;
    /**
     * Static, so separate instances, for example one in BootReceiver and one in the service,
     * serialise store access and share one generation.
     */
    private static final Object LOCK = new Object();
    private static long generation;
    /**
     * Per instance: set only after a verified connect and cleared by disconnect, so heartbeat
     * works only on the instance that connected with the current token.
     */
    private String boundToken = "";
    /**
     * Holds an elapsedRealtime deadline in milliseconds, where 0 means no lease; it is volatile
     * because it is read and written outside LOCK.
     */
    private volatile long leaseUntil=0L;

    DeviceClient(Context context) {
        this.context = context.getApplicationContext();
        this.store = new SecureStore(this.context);
    }

    /**
     * Callers hold LOCK. An empty stored value yields an empty object, while malformed JSON
     * throws.
     */
    private JSONObject saved() throws Exception {
        String value = store.get("device-session");
        return value.isEmpty() ? new JSONObject() : new JSONObject(value);
    }

    boolean loggedIn() {
        synchronized (LOCK) {
            // Any read or parse failure reports not logged in.
            try { return !saved().optString("sessionToken").isEmpty(); }
            catch (Exception error) { return false; }
        }
    }

    JSONObject snapshot() {
        synchronized (LOCK) {
            try { return saved().optJSONObject("data"); }
            catch (Exception error) { return null; }
        }
    }

    /**
     * Creating the UUID lazily under the lock stops two threads from storing different ids; the
     * lock is re-entrant, so calling this while already holding it is fine.
     */
    private String installation() throws Exception {
        synchronized (LOCK) {
            String value = store.get("installation-id");
            if (value.isEmpty()) {
                value = UUID.randomUUID().toString();
                store.put("installation-id", value);
            }
            return value;
        }
    }

    // The update endpoint uses the same stable installation identifier as the client.
    String updateDeviceId() throws Exception { return installation(); }

    // Asks the server; any failure counts as not eligible.
    boolean internalUpdateEligibility() {
        if (!loggedIn()) return false;
        // This makes a network call through devices(), and only a JSON boolean true counts; a
        // string "true" does not.
        try { return Boolean.TRUE.equals(devices().opt("internalUpdates")); }
        catch (Exception error) { return false; }
    }

    static HttpURLConnection direct(Context context, String path) throws Exception {
        return directURL(context, new URL("https://service.example" + path));
    }

    // Only the service host or the fallback address are accepted; the request is bound
    // to the best non-VPN network with internet access.
    static HttpURLConnection directURL(Context context, URL url) throws Exception {
        // Because && binds tighter than ||, the only hosts accepted are the service host on the
        // default port or 443, and the update server's origin. Both must use https with no user
        // info.
        if (!url.getProtocol().equals("https") || url.getUserInfo() != null
                || !(url.getHost().equals("service.example") && (url.getPort() == -1 || url.getPort() == 443)
                    || AppUpdateManager.ORIGIN.equals("https://" + url.getAuthority())))
            throw new IOException("无效服务地址");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network active = cm.getActiveNetwork();
        // Example scores: active, validated Wi-Fi is 310; validated Wi-Fi that is not active is
        // 110; active but unvalidated cellular is 200, so being active outweighs validation. On a
        // tie the earlier network is kept.
        Network selected = null; int score = -1;
        for (Network candidate : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(candidate);
            // Skipping networks without NOT_VPN keeps these calls off any VPN, including this
            // app's own tunnel.
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) continue;
            int current = (candidate.equals(active) ? 200 : 0)
                    + (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 100 : 0)
                    + (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 10 : 0);
            if (current > score) { score = current; selected = candidate; }
        }
        if (selected == null) throw new IOException("网络不可用，请检查网络后重试");
        // NO_PROXY makes the connection ignore any configured proxy.
        return (HttpURLConnection) selected.openConnection(url, Proxy.NO_PROXY);
    }

    private JSONObject request(String path, JSONObject body, String token) throws Exception {
        // The trailing slash is required: "/api/client/devices/revoke/" matches, while
        // "/api/client/devices" does not.
        if (!path.matches("/api/client/(?:login|heartbeat|connect|disconnect|logout|devices|devices/revoke)/"))
            throw new IOException("无效请求");
        HttpURLConnection connection = direct(context, path);
        // With redirects off, a 3xx reply is not followed to another host; it surfaces as a
        // non-200 ApiException.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cookie", "");
        connection.setRequestProperty("User-Agent", "Teltetor-Android/" + BuildConfig.VERSION_NAME);
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        // A null body leaves the default GET method, as devices() relies on.
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Origin", "https://service.example");
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        try {
            int code = connection.getResponseCode();
            String text;
            // Bodies of 400 and above are read from the error stream, passing a 256 KiB limit.
            try { text = PortalClient.read(code >= 400 ? connection.getErrorStream() : connection.getInputStream(), 256 * 1024); }
            catch (IOException error) {
                // A 401 whose body cannot be read still becomes an ApiException, so authorized()
                // still clears the session.
                if (code == 401) throw new ApiException(401, "此设备登录已失效，请重新登录");
                throw error;
            }
            JSONObject response;
            try { response = new JSONObject(text); }
            catch (Exception error) {
                if (code == 401) throw new ApiException(401, "此设备登录已失效，请重新登录");
                throw new IOException("授权响应无效");
            }
            String errorCode = response.optString("code", "");
            // For an update-required reply, the new minimum version is written with commit, which
            // is synchronous. If saving fails an IOException is thrown, so the ApiException is
            // raised only once the requirement is stored.
            if (code != 200 && "client_update_required".equals(errorCode)) {
                long version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
                SharedPreferences stored = context.getSharedPreferences("applicationUpdates", Context.MODE_PRIVATE);
                long required = UpdateRequirement.minimumAfterServerRequest(
                        version,
                        stored.getLong("minimumUsableVersionCode", 0));
                if (!stored.edit().putLong("minimumUsableVersionCode", required).commit())
                    throw new IOException("无法保存更新要求");
                throw new ApiException(code, "", errorCode);
            }
            // A 401 on a session's call gets the fixed re-login text; other statuses, and a refused
            // login, use the server's "error" field or a default.
            if (code != 200) throw new ApiException(code, code == 401 && !token.isEmpty()
                    ? "此设备登录已失效，可能已在其他设备登录，请重新登录"
                    : response.optString("error", "当前账户没有可用连接权限"), errorCode);
            // A 200 reply without a "data" object throws a JSONException.
            return response.getJSONObject("data");
        } finally {
            connection.disconnect();
        }
    }

    JSONObject login(String email, String password) throws Exception {
        long requestGeneration;
        synchronized (LOCK) {
            // The counter is bumped and the stored session is cleared before the network call, so
            // any authorized() response already in flight is rejected.
            requestGeneration = ++generation;
            store.remove("device-session");
            store.remove("access");
        }
        JSONObject data = LoginRequest.send(
            new JSONObject().put("email", email).put("password", password)
                .put("deviceId", installation()).put("platform", "android")
                .put("deviceName", Build.MANUFACTURER + " " + Build.MODEL)
                .put("version", BuildConfig.VERSION_NAME),
            body -> request("/api/client/login/", body, ""));
        String token = data.getString("sessionToken");
        // Accepts only 32 to 256 URL-safe characters, checked before anything is stored.
        if (!token.matches("[A-Za-z0-9_-]{32,256}")) throw new IOException("设备授权响应无效");
        synchronized (LOCK) {
            // A logout, another login or a 401 invalidation during the request cancels this login
            // rather than overwriting the newer state.
            if (requestGeneration != generation) throw new IOException("登录已取消，请重试");
            JSONObject saved = new JSONObject(data.toString());
            // Only the stored snapshot drops the token; the returned data still contains it.
            saved.remove("sessionToken");
            store.put("device-session", new JSONObject().put("sessionToken", token).put("data", saved).toString());
        }
        return data;
    }

    private JSONObject authorized(String action, JSONObject body) throws Exception {
        long requestGeneration; String token;
        // The generation and token are captured together under the lock so later checks compare
        // against this exact session.
        synchronized (LOCK) { requestGeneration = generation; token = saved().optString("sessionToken"); }
        if (token.isEmpty()) throw new ApiException(401, "请先登录账户");
        if (action.equals("heartbeat") && !boundToken.equals(token))
            throw new ApiException(401, "账户已切换，原连接已取消");
        JSONObject response;
        try { response = request("/api/client/" + action + "/", body, token); }
        catch (ApiException error) {
            // Update-required 401s keep the session. Other 401s clear it only if no newer
            // generation has started, so a fresh login is not wiped out.
            if (error.status == 401 && !"client_update_required".equals(error.code)) {
                synchronized (LOCK) {
                    if (requestGeneration == generation) {
                        // Advancing the generation rejects only the old
                        // in-flight response; a new session may be committed
                        // immediately afterward.
                        ++generation;
                        store.remove("device-session");
                        store.remove("access");
                        store.remove("portal");
                    }
                }
            }
            throw error;
        }
        synchronized (LOCK) {
            // The response is discarded if the session changed or the generation moved while the
            // request was outstanding.
            if (requestGeneration != generation || !token.equals(saved().optString("sessionToken")))
                throw new ApiException(401, "账户已切换，原连接已取消");
            if (action.equals("connect")) boundToken = token;
            // Connect and heartbeat refresh the stored snapshot, with the
            // access details left out.
            if (action.equals("heartbeat") || action.equals("connect")) {
                // The session is re-read inside the lock, so only the "data" part is replaced and
                // the token is kept.
                JSONObject saved = saved();
                JSONObject snapshot = new JSONObject(response.toString());
                snapshot.remove("access");
                saved.put("data", snapshot);
                store.put("device-session", saved.toString());
            }
        }
        return response;
    }

    // The lease end is kept on the monotonic clock, so later wall-clock
    // changes don't move it.
    boolean leaseValid() { return SystemClock.elapsedRealtime() < leaseUntil; }

    private void renewLease(JSONObject response) throws Exception {
        // The remaining milliseconds are derived once from the wall clock. For example, an expiry
        // 60 s ahead gives leaseUntil equal to the current elapsedRealtime plus 60000.
        long remaining = LeaseTime.remainingMillis(response.getString("leaseExpiresAt"), System.currentTimeMillis());
        leaseUntil = SystemClock.elapsedRealtime() + remaining;
    }

    JSONObject connect() throws Exception {
        JSONObject response = authorized("connect", new JSONObject());
        // authorized() has already bound the token and saved the snapshot, so a 403 here leaves
        // the binding in place but no lease.
        JSONObject entitlement = response.optJSONObject("entitlement");
        if (entitlement == null || !entitlement.optBoolean("canConnect"))
            throw new ApiException(403, "请先购买套餐或由管理员开通权限");
        renewLease(response);
        return response;
    }

    JSONObject heartbeat() throws Exception {
        JSONObject response = authorized("heartbeat", new JSONObject());
        JSONObject entitlement = response.optJSONObject("entitlement");
        if (entitlement == null || !entitlement.optBoolean("canConnect"))
            throw new ApiException(403, "会员已到期或尚未开通，连接已断开");
        renewLease(response);
        return response;
    }

    /**
     * A null body makes this a GET.
     */
    JSONObject devices() throws Exception { return authorized("devices", null); }

    void revoke(String deviceDatabaseId) throws Exception {
        // The server's device record id is sent under the "deviceId" key.
        authorized("devices/revoke", new JSONObject().put("deviceId", deviceDatabaseId));
    }

    void disconnect() {
        // Local state is cleared before the best-effort request, so the lease ends even if the
        // server call fails. An instance that never connected sends nothing.
        String token = boundToken; boundToken = ""; leaseUntil=0L;
        if (!token.isEmpty()) try { request("/api/client/disconnect/", new JSONObject(), token); } catch (Exception ignored) {}
    }

    void logout() {
        String token = ""; synchronized(LOCK){
            try{token=saved().optString("sessionToken");}catch(Exception ignored){}
            // The counter is bumped and the session is cleared locally first, then the server is
            // told using the captured token, and any failure is ignored.
            ++generation;
            store.remove("device-session");
            store.remove("access");
        }
        if(!token.isEmpty())try{request("/api/client/logout/",new JSONObject(),token);}catch(Exception ignored){}
    }
}
