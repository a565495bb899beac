/*
 * The update flows: finding, downloading and installing a signed release through MainActivity, the
 * releases and files it must not offer or install, a server-required update blocking connections
 * until a newer build is installed, and the requirement and rollout rules they rest on.
 */
package com.teltetor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class UpdateTest extends AppTest {
    /**
     * An unclosed JSON prefix; each test appends its own last fields and the closing brace.
     */
    static final String RELEASE = "{\"packageName\":\"com.teltetor.mobile\",\"version\":\"0.3.2\",\"versionCode\":14,"
            + "\"file\":\"teltetor-0.3.2.apk\",";

    /**
     * By default the server offers 0.3.2 (versionCode 14), and finding it already records 14 as
     * minimumUsableVersionCode. Because the activity is paused, the finished download is announced
     * by notification 205. Tapping it opens MainActivity with INSTALL_ACTION. That activity starts
     * the package installer for a result, using a content URI from the updates provider that
     * serves the server's APK byte for byte. Cancelling the install leaves the prompt to update.
     */
    @Test public void findsDownloadsAndHandsTheReleaseToTheInstaller() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        see(first.get(), "发现新版本 0.3.2");
        assertEquals(14, app.getSharedPreferences("applicationUpdates", 0).getLong("minimumUsableVersionCode", 0));
        click(first.get(), "一键更新");
        first.pause();
        until(() -> ready() != null);
        see(first.get(), "点这里完成更新");
        assertEquals("点这里完成更新", shadowOf(ready()).getContentText());
        Intent tap = shadowOf(ready().contentIntent).getSavedIntent();
        assertTrue(shadowOf(ready().contentIntent).isActivityIntent());
        assertEquals(AppUpdateManager.INSTALL_ACTION, tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        first.stop().destroy();

        // Lets the app request package installs, so it goes straight to the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        IntentForResult[] installer = new IntentForResult[1];
        // The one-element array lets the lambda pass out what it polled.
        until(() -> (installer[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        Uri apk = installer[0].intent.getData();
        assertEquals(AppUpdateManager.REQUEST_INSTALL, installer[0].requestCode);
        assertEquals(Intent.ACTION_VIEW, installer[0].intent.getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].intent.getType());
        assertTrue(apk.toString(), apk.toString().startsWith("content://com.teltetor.mobile.updates/"));
        assertArrayEquals(Files.readAllBytes(Paths.get("target/standin/teltetor-0.3.2.apk")),
                app.getContentResolver().openInputStream(apk).readAllBytes());
        shadowOf(activity).receiveResult(installer[0].intent, Activity.RESULT_CANCELED, null);
        see(activity, "安装已取消，请更新后继续使用");
    }

    /** A release published after another was staged is downloaded and installed in its place. */
    @Test public void aLaterReleaseReplacesTheStagedOne() throws Exception {
        // After the 0.3.2 install is cancelled, stable.json is replaced. pause().resume() makes
        // the activity check again, and the installer then receives the 0.3.3 APK's bytes instead
        // of the staged 0.3.2.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        see(activity, "发现新版本 0.3.2");
        click(activity, "一键更新");
        IntentForResult[] installer = new IntentForResult[1];
        until(() -> (installer[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        shadowOf(activity).receiveResult(installer[0].intent, Activity.RESULT_CANCELED, null);
        data("releases/stable.json", "{\"packageName\":\"com.teltetor.mobile\",\"version\":\"0.3.3\",\"versionCode\":15,"
                + "\"file\":\"teltetor-0.3.3.apk\"}");
        controller.pause().resume();
        see(activity, "发现新版本 0.3.3");
        click(activity, "一键更新");
        until(() -> (installer[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertArrayEquals(Files.readAllBytes(Paths.get("target/standin/teltetor-0.3.3.apk")),
                app.getContentResolver().openInputStream(installer[0].intent.getData()).readAllBytes());
    }

    /** Stable is rolled out to nobody; internal.json offers the build only to eligible accounts. */
    @Test public void offersNothingToDevicesOutsideTheRollout() throws Exception {
        data("releases/stable.json", RELEASE + "\"rolloutPercent\":0}");
        data("releases/internal.json", RELEASE + "\"channel\":\"internal\"}");
        see(open(), "暂未发布可用更新");
        MainActivity demo = login("demo@example.com", "demo-password-1");
        see(open(), "暂未发布可用更新");
        click(demo, "退出登录");
        // 忘记密码 appearing shows the login form is back before the next account logs in.
        until(() -> screen(demo).contains("忘记密码"));
        login("tester@example.com", "tester-password-1");
        see(open(), "新版本 0.3.2");
    }

    @Test public void refusesAForgedManifestAndAnAlteredFile() throws Exception {
        // A fresh Ed25519 private key placed over the server's makes it sign with a key the app
        // does not accept, so the check fails.
        data("update-key.pem", Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate().getEncoded()));
        see(open(), "更新检查暂未完成，请重试");
        Files.delete(data.getRoot().toPath().resolve("update-key.pem"));
        // With the key file gone the manifest verifies, but a sha256 of 32 "ab" bytes does not
        // match the APK. The download fails, and neither the ready notification nor the installer
        // appears.
        data("releases/stable.json", RELEASE + "\"sha256\":\"" + "ab".repeat(32) + "\"}");
        MainActivity activity = open();
        see(activity, "新版本 0.3.2");
        click(activity, "一键更新");
        see(activity, "更新下载或校验未完成，点击重试");
        assertNull(ready());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test public void serverRequiredUpdateBlocksConnectingUntilANewerBuild() throws Exception {
        member();
        // With 0.4.0 required, login is refused with the update prompt, and the requirement is
        // recorded as 14, the offered release.
        data("settings.json", "{\"minimumClientVersion\":\"0.4.0\"}");
        MainActivity refused = open();
        type(refused, "邮箱", MEMBER);
        type(refused, "密码", PASSWORD);
        click(refused, "登录");
        see(refused, "需要更新，点击一键更新");
        assertEquals(14, app.getSharedPreferences("applicationUpdates", 0).getLong("minimumUsableVersionCode", 0));

        data("settings.json", "{}");
        // With the setting cleared, login succeeds, but connecting still starts no service while
        // the installed version is below 14. A service started directly ends in state 3 after it
        // has gone to the foreground with notification 10.
        MainActivity activity = login(MEMBER, PASSWORD);
        click(activity, "连接");
        assertNull(shadowOf(app).getNextStartedService());
        app.startForegroundService(new Intent(app, TunnelService.class));
        runServices();
        assertEquals(3, TunnelService.state);
        // Android ends an app whose service, started for the foreground, stops without going there.
        assertEquals(10, shadowOf(service.get()).getLastForegroundNotificationId());

        // Raising the installed versionCode to 14 meets the requirement, so 连接 starts the service
        // again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(14);
        click(activity, "连接");
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /**
     * With 13 and 0, minimumAfterServerRequest gives 14, one above the first argument; with 13 and
     * 20 it gives 20. blocks is true only while the first argument is below the second. In both
     * accept cases the result is the larger of the last two arguments: 15 over 14, and 20 over 15.
     */
    @Test public void requirementRules() {
        assertEquals(14, UpdateRequirement.minimumAfterServerRequest(13, 0));
        assertEquals(20, UpdateRequirement.minimumAfterServerRequest(13, 20));
        assertTrue(UpdateRequirement.blocks(13, 14));
        assertFalse(UpdateRequirement.blocks(14, 14));
        assertEquals(15, UpdateRequirement.accept(13, 14, 15));
        assertEquals(20, UpdateRequirement.accept(13, 20, 15));
    }

    /**
     * Across 1000 keys, stable at 0 % excludes a key even when the last flag is true, and stable
     * at 100 % includes it even when the flag is false. At 30 % each key gets the same answer when
     * asked twice, and between 251 and 349 keys are admitted. For internal the flag decides rather
     * than the percent: false at 100 without it, true at 0 with it.
     */
    @Test public void rolloutRules() throws Exception {
        int in = 0;
        for (int i = 0; i < 1000; i++) {
            String key = "installation-" + i;
            assertFalse(RolloutPolicy.eligible("stable", 0, key, true));
            assertTrue(RolloutPolicy.eligible("stable", 100, key, false));
            boolean partial = RolloutPolicy.eligible("stable", 30, key, false);
            assertEquals(partial, RolloutPolicy.eligible("stable", 30, key, false));
            if (partial) in++;
        }
        assertTrue(String.valueOf(in), in > 250 && in < 350);
        assertFalse(RolloutPolicy.eligible("internal", 100, "installation-0", false));
        assertTrue(RolloutPolicy.eligible("internal", 0, "installation-0", true));
    }

    private Notification ready() {
        // Notification 205 is the one that announces a downloaded update ready to install.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(205);
    }

    /**
     * Rethrows a timeout together with the whole screen text, so a failure shows what was visible
     * instead.
     */
    private static void see(Activity activity, String text) throws InterruptedException {
        try {
            until(() -> screen(activity).contains(text));
        } catch (AssertionError timeout) {
            throw new AssertionError("no " + text + " on the screen:\n" + screen(activity));
        }
    }
}
