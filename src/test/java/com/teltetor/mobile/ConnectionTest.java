/*
 * The connection jobs through MainActivity, TunnelService and BootReceiver as the app joins them.
 */
package com.teltetor.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.junit.Test;

public class ConnectionTest extends AppTest {
    @Test public void connectsAndDisconnects() throws Exception {
        member();
        MainActivity activity = login(MEMBER, PASSWORD);
        click(activity, "连接");
        runServices();
        until(() -> TunnelService.state == 2);
        until(() -> screen(activity).contains("已连接，Google验证通过"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size() > 0);
        click(activity, "断开");
        runServices();
        until(() -> screen(activity).contains("准备连接") && server.records.stream().anyMatch(r -> r.startsWith("disconnect " + MEMBER)));
    }
}
