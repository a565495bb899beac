/*
 * The connection rules on their own, without Android: which failures are retried, the lease's
 * delay, the direct domains, the order of the core configuration's rules and the diagnostics'
 * redaction.
 */
package com.teltetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.teltetor.mobilecore.Mobilecore;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ConnectionRulesTest {
    /**
     * These cases bound how deep retryable looks. A SocketTimeoutException under four IOException
     * wrappers is still retried, but under five it is not. A plain IOException with only a message
     * is not retried. A DeviceClient.ApiException anywhere in the cause chain, here beneath a
     * SocketException, means the server answered, so it is not retried.
     */
    @Test public void retriesNetworkErrorsUnlessTheDeviceApiAnsweredOrTheyLieTooDeep() {
        assertTrue(TunnelService.retryable(new IOException(new ConnectException())));
        assertTrue(TunnelService.retryable(new UnknownHostException()));
        assertTrue(TunnelService.retryable(nested(new SocketTimeoutException(), 4)));
        assertFalse(TunnelService.retryable(nested(new SocketTimeoutException(), 5)));
        assertFalse(TunnelService.retryable(new IOException("授权响应无效")));
        assertFalse(TunnelService.retryable(new SocketException().initCause(new DeviceClient.ApiException(503, "维护中"))));
    }

    /**
     * Wraps error in depth IOExceptions, each the cause of the next; for example, depth 4 yields a
     * chain of five throwables with error at the bottom.
     */
    private static Throwable nested(Throwable error, int depth) {
        return depth == 0 ? error : new IOException(nested(error, depth - 1));
    }

    /**
     * The clock is fixed at 2030-01-01T00:00Z. "08:01:30+08:00" is 00:01:30Z, which is 90 s ahead,
     * so the result is capped at 60 000 ms. 00:00:05Z is 5 000 ms ahead and comes back unchanged.
     * A time equal to now already counts as expired.
     */
    @Test public void leaseDelayIsCappedAtAMinuteAndNeedsAFutureTime() throws Exception {
        long now = Instant.parse("2030-01-01T00:00:00Z").toEpochMilli();
        assertEquals(60_000, LeaseTime.remainingMillis("2030-01-01T08:01:30+08:00", now));
        assertEquals(5_000, LeaseTime.remainingMillis("2030-01-01T00:00:05Z", now));
        assertEquals("账户授权已到期", assertThrows(IOException.class, () -> LeaseTime.remainingMillis("2030-01-01T00:00:00Z", now)).getMessage());
        // Null, a space-separated time without an offset, and the largest year ISO-8601 parsing
        // accepts all fail as invalid rather than as expired.
        for (String invalid : new String[]{null, "2030-01-01 00:01", "+999999999-12-31T23:59:59Z"})
            assertEquals("账户授权时间无效", assertThrows(IOException.class, () -> LeaseTime.remainingMillis(invalid, now)).getMessage());
    }

    /**
     * Full-width comma and semicolon, comma, space and newline all separate names. Each name is
     * lowercased and converted to its IDNA ASCII form, so bücher becomes xn--bcher-kva. The
     * repeated example.com is dropped and first-seen order is kept. display turns the saved JSON
     * array back into lines and gives "" for a saved value that is not such an array, like the
     * bare name here.
     */
    @Test public void directDomainsAreSavedAsUniqueAsciiNamesAndShownOnePerLine() throws Exception {
        String saved = DirectRules.parse("，Example.COM；bücher.example, example.com\nb.example");
        assertEquals("[\"example.com\",\"xn--bcher-kva.example\",\"b.example\"]", saved);
        assertEquals("example.com\nxn--bcher-kva.example\nb.example", DirectRules.display(saved));
        assertEquals("", DirectRules.display("example.com"));
    }

    /**
     * A dotless name and an IPv4 literal get the same refusal. The cap counts unique names, so 100
     * names plus a repeat of d0 still save 100, while a 101st distinct name is refused.
     */
    @Test public void directDomainsRefuseNonDomainsAndMoreThanAHundred() throws Exception {
        for (String bad : new String[]{"example", "192.0.2.1"})
            assertEquals("请输入域名，例如 example.com；不要填写网址或路径", assertThrows(IllegalArgumentException.class, () -> DirectRules.parse("a.example " + bad)).getMessage());
        String hundred = IntStream.range(0, 100).mapToObj(i -> "d" + i + ".example").collect(Collectors.joining(" "));
        assertEquals(100, new JSONArray(DirectRules.parse(hundred + " d0.example")).length());
        assertEquals("最多保存100个直连域名", assertThrows(IllegalArgumentException.class, () -> DirectRules.parse(hundred + " d100.example")).getMessage());
    }

    /**
     * MobileConfig.build keeps every rule Mobilecore.buildConfiguration makes for the same inputs
     * and inserts two at indexes 2 and 3: the portal domain and its /32 address, both sent direct.
     * Core rule i therefore sits at i when i < 2 and at i + 2 after that. With the last argument
     * false, the tun inbound carries only the IPv4 /30 address.
     */
    @Test public void configPutsThePortalDirectRulesThirdAndFourthAndIsIpv4OnlyWithoutIpv6() throws Exception {
        String access = "{\"nodes\":[{\"id\":\"n\",\"server\":\"127.0.0.1\",\"port\":8443}]}", user = "[\"example.org\"]";
        JSONArray core = new JSONObject(Mobilecore.buildConfiguration(access, "n", "smart", user)).getJSONObject("route").getJSONArray("rules");
        JSONObject config = new JSONObject(MobileConfig.build(access, "n", "smart", user, false));
        JSONArray rules = config.getJSONObject("route").getJSONArray("rules");
        assertEquals(core.length() + 2, rules.length());
        for (int i = 0; i < core.length(); i++) assertEquals(core.get(i).toString(), rules.get(i < 2 ? i : i + 2).toString());
        JSONObject portal = rules.getJSONObject(2), address = rules.getJSONObject(3);
        assertEquals("portal.example direct", portal.getJSONArray("domain").getString(0) + " " + portal.getString("outbound"));
        assertEquals("203.0.113.10/32 direct", address.getJSONArray("ip_cidr").getString(0) + " " + address.getString("outbound"));
        assertTrue(rules.toString().contains("example.org"));
        JSONArray tun = config.getJSONArray("inbounds").getJSONObject(0).getJSONArray("address");
        assertEquals("172.19.0.1/30", tun.getString(0));
        assertEquals(1, tun.length());
    }

    /**
     * A value registered through secret is hidden wherever it appears. Bearer tokens and password
     * values become [已隐藏], with "password:" rewritten as "password=". Email addresses become [账号],
     * IPv4 addresses [IP], and the 32-character run [标识]. Punctuation after a hidden value, such
     * as the trailing "!", is kept.
     */
    @Test public void diagnosticsHideSecretsTokensAccountsAddressesAndIdentifiers() {
        Diagnostics.secret("node-pass");
        assertEquals("Bearer [已隐藏] password=[已隐藏] [账号] [IP] [标识] [已隐藏]!",
                Diagnostics.redact("Bearer abc.def password: hunter2 a.b@example.com 10.1.2.3 " + "x".repeat(32) + " node-pass!"));
    }
}
