/*
 * What every test of the app's flows starts from: the server stand-ins with the tests' own data on
 * top, a phone on validated Wi-Fi with VPN consent and notifications allowed, and helpers that
 * read and touch the screen and deliver the services the app starts, as Android would.
 */
package com.teltetor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.teltetor.mobilecore.Mobilecore;

import host.Device;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String MEMBER = "member@example.com", PASSWORD = "member-password-1";
    @Rule public final TemporaryFolder data = new TemporaryFolder();
    StandInServer server;
    Application app;
    ServiceController<TunnelService> service;

    @Before public void phone() throws Exception {
        server = StandInServer.start(Paths.get("stubs/server/data"), Paths.get("target/standin"), data.getRoot().toPath());
        app = RuntimeEnvironment.getApplication();
        Device.wifi();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TunnelService.state = 0;
        TunnelService.message = "准备连接";
        Mobilecore.stop();
        Diagnostics.clear();
    }

    @After public void stopService() {
        if (service != null) service.destroy();
    }

    /** Puts a data file of the tests' own over the stand-in's. */
    void data(String name, String json) throws Exception {
        Path file = data.getRoot().toPath().resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    /** An account whose membership is active, from the tests' data, and no newer release. */
    void member() throws Exception {
        data("accounts.json", "[{\"email\":\"" + MEMBER + "\",\"password\":\"" + PASSWORD
                + "\",\"name\":\"会员\",\"membershipUntil\":\"2099-01-01T00:00:00+00:00\"}]");
        data("releases/stable.json", "null");
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the app, logs in through the form and waits for the account view. */
    static MainActivity login(String email, String password) throws Exception {
        MainActivity activity = open();
        type(activity, "邮箱", email);
        type(activity, "密码", password);
        click(activity, "登录");
        until(() -> screen(activity).contains("账户：" + email));
        return activity;
    }

    /** Every visible text on the screen (an empty field's hint), one a line. */
    static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView shown = (TextView) view;
            text.append(shown.getText().length() > 0 ? shown.getText() : String.valueOf(shown.getHint())).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
    }

    static View find(View view, String text) {
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no " + text + " on the screen:\n" + screen(activity));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, String hint, String value) {
        ((EditText) find(activity.getWindow().getDecorView(), hint)).setText(value);
    }

    /** Hands the services the app started to one TunnelService, a new one after it stopped itself. */
    void runServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (service == null) service = Robolectric.buildService(TunnelService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
    }
}
