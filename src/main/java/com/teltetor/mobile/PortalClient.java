/*
 * HTTP JSON client for the portal origin that keeps a session cookie jar persisted in SecureStore
 * under a slot name. The constructor reloads saved cookies; each request sends matching cookies,
 * stores new ones from the reply and writes the jar back. POST bodies first fetch a CSRF token
 * through a nested GET. request is synchronized so the jar and the nested CSRF call are not
 * interleaved between threads, and clear empties both memory and storage.
 */
package com.teltetor.mobile;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PortalClient {
    static final String ORIGIN = "https://portal.example";
    interface Transport {
        HttpURLConnection open(Context context, String path) throws Exception;
    }

    private final Context context;
    private final Transport transport;
    /**
     * With a null store, CookieManager keeps cookies in its default in-memory store, and it only
     * accepts cookies from the host that sent them.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    private final SecureStore secure;
    private final String slot;

    PortalClient(Context context) {
        this(context, DeviceClient::direct, "portal");
    }

    PortalClient(Context context, Transport transport, String slot) {
        this.context = context.getApplicationContext();
        this.transport = transport;
        this.slot = slot;
        secure = new SecureStore(context);
        // Only name, value and httpOnly are stored, so domain, path and secure are set again here,
        // and reloaded cookies carry no expiry.
        try {
            String saved = secure.get(slot);
            JSONArray stored = new JSONArray(saved.isEmpty() ? "[]" : saved);
            for (int index = 0; index < stored.length(); index++) {
                JSONObject item = stored.getJSONObject(index);
                HttpCookie cookie = new HttpCookie(
                        item.getString("name"), item.getString("value"));
                cookie.setDomain("portal.example");
                cookie.setPath("/");
                cookie.setSecure(true);
                cookie.setHttpOnly(item.optBoolean("httpOnly", true));
                cookies.getCookieStore().add(URI.create(ORIGIN), cookie);
            }
        } catch (Exception ignored) {
        }
    }

    private void persist() throws Exception {
        JSONArray stored = new JSONArray();
        for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
            // Expired cookies are left out, so they are not written back to storage.
            if (cookie.hasExpired()) continue;
            stored.put(new JSONObject()
                    .put("name", cookie.getName())
                    .put("value", cookie.getValue())
                    .put("httpOnly", cookie.isHttpOnly()));
        }
        secure.put(slot, stored.toString());
    }

    synchronized JSONObject request(String path, JSONObject body) throws Exception {
        // Only paths under /api/ without ".." are accepted, so the URI built below always stays on
        // the API prefix.
        if (!path.startsWith("/api/") || path.contains("..")) {
            throw new IOException("Invalid API path");
        }
        String csrf = "";
        if (body != null) {
            // The nested call has a null body, so it is a GET and never fetches a token itself;
            // re-entering this synchronized method on the same object is allowed.
            csrf = request("/api/csrf/", null).getJSONObject("data").getString("token");
            Diagnostics.secret(csrf);
        }
        URI uri = URI.create(ORIGIN + path);
        HttpURLConnection connection = transport.open(context, path);
        // Redirects are not followed; a 3xx status is below 400 and is read like a success.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "ExampleApp-Android/" + BuildConfig.VERSION_NAME);
        Map<String, List<String>> requestCookies =
                cookies.get(uri, new HashMap<>());
        for (Map.Entry<String, List<String>> entry : requestCookies.entrySet()) {
            for (String value : entry.getValue()) {
                connection.addRequestProperty(entry.getKey(), value);
            }
        }
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-CSRFToken", csrf);
            connection.setRequestProperty("Origin", ORIGIN);
            connection.setRequestProperty("Referer", ORIGIN + "/account/");
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            int status = connection.getResponseCode();
            // Cookies are stored and persisted before the body is read, so a session cookie set on
            // an error reply is still kept.
            cookies.put(uri, connection.getHeaderFields());
            persist();
            // Statuses of 400 and above read the error stream; either body is capped at 1 MiB and
            // must be JSON, and on errors its error field becomes the exception message.
            String text = read(status >= 400 ? connection.getErrorStream()
                    : connection.getInputStream(), 1024 * 1024);
            JSONObject response = new JSONObject(text);
            if (status >= 400) {
                throw new IOException(response.optString("error", "请求未完成，请稍后重试"));
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    static String read(InputStream stream, int limit) throws IOException {
        if (stream == null) throw new IOException("无有效响应");
        try (InputStream input = stream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Checked before writing, so a body of exactly the limit is accepted and one more
                // byte fails.
                if (output.size() + count > limit) {
                    throw new IOException("响应超过大小限制");
                }
                output.write(buffer, 0, count);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    synchronized void clear() {
        // Clears memory and storage together, so the session is not restored the next time a
        // client is built.
        cookies.getCookieStore().removeAll();
        secure.remove(slot);
    }
}
