/*
 * The connection flows through MainActivity, TunnelService and BootReceiver as the app joins them.
 */
package com.teltetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Looper;

import host.VpnBuilderShadow;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import standin.StandInServer;

/**
 * Installs Tunnel as the VpnService.Builder shadow for every test in this class, so the addresses
 * the app hands the tunnel are recorded.
 */
@Config(shadows = ConnectionTest.Tunnel.class)
public class ConnectionTest extends AppTest {
    /** The host's VPN builder, noting the addresses the app gives the tunnel. */
    @Implements(VpnService.Builder.class)
    public static class Tunnel extends VpnBuilderShadow {
        /**
         * Static, so it outlives each test instance; a test clears it before the connection whose
         * addresses it checks.
         */
        static final List<String> addresses = new CopyOnWriteArrayList<>();

        /**
         * Records the address, then defers to VpnBuilderShadow so the host's own handling still
         * runs.
         */
        @Implementation @Override
        protected VpnService.Builder addAddress(String address, int prefix) throws UnknownHostException {
            addresses.add(address);
            return super.addAddress(address, prefix);
        }
    }

    /**
     * Turning on the IPv6 route is what gives the tunnel the fdfe:dcba:9876::1 address. The 全局安全
     * choice is saved as "safe" and the direct domain as a JSON array.
     */
    @Test public void connectsWithTheScreensSettingsAndDisconnects() throws Exception {
        member();
        MainActivity activity = login(MEMBER, PASSWORD);
        click(activity, "全局安全");
        click(activity, "IPv6 路由");
        type(activity, "直连域名（每行一个）", "example.org");
        click(activity, "保存直连域名");
        Tunnel.addresses.clear();
        connect(activity);
        // Waits until both the screen and the first posted notification carry the connected
        // message, then checks that this notification is ongoing.
        until(() -> screen(activity).contains("已连接，Google验证通过") && !notifications().isEmpty()
                && "已连接，Google验证通过".equals(notifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
        assertTrue((notifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(Tunnel.addresses.contains("fdfe:dcba:9876::1"));
        assertEquals("safe", preferences().getString("mode", ""));
        assertEquals("[\"example.org\"]", preferences().getString("bypass", ""));
        // Disconnecting arrives as a started-service command, so runServices must deliver it
        // before the server records a disconnect for the account and the notification goes away.
        click(activity, "断开");
        runServices();
        until(() -> screen(activity).contains("准备连接") && server.records.stream().anyMatch(r -> r.startsWith("disconnect " + MEMBER)));
        assertTrue(notifications().isEmpty());
    }

    /**
     * A non-null prepare result makes the app ask for VPN consent. Cancelling it shows the A202-P
     * code and leaves no TunnelService start queued.
     */
    @Test public void refusedConsentShowsA202P() throws Exception {
        member();
        MainActivity activity = login(MEMBER, PASSWORD);
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        click(activity, "连接");
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen(activity).contains("A202-P 未获得系统 VPN 授权"));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test public void heartbeatRenewsTheLeaseAndItsFailureDisconnects() throws Exception {
        MainActivity activity = connected();
        // Moves the main looper's clock 50 s ahead so the heartbeat runs, then waits for its
        // renewal in the diagnostics log.
        idle(50);
        until(() -> Diagnostics.snapshot().contains("租约已续期"));
        idle(50); // past the first lease, within the renewed one
        // With the server unreachable, the next renewal fails and the service disconnects.
        server.down = true;
        until(() -> screen(activity).contains("授权续租失败，已断开；请复制诊断"));
    }

    @Test public void expiredLeaseDisconnects() throws Exception {
        MainActivity activity = connected();
        // One 61 s jump of the main looper's clock ends the connection as timed out. Afterwards
        // the active network has no VPN transport.
        idle(61);
        until(() -> screen(activity).contains("授权已超时，已安全断开"));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        assertFalse(connectivity.getNetworkCapabilities(connectivity.getActiveNetwork()).hasTransport(NetworkCapabilities.TRANSPORT_VPN));
    }

    /**
     * With auto-reconnect on, a connect against a down server fails with A101 and leaves no
     * notification. The retry is scheduled on the main looper: after 7 s no service start is
     * queued, at 8 s one is, and runServices delivers it to a server that is now up.
     */
    @Test public void networkFailureIsRetriedEightSecondsLater() throws Exception {
        member();
        MainActivity activity = login(MEMBER, PASSWORD);
        click(activity, "网络失败自动重连");
        server.down = true;
        connect(activity);
        until(() -> screen(activity).contains("A101 无法核对会员授权") && notifications().isEmpty());
        server.down = false;
        idle(7);
        assertNull(shadowOf(app).peekNextStartedService());
        idle(1);
        runServices();
        until(() -> screen(activity).contains("已连接，Google验证通过"));
    }

    /**
     * Connecting at boot needs both toggles on. While consent is still needed, BOOT_COMPLETED
     * starts no service and posts a reminder instead. Once consent is in place, boot starts the
     * service and connects (state 2), with singapore-1 still the saved node.
     */
    @Test public void bootConnectsTheSavedNodeOrReminds() throws Exception {
        member();
        MainActivity activity = login(MEMBER, PASSWORD);
        click(activity, "开机后自动连接");
        click(activity, "开机启动");
        preferences().edit().putString("selected", "singapore-1").commit();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        boot();
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals("点击打开应用，确认会员与VPN授权后连接", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        ShadowVpnService.setPrepareResult(null);
        boot();
        runServices();
        until(() -> TunnelService.state == 2);
        assertEquals("singapore-1", preferences().getString("selected", ""));
    }

    /**
     * After one connect and disconnect, a freshly opened activity picks 洛杉矶 1. Its id is saved as
     * selected even though the exit check then fails with A204.
     */
    @Test public void chosenNodeIsUsedSavedAndItsExitChecked() throws Exception {
        MainActivity first = connected();
        click(first, "断开");
        runServices();
        until(() -> TunnelService.state == 0);
        MainActivity activity = open();
        click(activity, "洛杉矶 1");
        connect(activity);
        until(() -> screen(activity).contains("A204 出口与授权线路不符"));
        assertEquals("losangeles-1", preferences().getString("selected", ""));
    }

    @Test public void sessionTheServerNoLongerKnowsForgetsItsNodes() throws Exception {
        click(connected(), "断开");
        runServices();
        until(() -> TunnelService.state == 0);
        assertEquals(3, new RouteRepository(app).nodes().length());
        // The restarted server has no record of the earlier session.
        server = StandInServer.start(Paths.get("stubs/server/data"), Paths.get("target/standin"), data.getRoot().toPath());
        open(); // its update check asks for the devices, and the restarted server answers 401
        // The 401 logs the device out and clears RouteRepository's nodes, which held three before.
        until(() -> !new DeviceClient(app).loggedIn());
        assertEquals(0, new RouteRepository(app).nodes().length());
    }

    /**
     * This account comes from the server's own data, not from member(). Only the release is
     * cleared so no update is offered, and the refusal arrives once the device API is asked.
     */
    @Test public void accountWithoutMembershipStopsAtTheDeviceApi() throws Exception {
        data("releases/stable.json", "null");
        MainActivity activity = login("demo@example.com", "demo-password-1");
        connect(activity);
        until(() -> screen(activity).contains("当前账户没有可用连接权限"));
    }

    /**
     * A list with one bad entry is refused as a whole: the error is shown and the bypass value
     * saved before login is untouched.
     */
    @Test public void badDirectDomainKeepsTheSavedList() throws Exception {
        member();
        preferences().edit().putString("bypass", "[\"example.org\"]").commit();
        MainActivity activity = login(MEMBER, PASSWORD);
        type(activity, "直连域名（每行一个）", "example.org\nexample");
        click(activity, "保存直连域名");
        assertTrue(screen(activity).contains("请输入域名，例如 example.com；不要填写网址或路径"));
        assertEquals("[\"example.org\"]", preferences().getString("bypass", ""));
    }

    /**
     * The clipboard receives exactly Diagnostics.snapshot(), with the account's email already
     * replaced by [账号].
     */
    @Test public void copiesTheRedactedDiagnostics() throws Exception {
        member();
        MainActivity activity = login(MEMBER, PASSWORD);
        Diagnostics.fail("登录", new IOException("账户 " + MEMBER + " 验证失败"));
        click(activity, "复制诊断");
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(Diagnostics.snapshot(), copied);
        assertTrue(copied.contains("账户 [账号] 验证失败") && !copied.contains(MEMBER));
    }

    /**
     * Consent withdrawn after the tap is caught by the service itself and shows A202-P. A node on
     * port 0, taken from the tests' nodes.json, passes the membership check but fails the
     * configuration check with A201.
     */
    @Test public void failingStagesShowTheirCodes() throws Exception {
        member();
        MainActivity activity = login(MEMBER, PASSWORD);
        click(activity, "连接");
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE")); // withdrawn after the start
        runServices();
        until(() -> screen(activity).contains("A202-P 未获得系统 VPN 授权"));
        ShadowVpnService.setPrepareResult(null);
        data("nodes.json", "[{\"id\":\"broken\",\"server\":\"127.0.0.1\",\"port\":0}]");
        connect(activity);
        until(() -> screen(activity).contains("A201 会员已核对，但连接配置校验未通过"));
    }

    /**
     * Logs the active member in and waits for state 2, the connected state the other tests wait
     * for too.
     */
    private MainActivity connected() throws Exception {
        member();
        MainActivity activity = login(MEMBER, PASSWORD);
        connect(activity);
        until(() -> TunnelService.state == 2);
        return activity;
    }

    /**
     * The tap only queues a service start; runServices hands it to TunnelService.
     */
    private void connect(MainActivity activity) {
        click(activity, "连接");
        runServices();
    }

    /**
     * The broadcast is delivered on the main looper, so it must idle before the receiver's effects
     * can be checked.
     */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper's clock by the given seconds, running every task that falls due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The app's "preferences" file, where mode, bypass and selected are kept.
     */
    private SharedPreferences preferences() {
        return app.getSharedPreferences("preferences", 0);
    }

    /**
     * Every notification currently posted, in the order the shadow keeps them.
     */
    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }
}
