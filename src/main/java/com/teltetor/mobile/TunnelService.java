/*
 * Runs the VPN session as an Android VpnService that also serves as the Platform callback object
 * for the Mobilecore engine. A start intent sets the static state to connecting, then queues
 * connect on the single-thread tasks executor. connect obtains a device session, schedules lease
 * renewal and checking, picks a node, builds and checks a configuration, and starts the core. The
 * core calls back into openTun, protect, defaultInterface and interfaces. Stop, revoke, heartbeat
 * failure and lease expiry all set stopping and queue shutdown on that same executor. A retry is
 * posted on the main looper and is dropped if a persisted generation counter has moved on.
 */
package com.teltetor.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.teltetor.mobilecore.Mobilecore;
import com.teltetor.mobilecore.Platform;

import go.Seq;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TunnelService extends VpnService implements Platform {
    static final String EVENT = "com.teltetor.mobile.STATE";
    static final String STOP = "com.teltetor.mobile.STOP";
    /**
     * State codes, as update uses them: 0 idle, 1 connecting, 2 connected, 3 failed. They are
     * static and volatile so other components can read them without binding, and the EVENT
     * broadcast tells them to read again.
     */
    static volatile int state = 0;
    static volatile String message = "准备连接";
    /**
     * Sets the failed state and message but sends no broadcast, unlike update.
     */
    static void reportFailure(String technical) { state = 3; message = ConnectionFailure.message(technical); }
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor();
    /**
     * Every connect and shutdown runs on this one thread, so a queued shutdown never overlaps a
     * connect still in progress; blocking calls inside connect are broken from outside by
     * cancelProbe.
     */
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();
    private ConnectivityManager.NetworkCallback monitor; private ParcelFileDescriptor tun; private ConnectivityManager connectivity;
    /**
     * Checked between connect stages and by both scheduled jobs; whoever sets it first owns the
     * teardown, and the others return quietly.
     */
    private volatile DeviceClient device; private volatile boolean stopping;
    /**
     * Holds the probe currently in flight so cancelProbe can disconnect it from another thread; it
     * is cleared in each probe's finally block.
     */
    private volatile HttpURLConnection probeConnection;
    private ScheduledFuture<?> pulse;
    private final ScheduledExecutorService leaseGuard = Executors.newSingleThreadScheduledExecutor(); private ScheduledFuture<?> guard;
    /**
     * Matches the persisted connectGeneration; retry captures it so a delayed restart can tell
     * whether a newer connection began meanwhile.
     */
    private long connectionGeneration;

    /**
     * Seq.setContext hands the application context to the Go bindings before any Mobilecore call
     * is made.
     */
    @Override public void onCreate() { super.onCreate(); connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); Seq.setContext(getApplicationContext()); }
    private void update(int value, String text) { state = value; message = text; sendBroadcast(new Intent(EVENT).setPackage(getPackageName())); }
    /**
     * STOP clears connectionWanted so pending retries give up, then calls cancelProbe to unblock
     * connect before queueing shutdown. A start while state is 1 or 2 is ignored. Attempt 0 means
     * a fresh start and bumps the generation, while a retry keeps it. For example, saved 4 gives 5
     * for a new start, and its retry with attempt 1 stays at 5; a new start in between makes it 6,
     * so that retry is dropped.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) { if (intent != null && STOP.equals(intent.getAction())) { getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("connectionWanted", false).apply(); stopping = true; cancelProbe(); tasks.execute(() -> { shutdown(); stopSelf(); }); return START_NOT_STICKY; } if (AppUpdateManager.requiresUpdate(this)) { showNotification("需要更新，点击一键更新"); update(3, "需要更新，点击一键更新"); stopping = true; tasks.execute(() -> { shutdown(); stopSelf(); }); return START_NOT_STICKY; } if (state == 1 || state == 2) return START_NOT_STICKY; stopping = false; showNotification("正在连接"); update(1, "正在建立安全连接…"); String node = intent == null ? "" : intent.getStringExtra("node"); int attempt = intent == null ? 0 : intent.getIntExtra("attempt", 0); SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE); long saved = settings.getLong("connectGeneration", 0); connectionGeneration = attempt == 0 ? saved + 1 : saved; settings.edit().putLong("connectGeneration", connectionGeneration).apply(); tasks.execute(() -> connect(node, attempt)); return START_NOT_STICKY; }
    /**
     * stage always names the step in progress, so Diagnostics.fail reports where an error came
     * from. Unless the state reached 2, the finally block tears everything down and stops the
     * service.
     */
    private void connect(String node, int attempt) { String stage = "基线检查"; try { Diagnostics.resetTunnel(); Diagnostics.baseline(this); if (stopping) throw new IOException("连接已取消");
            // Renewal runs every 15 seconds after a 15 second delay and uses holder, because
            // shutdown later sets device to null. On failure it sets stopping first, so connect's
            // catch skips its own retry, and it then schedules the retry itself.
            stage = "取授权"; Diagnostics.step(stage, "⏳ 请求会员授权"); device = new DeviceClient(this); JSONObject session = device.connect(); Diagnostics.step(stage, "✅ 会员授权与租约有效"); DeviceClient holder = device; pulse = heartbeat.scheduleWithFixedDelay(() -> { if (stopping) return; try { holder.heartbeat(); Diagnostics.step("心跳", "✅ 租约已续期"); } catch (Exception error) { if (stopping) return; Diagnostics.fail("心跳", error); stopping = true; cancelProbe(); tasks.execute(() -> { update(3, "授权续租失败，已断开；请复制诊断"); shutdown(); retry(error, attempt, node); stopSelf(); }); } }, 15, 15, TimeUnit.SECONDS);
            // Checks the lease every 500 ms from the start. On expiry it closes the tunnel and
            // stops the core right on this thread, so traffic ends even while the tasks thread is
            // still busy inside connect; the rest of the teardown is queued.
            guard = leaseGuard.scheduleWithFixedDelay(() -> { if (!stopping && !holder.leaseValid()) { stopping = true; Diagnostics.step("租约", "❌ 授权已超时"); closeTun(); Mobilecore.stop(); tasks.execute(() -> { update(3, "授权已超时，已安全断开"); shutdown(); stopSelf(); }); } }, 0, 500, TimeUnit.MILLISECONDS);
            // The first node is the default; an empty node list throws here and the attempt fails
            // at this stage.
            stage = "生成配置"; Diagnostics.step(stage, "⏳ 生成正式 AnyTLS 配置"); String access = session.getJSONObject("access").toString(); JSONArray nodes = new JSONObject(Mobilecore.validateAccess(access)).getJSONArray("nodes"); JSONObject selected = nodes.getJSONObject(0);
            // Hands each node's four credential fields to Diagnostics.secret; optString gives an
            // empty string for a missing key.
            for (int i = 0; i < nodes.length(); i++) for (String key : new String[]{"password", "uuid", "publicKey", "shortId"}) Diagnostics.secret(nodes.getJSONObject(i).optString(key));
            // A requested node id replaces the default only on an exact match, so an empty or
            // unknown id keeps the first node. The chosen id is saved so the next start uses it.
            for (int i = 0; i < nodes.length(); i++) if (nodes.getJSONObject(i).getString("id").equals(node)) { selected = nodes.getJSONObject(i); break; } new RouteRepository(this).save(access); SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE); settings.edit().putString("selected", selected.getString("id")).apply();
            // Settings that were never saved default to smart mode, an empty bypass list and IPv6
            // off.
            String config = MobileConfig.build(access, selected.getString("id"), settings.getString("mode", "smart"), settings.getString("bypass", "[]"), settings.getBoolean("ipv6", false)); Diagnostics.step(stage, "✅ AnyTLS / DNS代理 / 控制请求直连");
            stage = "校验配置"; Diagnostics.step(stage, "⏳ sing-box 校验"); Mobilecore.checkConfiguration(config); Diagnostics.step(stage, "✅ 配置有效");
            // Core data goes under the no-backup files directory, and its temporary data under the
            // cache directory.
            File filesDirectory = new File(getNoBackupFilesDir(), "core"); Mobilecore.setup(filesDirectory.getAbsolutePath(), new File(filesDirectory, "work").getAbsolutePath(), new File(getCacheDir(), "core").getAbsolutePath());
            // Registered before the core starts, so changes during startup still reach it. The
            // request admits only non-VPN networks with internet, so this service's own tunnel
            // never triggers it.
            monitor = new ConnectivityManager.NetworkCallback() { @Override public void onAvailable(Network network) { networkChanged(); } @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { networkChanged(); } @Override public void onLost(Network network) { networkChanged(); } }; connectivity.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), monitor);
            // The core calls openTun during start, and a stop that arrived during that call is
            // caught by the check that follows.
            stage = "启动内核"; Diagnostics.step(stage, "⏳ 启动 sing-box " + Mobilecore.coreVersion()); Mobilecore.start(config, this); Diagnostics.step(stage, "✅ 内核启动成功"); if (stopping) throw new IOException("连接已取消");
            // An empty expectedExitIP skips the exit comparison; Google must still answer through
            // the tunnel before the state becomes 2.
            stage = "出口验证"; Diagnostics.step(stage, "⏳ 经 VPN 验证出口和 Google"); String current = probe(); String expected = selected.optString("expectedExitIP"); if (!expected.isEmpty() && !expected.equals(current)) throw new IOException("VPN出口不匹配"); verifyGoogle(); if (stopping) throw new IOException("连接已取消"); Diagnostics.step(stage, "✅ VPN出口正确 / Google HTTP 204"); update(2, "已连接，Google验证通过"); showNotification("已连接，Google验证通过");
        } catch (Exception error) { Diagnostics.fail(stage, error); if (!stopping) { update(3, error instanceof DeviceClient.ApiException ? error.getMessage() : ConnectionFailure.display(ConnectionFailure.from(stage, error))); retry(error, attempt, node); } } finally { if (state != 2) { shutdown(); stopSelf(); } } }
    /**
     * Retries only network errors, only for attempts 0 and 1, and only with autoReconnect on:
     * attempt 0 fails, then 1 runs, then 2, and then it stops. After 8 seconds it checks again
     * that a connection is still wanted, the generation has not moved, the state is still failed
     * and VPN consent is still held. It uses the application context because this service has
     * stopped by then.
     */
    private void retry(Throwable error, int attempt, String node) { if (retryable(error) && attempt < 2 && getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("autoReconnect", false)) { Context context = getApplicationContext(); long generation = connectionGeneration; Diagnostics.step("重连", "⏳ 网络失败，8秒后重试 " + (attempt + 1) + "/2"); new Handler(Looper.getMainLooper()).postDelayed(() -> { SharedPreferences settings = context.getSharedPreferences("preferences", MODE_PRIVATE); if (!settings.getBoolean("connectionWanted", false) || settings.getLong("connectGeneration", 0) != generation || state != 3 || VpnService.prepare(context) != null) return; try { context.startForegroundService(new Intent(context, TunnelService.class).putExtra("node", node).putExtra("attempt", attempt + 1)); } catch (Exception exception) { Diagnostics.fail("重连", exception); } }, 8000); } }
    /**
     * Walks at most five links of the cause chain. An ApiException anywhere within those five
     * vetoes the retry, even when a socket error is also present.
     */
    static boolean retryable(Throwable error) { boolean network = false; Throwable cause = error; for (int depth = 0; cause != null && depth < 5; depth++, cause = cause.getCause()) { if (cause instanceof DeviceClient.ApiException) return false; if (cause instanceof SocketTimeoutException || cause instanceof UnknownHostException || cause instanceof ConnectException || cause instanceof SocketException) network = true; } return network; }
    /**
     * Polls the default network up to 50 times, 100 ms apart, which is about 5 seconds, for it to
     * become the VPN. The wait ends early once stopping is set.
     */
    private HttpURLConnection vpnRequest(String address) throws Exception { Network active = null; for (int retry = 0; retry < 50 && !stopping; retry++) { Network candidate = connectivity.getActiveNetwork(); NetworkCapabilities capabilities = candidate == null ? null : connectivity.getNetworkCapabilities(candidate); if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) { active = candidate; break; } Thread.sleep(100); }
        // The connection is opened on the VPN network with no proxy, so the check goes through the
        // tunnel. Redirects are not followed, so a redirect shows up as a non-matching status.
        if (active == null) throw new IOException("系统默认网络未切换到VPN"); HttpURLConnection connection = (HttpURLConnection) active.openConnection(new URL(address), Proxy.NO_PROXY); connection.setConnectTimeout(12000); connection.setReadTimeout(15000); connection.setInstanceFollowRedirects(false); probeConnection = connection; return connection; }
    /**
     * Only status 204 passes, so a captive or rewriting path that answers 200 counts as a failure.
     */
    private void verifyGoogle() throws Exception { HttpURLConnection connection = vpnRequest("https://www.google.com/generate_204"); try { int status = connection.getResponseCode(); if (status != 204) throw new IOException("Google出口验证 HTTP " + status); } finally { probeConnection = null; connection.disconnect(); } }
    /**
     * Runs on its own thread because the tasks thread may be blocked inside a probe. Disconnecting
     * the probe, closing the tunnel and stopping the core make connect fail fast.
     */
    private void cancelProbe() {
        new Thread(() -> { HttpURLConnection connection = probeConnection; if (connection != null) connection.disconnect(); closeTun(); Mobilecore.stop(); }, "mll-cancel").start(); }
    /**
     * 1024 is passed to PortalClient.read with the body. The regular expression accepts 3 to 64
     * characters of hex digits, colons and dots, which covers IPv4 and IPv6 text forms.
     */
    private String probe() throws Exception { HttpURLConnection connection = vpnRequest("https://api.ipify.org?format=json"); try { if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Network verification failed"); String ip = new JSONObject(PortalClient.read(connection.getInputStream(), 1024)).getString("ip"); if (!ip.matches("[0-9a-fA-F:.]{3,64}")) throw new IOException("Invalid verification response"); return ip; } finally { probeConnection = null; connection.disconnect(); } }
    /**
     * Every call reuses channel vpn and id 10, so it updates the single foreground notification.
     * Its disconnect action sends STOP back to onStartCommand. From API 34 on, a foreground
     * service type must be passed.
     */
    private void showNotification(String text) { NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); manager.createNotificationChannel(new NotificationChannel("vpn", "VPN连接状态", NotificationManager.IMPORTANCE_LOW)); PendingIntent main = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, TunnelService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); Notification notification = new Notification.Builder(this, "vpn").setContentTitle("美连连").setContentText(text).setSmallIcon(R.drawable.ic_vpn_status).setContentIntent(main).setOngoing(true).addAction(new Notification.Action.Builder(null, "断开", stop).build()).build(); if (Build.VERSION.SDK_INT >= 34) startForeground(10, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE); else startForeground(10, notification); }
    /**
     * Synchronized because the guard thread, the cancel thread and the tasks thread can all call
     * it.
     */
    protected synchronized void closeTun() { try { if (tun != null) tun.close(); } catch (IOException ignored) {} tun = null; }
    /**
     * Timers are cancelled first so neither fires during teardown; then the tunnel and core stop,
     * the session ends and the callback is removed. A failed state is kept so its message stays
     * visible; any other state goes back to idle.
     */
    private void shutdown() { if (pulse != null) { pulse.cancel(true); pulse = null; } if (guard != null) { guard.cancel(true); guard = null; } closeTun(); Mobilecore.stop(); if (device != null) { device.disconnect(); device = null; } if (monitor != null) { try { connectivity.unregisterNetworkCallback(monitor); } catch (Exception ignored) {} monitor = null; } stopForeground(STOP_FOREGROUND_REMOVE); if (state != 3) update(0, "准备连接"); }
    /**
     * The system has withdrawn VPN permission, so a connection is no longer wanted and no retry
     * should follow.
     */
    @Override public void onRevoke() { getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("connectionWanted", false).apply(); stopping = true; tasks.execute(() -> { shutdown(); stopSelf(); }); }
    /**
     * The queued shutdown still runs, because tasks.shutdown lets queued work finish, while both
     * scheduled executors are stopped at once.
     */
    @Override public void onDestroy() { stopping = true; tasks.execute(this::shutdown); tasks.shutdown(); heartbeat.shutdownNow(); leaseGuard.shutdownNow(); super.onDestroy(); }
    /**
     * The core passes a long, which is narrowed to int; a false result becomes an exception so the
     * core does not use an unprotected socket.
     */
    @Override public void protect(long fd) throws Exception { if (!super.protect((int) fd)) throw new IOException("Unable to protect tunnel socket"); }
    /**
     * Builds the tunnel from the core's JSON: mtu, addresses4/6, routes4/6 and dns. It fails when
     * consent is missing, no DNS server is given or no underlying network exists. The descriptor
     * is kept in tun for closeTun, and its number is returned to the core.
     */
    @Override public long openTun(String options) throws Exception { Diagnostics.step("建立TUN", "⏳ 请求系统隧道"); try { if (VpnService.prepare(this) != null) throw new IOException("系统VPN授权缺失"); JSONObject config = new JSONObject(options); Builder builder = new Builder().setSession("美连连").setMtu(config.getInt("mtu")); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false); for (String familyName : new String[]{"addresses4", "addresses6"}) { JSONArray family = config.getJSONArray(familyName); for (int i = 0; i < family.length(); i++) { JSONObject address = family.getJSONObject(i); builder.addAddress(address.getString("address"), address.getInt("prefix")); } } for (String familyName : new String[]{"routes4", "routes6"}) { JSONArray family = config.getJSONArray(familyName); for (int i = 0; i < family.length(); i++) { JSONObject route = family.getJSONObject(i); builder.addRoute(route.getString("address"), route.getInt("prefix")); } } JSONArray dns = config.getJSONArray("dns"); if (dns.length() == 0) throw new IOException("内核未提供VPN DNS地址"); for (int i = 0; i < dns.length(); i++) builder.addDnsServer(dns.getString(i)); Network initial = underlying(); if (initial == null) throw new IOException("底层网络不可用"); builder.setUnderlyingNetworks(new Network[]{initial}); tun = builder.establish(); if (tun == null) throw new IOException("VpnService.Builder.establish returned null"); Diagnostics.step("建立TUN", "✅ 系统隧道建立成功"); return tun.getFd(); } catch (Exception error) { Diagnostics.fail("建立TUN", error); throw error; } }
    /**
     * Uses the active network when it is a non-VPN network with internet. Otherwise it scores the
     * candidates: 100 if validated plus 10 for Wi-Fi. A validated cellular network (100) beats an
     * unvalidated Wi-Fi network (10), and on a tie the first one found is kept.
     */
    private Network underlying() { Network current = connectivity.getActiveNetwork(); NetworkCapabilities activeCapabilities = current == null ? null : connectivity.getNetworkCapabilities(current); if (activeCapabilities != null && activeCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && activeCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return current; Network best = null; int score = -1; for (Network network : connectivity.getAllNetworks()) { NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network); if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) continue; int value = (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 100 : 0) + (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 10 : 0); if (value > score) { best = network; score = value; } } return best; }
    /**
     * With no network it reports an empty name and index -1. Underlying networks are updated only
     * once the tunnel exists, and errors are swallowed because this runs on the callback thread.
     */
    private void networkChanged() { try { Network best = underlying(); if (best == null) { Mobilecore.updateNetwork("", -1, false, false); return; } LinkProperties links = connectivity.getLinkProperties(best); NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(best); if (links == null || links.getInterfaceName() == null) return; NetworkInterface nic = NetworkInterface.getByName(links.getInterfaceName()); if (nic != null) Mobilecore.updateNetwork(nic.getName(), nic.getIndex(), capabilities != null && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED), false); if (tun != null) setUnderlyingNetworks(new Network[]{best}); } catch (Exception ignored) {} }
    /**
     * Uses the same choice as networkChanged and returns name, index and metered flag, or {}
     * whenever a step fails.
     */
    @Override public String defaultInterface() { try { Network best = underlying(); if (best != null) { LinkProperties links = connectivity.getLinkProperties(best); NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(best); if (links != null && links.getInterfaceName() != null) { NetworkInterface nic = NetworkInterface.getByName(links.getInterfaceName()); if (nic != null) return new JSONObject().put("name", nic.getName()).put("index", nic.getIndex()).put("expensive", capabilities != null && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)).toString(); } } } catch (Exception ignored) {} return "{}"; }
    /**
     * Skips interfaces that are down or loopback and strips a %zone suffix from addresses. Type is
     * 0 for names starting with wlan and 1 otherwise, and the dns list is always empty.
     */
    @Override public String interfaces() { JSONArray values = new JSONArray(); try { for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) { if (!nic.isUp() || nic.isLoopback()) continue; JSONArray addresses = new JSONArray(); for (InterfaceAddress address : nic.getInterfaceAddresses()) if (address.getAddress() != null) addresses.put(address.getAddress().getHostAddress().split("%")[0] + "/" + address.getNetworkPrefixLength()); values.put(new JSONObject().put("name", nic.getName()).put("index", nic.getIndex()).put("mtu", nic.getMTU()).put("addresses", addresses).put("dns", new JSONArray()).put("type", nic.getName().startsWith("wlan") ? 0 : 1)); } } catch (Exception ignored) {} return values.toString(); }
    @Override public boolean underExtension() { return false; }
}
