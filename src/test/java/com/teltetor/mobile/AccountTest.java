/*
 * The account flows through MainActivity against the server stand-ins: open, log in, reset a
 * password, plans and price, devices, log out.
 */
package com.teltetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends AppTest {
    static final String DEMO = "demo@example.com", DEMO_PASSWORD = "demo-password-1";

    @Test public void opensOnTheLoginFormThenOnTheStoredAccount() throws Exception {
        String first = screen(open());
        for (String text : new String[]{"准备连接", "邮箱", "密码", "登录", "注册", "忘记密码"})
            assertTrue(text, first.contains(text));
        login(DEMO, DEMO_PASSWORD);
        String again = screen(open());
        assertTrue(again.contains("账户：" + DEMO) && again.contains("退出登录") && !again.contains("忘记密码"));
    }

    @Test public void wrongPasswordShowsTheServersText() throws Exception {
        MainActivity activity = open();
        type(activity, "邮箱", DEMO);
        type(activity, "密码", "wrong-password");
        click(activity, "登录");
        until(() -> screen(activity).contains("邮箱或密码错误"));
        assertFalse(new DeviceClient(app).loggedIn());
    }

    @Test public void requestsAPasswordReset() throws Exception {
        MainActivity activity = open();
        type(activity, "邮箱", DEMO);
        click(activity, "忘记密码");
        until(() -> screen(activity).contains("重置密码邮件已发送"));
        assertTrue(server.records.contains("forgot " + DEMO));
    }

    @Test public void listsPlansAndQuotesWithACoupon() throws Exception {
        MainActivity activity = login(DEMO, DEMO_PASSWORD);
        click(activity, "套餐与价格");
        until(() -> screen(activity).contains("专业版 · 月付 ¥45 · 季付 ¥126 · 年付 ¥450"));
        choose(activity, "专业版");
        choose(activity, "季付");
        type(activity, "优惠码（可选）", "pro30");
        click(activity, "获取报价");
        until(() -> screen(activity).contains("原价 ¥126，优惠 ¥37，应付 ¥89"));
        type(activity, "优惠码（可选）", "NOPE");
        click(activity, "获取报价");
        until(() -> screen(activity).contains("优惠码无效"));
    }

    @Test public void removesAnotherDeviceWhoseSessionEnds() throws Exception {
        String other = call("login/", new JSONObject().put("email", DEMO).put("password", DEMO_PASSWORD)
                .put("deviceId", "other-phone").put("platform", "android"), "").getJSONObject("data").getString("sessionToken");
        MainActivity activity = login(DEMO, DEMO_PASSWORD);
        click(activity, "我的设备");
        until(() -> screen(activity).contains("本机") && screen(activity).contains("移除"));
        click(activity, "移除");
        until(() -> screen(activity).contains("本机") && !screen(activity).contains("移除"));
        assertEquals(401, call("devices/", null, other).getInt("status"));
    }

    @Test public void logsOut() throws Exception {
        MainActivity activity = login(DEMO, DEMO_PASSWORD);
        click(activity, "退出登录");
        until(() -> screen(activity).contains("忘记密码"));
        assertFalse(new DeviceClient(app).loggedIn());
        assertTrue(server.records.stream().anyMatch(record -> record.startsWith("logout " + DEMO)));
    }

    private static void choose(MainActivity activity, String prefix) {
        for (View view : radios(activity.content)) if (((RadioButton) view).getText().toString().startsWith(prefix)) {
            view.performClick();
            return;
        }
        throw new AssertionError("no " + prefix);
    }

    private static java.util.List<View> radios(View view) {
        java.util.List<View> found = new java.util.ArrayList<>();
        if (view instanceof RadioButton) found.add(view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(radios(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    /** Another phone calling the device API: the reply, with its status under "status". */
    static JSONObject call(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://service.example/api/client/" + path).openConnection();
        connection.setRequestProperty("User-Agent", "Teltetor-Android/0.3.1");
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int status = connection.getResponseCode();
        return new JSONObject(PortalClient.read(status >= 400 ? connection.getErrorStream() : connection.getInputStream(), 65536))
                .put("status", status);
    }
}
