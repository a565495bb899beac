/*
 * Stand-in for the maker's core binding (a gomobile build of a sing-box based Go core), written in
 * plain Java over org.json and the JDK. It does only what the app calls:
 * - validateAccess and buildConfiguration turn the device API's access object into a sing-box
 *   style configuration with one anytls outbound ("proxy") and one "direct" outbound. The node's
 *   uuid is kept by validateAccess but not used in the outbound, since anytls has no uuid field.
 * - checkConfiguration rejects configurations a core could not start: a first inbound that is not
 *   tun, a rule, route final or DNS detour naming an unknown outbound, or a malformed address or
 *   CIDR in the tun addresses or in rules' ip_cidr and source_ip_cidr.
 * - start opens the tunnel through Platform.openTun and keeps the descriptor number until stop.
 *   It FORWARDS NO PACKETS: nothing reads the tunnel, no proxy connection is made, the descriptor
 *   is never closed here (its owner closes it), and Platform.protect, defaultInterface and
 *   interfaces are never called.
 * - updateNetwork only records the underlying interface; setup only creates directories.
 * - verifySignedRelease checks a signed release document with Ed25519.
 *
 * Signed release format. The body is
 *   {"payload":"<standard base64 of UTF-8 JSON bytes>",
 *    "signature":"<standard base64 Ed25519 signature over those exact payload bytes>"}
 * and the payload JSON is {"platform":"android","arch":"universal","release":{…}}. The public key
 * is a PEM X.509 SubjectPublicKeyInfo; every "-----…-----" marker and all whitespace are stripped
 * before base64 decoding, so a one-line PEM works too. The result is release.toString(). A bad
 * signature, another key, malformed input, or another platform or arch throws.
 */
package com.teltetor.mobilecore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Mobilecore {
    private static Long tunFd;
    private static volatile String networkName = "";
    private static volatile long networkIndex = -1;
    private static volatile boolean networkMetered;
    private static volatile boolean networkConstrained;

    private Mobilecore() {}

    public static String coreVersion() {
        return "stand-in 1.0";
    }

    public static void setup(String filesDir, String workDir, String tempDir) throws Exception {
        for (String path : new String[]{filesDir, workDir, tempDir}) {
            File directory = new File(path);
            if (!directory.mkdirs() && !directory.isDirectory()) throw new IOException("cannot create " + path);
        }
    }

    /** Returns {"nodes":[…]} with each node's known fields, or throws for a malformed access object. */
    public static String validateAccess(String access) throws Exception {
        return new JSONObject().put("nodes", nodes(access)).toString();
    }

    private static JSONArray nodes(String access) throws Exception {
        JSONArray given = new JSONObject(access).optJSONArray("nodes");
        if (given == null || given.length() == 0) throw new Exception("access has no nodes");
        JSONArray nodes = new JSONArray();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < given.length(); i++) {
            JSONObject node = given.optJSONObject(i);
            if (node == null) throw new Exception("node " + i + " is not an object");
            String id = node.isNull("id") ? "" : node.optString("id");
            String server = node.isNull("server") ? "" : node.optString("server");
            if (id.trim().isEmpty() || server.trim().isEmpty()) throw new Exception("node " + i + " needs id and server");
            if (!ids.add(id)) throw new Exception("duplicate node id " + id);
            Object port = node.opt("port");
            if (!(port instanceof Integer) || (Integer) port < 1 || (Integer) port > 65535) {
                throw new Exception("node " + id + " has a bad port");
            }
            JSONObject kept = new JSONObject().put("id", id).put("server", server).put("port", port);
            for (String key : new String[]{"name", "password", "uuid", "publicKey", "shortId", "expectedExitIP"}) {
                if (!node.isNull(key)) kept.put(key, node.optString(key));
            }
            nodes.put(kept);
        }
        return nodes;
    }

    /** Builds the configuration for one node; routeMode is "smart" or "safe", userRulesJSON a JSON array of domains. */
    public static String buildConfiguration(String access, String nodeId, String routeMode, String userRulesJSON)
            throws Exception {
        JSONArray nodes = nodes(access);
        JSONObject node = null;
        for (int i = 0; i < nodes.length() && node == null; i++) {
            if (nodes.getJSONObject(i).getString("id").equals(nodeId)) node = nodes.getJSONObject(i);
        }
        if (node == null) throw new Exception("unknown node " + nodeId);
        JSONArray rules = new JSONArray()
                .put(new JSONObject().put("action", "sniff"))
                .put(new JSONObject().put("protocol", "dns").put("action", "hijack-dns"));
        if ("smart".equals(routeMode)) {
            rules.put(direct("ip_is_private", true)).put(direct("domain_suffix", new JSONArray().put("cn")));
        } else if ("safe".equals(routeMode)) {
            rules.put(direct("ip_is_private", true));
        } else {
            throw new Exception("unknown route mode " + routeMode);
        }
        JSONArray user = new JSONArray(userRulesJSON), domains = new JSONArray();
        for (int i = 0; i < user.length(); i++) {
            Object value = user.get(i);
            if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
                throw new Exception("user rule " + i + " is not a domain");
            }
            domains.put(((String) value).trim());
        }
        if (domains.length() > 0) rules.put(direct("domain_suffix", domains));

        JSONObject tls = new JSONObject().put("enabled", true).put("server_name", node.getString("server"));
        if (!node.optString("publicKey").isEmpty()) {
            tls.put("utls", new JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                    .put("reality", new JSONObject().put("enabled", true)
                            .put("public_key", node.getString("publicKey")).put("short_id", node.optString("shortId")));
        }
        JSONObject proxy = new JSONObject().put("type", "anytls").put("tag", "proxy")
                .put("server", node.getString("server")).put("server_port", node.getInt("port"))
                .put("password", node.optString("password")).put("tls", tls);
        JSONObject tun = new JSONObject().put("type", "tun").put("tag", "tun-in")
                .put("address", new JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
                .put("mtu", 9000).put("auto_route", true).put("stack", "system");
        JSONObject dns = new JSONObject()
                .put("servers", new JSONArray().put(new JSONObject().put("type", "https").put("tag", "remote")
                        .put("server", "1.1.1.1").put("detour", "proxy")))
                .put("final", "remote");
        return new JSONObject()
                .put("dns", dns)
                .put("inbounds", new JSONArray().put(tun))
                .put("outbounds", new JSONArray().put(proxy)
                        .put(new JSONObject().put("type", "direct").put("tag", "direct")))
                .put("route", new JSONObject().put("rules", rules).put("final", "proxy"))
                .toString();
    }

    private static JSONObject direct(String key, Object value) throws Exception {
        return new JSONObject().put(key, value).put("action", "route").put("outbound", "direct");
    }

    /** Throws when the configuration could not be started. */
    public static void checkConfiguration(String config) throws Exception {
        JSONObject root = new JSONObject(config);
        JSONArray inbounds = root.optJSONArray("inbounds");
        JSONObject tun = inbounds == null ? null : inbounds.optJSONObject(0);
        if (tun == null || !"tun".equals(tun.optString("type"))) throw new Exception("first inbound must be tun");
        JSONArray addresses = tun.optJSONArray("address");
        if (addresses == null || addresses.length() == 0) throw new Exception("tun has no address");
        for (String text : strings(addresses)) prefix(text, true);
        int mtu = tun.optInt("mtu", 9000);
        if (mtu < 576 || mtu > 65535) throw new Exception("bad tun mtu " + mtu);

        Set<String> tags = new HashSet<>();
        JSONArray outbounds = root.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            String tag = outbounds.getJSONObject(i).optString("tag");
            if (tag.isEmpty() || !tags.add(tag)) throw new Exception("outbound " + i + " has a missing or duplicate tag");
        }
        JSONObject route = root.optJSONObject("route");
        JSONArray rules = route == null ? null : route.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (rule.has("outbound") || "route".equals(rule.optString("action", "route"))) {
                known(tags, rule.optString("outbound"), "rule " + i);
            }
            for (String key : new String[]{"ip_cidr", "source_ip_cidr"}) {
                for (String text : strings(rule.opt(key))) prefix(text, false);
            }
        }
        if (route != null && route.has("final")) known(tags, route.optString("final"), "route final");
        JSONObject dns = root.optJSONObject("dns");
        JSONArray servers = dns == null ? null : dns.optJSONArray("servers");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            if (server.has("detour")) known(tags, server.optString("detour"), "dns server " + i);
        }
    }

    private static void known(Set<String> tags, String tag, String where) throws Exception {
        if (!tags.contains(tag)) throw new Exception(where + " names unknown outbound \"" + tag + "\"");
    }

    /** A JSON string or array of strings as a list; absent gives an empty list. */
    private static List<String> strings(Object value) throws Exception {
        List<String> list = new ArrayList<>();
        if (value instanceof String) list.add((String) value);
        else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                if (!(array.get(i) instanceof String)) throw new Exception("expected a string, got " + array.get(i));
                list.add(array.getString(i));
            }
        } else if (value != null) throw new Exception("expected a string or list, got " + value);
        return list;
    }

    /** Opens the tunnel described by the first (tun) inbound; forwards no packets. */
    public static synchronized void start(String config, Platform platform) throws Exception {
        if (tunFd != null) throw new IllegalStateException("core already running");
        checkConfiguration(config);
        JSONObject tun = new JSONObject(config).getJSONArray("inbounds").getJSONObject(0);
        JSONArray addresses4 = new JSONArray(), addresses6 = new JSONArray();
        String dns = null;
        for (String text : strings(tun.getJSONArray("address"))) {
            Prefix prefix = prefix(text, true);
            JSONObject entry = new JSONObject()
                    .put("address", text.substring(0, text.indexOf('/'))).put("prefix", prefix.length);
            if (prefix.address.length == 16) {
                addresses6.put(entry);
            } else {
                addresses4.put(entry);
                if (dns == null) dns = nextInRange(prefix);
            }
        }
        if (dns == null) throw new Exception("tun needs an IPv4 range with room for a DNS address");
        JSONArray routes4 = new JSONArray(), routes6 = new JSONArray();
        boolean autoRoute = tun.optBoolean("auto_route");
        if (autoRoute && addresses4.length() > 0) routes4.put(new JSONObject().put("address", "0.0.0.0").put("prefix", 0));
        if (autoRoute && addresses6.length() > 0) routes6.put(new JSONObject().put("address", "::").put("prefix", 0));
        String options = new JSONObject().put("mtu", tun.optInt("mtu", 9000))
                .put("addresses4", addresses4).put("addresses6", addresses6)
                .put("routes4", routes4).put("routes6", routes6)
                .put("dns", new JSONArray().put(dns)).toString();
        long fd = platform.openTun(options);
        if (fd < 0) throw new Exception("openTun returned no descriptor");
        tunFd = fd;
    }

    /** Forgets the tunnel; harmless when nothing runs. */
    public static synchronized void stop() {
        tunFd = null;
    }

    /** Records the underlying interface; an empty name with index -1 means no network. */
    public static void updateNetwork(String name, long index, boolean metered, boolean constrained) {
        networkName = name == null ? "" : name;
        networkIndex = index;
        networkMetered = metered;
        networkConstrained = constrained;
    }

    /** Verifies the signed release document (format in the header) and returns its release JSON. */
    public static String verifySignedRelease(String body, String publicKeyPem, String platform, String arch)
            throws Exception {
        JSONObject document = new JSONObject(body);
        byte[] payload = Base64.getDecoder().decode(document.getString("payload"));
        byte[] signature = Base64.getDecoder().decode(document.getString("signature"));
        String key = publicKeyPem.replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
        PublicKey publicKey = KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(publicKey);
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new SecurityException("release signature does not verify");
        String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(payload)).toString();
        JSONObject signed = new JSONObject(text);
        if (!platform.equals(signed.optString("platform")) || !arch.equals(signed.optString("arch"))) {
            throw new Exception("release is for " + signed.optString("platform") + "/" + signed.optString("arch"));
        }
        return signed.getJSONObject("release").toString();
    }

    private static final class Prefix {
        final byte[] address;
        final int length;

        Prefix(byte[] address, int length) {
            this.address = address;
            this.length = length;
        }
    }

    /** Parses "address/length"; a lone address (full length) is accepted only when needLength is false. */
    private static Prefix prefix(String text, boolean needLength) throws Exception {
        int slash = text.indexOf('/');
        if (slash < 0 && needLength) throw new Exception("missing prefix length in " + text);
        String host = slash < 0 ? text : text.substring(0, slash);
        byte[] address = host.indexOf(':') >= 0 ? ipv6(host) : ipv4(host);
        if (address == null) throw new Exception("bad IP address in " + text);
        int length = address.length * 8;
        if (slash >= 0) {
            String digits = text.substring(slash + 1);
            if (!digits.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(digits) > length) {
                throw new Exception("bad prefix length in " + text);
            }
            length = Integer.parseInt(digits);
        }
        return new Prefix(address, length);
    }

    private static byte[] ipv4(String text) {
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4) return null;
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(parts[i]) > 255) return null;
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        return bytes;
    }

    private static byte[] ipv6(String text) {
        int gap = text.indexOf("::");
        if (gap != text.lastIndexOf("::")) return null;
        byte[] head = groups(gap < 0 ? text : text.substring(0, gap), gap < 0);
        byte[] tail = gap < 0 ? new byte[0] : groups(text.substring(gap + 2), true);
        if (head == null || tail == null) return null;
        int fill = 16 - head.length - tail.length;
        if (gap < 0 ? fill != 0 : fill < 2) return null;
        byte[] bytes = new byte[16];
        System.arraycopy(head, 0, bytes, 0, head.length);
        System.arraycopy(tail, 0, bytes, 16 - tail.length, tail.length);
        return bytes;
    }

    /** Hex groups split by single colons; when last, the final group may be a dotted IPv4 address. */
    private static byte[] groups(String part, boolean last) {
        if (part.isEmpty()) return new byte[0];
        String[] words = part.split(":", -1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < words.length && out.size() <= 16; i++) {
            if (last && i == words.length - 1 && words[i].indexOf('.') >= 0) {
                byte[] v4 = ipv4(words[i]);
                if (v4 == null) return null;
                out.write(v4, 0, 4);
            } else if (words[i].matches("[0-9a-fA-F]{1,4}")) {
                int value = Integer.parseInt(words[i], 16);
                out.write(value >> 8);
                out.write(value);
            } else {
                return null;
            }
        }
        return out.size() > 16 ? null : out.toByteArray();
    }

    /** The IPv4 address after the tun address, or null when it is outside the range or its broadcast. */
    private static String nextInRange(Prefix prefix) {
        long address = 0;
        for (byte b : prefix.address) address = address << 8 | (b & 0xff);
        long mask = prefix.length == 0 ? 0 : 0xffffffffL << (32 - prefix.length) & 0xffffffffL;
        long next = address + 1, broadcast = address & mask | ~mask & 0xffffffffL;
        boolean outside = next > 0xffffffffL || (next & mask) != (address & mask);
        if (outside || (prefix.length <= 30 && next == broadcast)) return null;
        return (next >> 24 & 255) + "." + (next >> 16 & 255) + "." + (next >> 8 & 255) + "." + (next & 255);
    }
}
