/*
 * Handles the boot-completed broadcast. If the user opted in to launch at boot, it either restarts
 * the tunnel service for the saved node or posts a notification asking the user to open the app.
 * The direct restart happens only when auto-connect is on, a device session is stored and VPN
 * consent is already held. If any of those checks fails, or the service start throws, control
 * falls through to the notification.
 */
package com.teltetor.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;

public final class BootReceiver extends BroadcastReceiver{
  @Override public void onReceive(Context context,Intent intent){
    if(!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))return;
    SharedPreferences preferences=context.getSharedPreferences("preferences",Context.MODE_PRIVATE);
    if(!preferences.getBoolean("launchAtBoot",false))return;
    // VpnService.prepare returns null only when consent is already granted; without it no tunnel
    // can start unattended, so the notification path runs instead.
    if(preferences.getBoolean("autoConnect",false)&&new DeviceClient(context).loggedIn()&&VpnService.prepare(context)==null)try{
      preferences.edit().putBoolean("connectionWanted",true).apply();
      context.startForegroundService(new Intent(context,TunnelService.class).putExtra("node",preferences.getString("selected","")));
      // Returning here skips the reminder notification once the service start has been requested.
      return;
    }catch(Exception error){Diagnostics.fail("开机连接",error);}
    NotificationManager manager=context.getSystemService(NotificationManager.class);
    // The channel must exist before notify on this platform level; creating it again with the same
    // id on later boots is harmless.
    manager.createNotificationChannel(new NotificationChannel("boot","启动提醒",NotificationManager.IMPORTANCE_DEFAULT));
    // From API 33 an ungranted POST_NOTIFICATIONS permission means the notification would be
    // dropped, so the receiver stops here.
    if(Build.VERSION.SDK_INT>=33&&context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)return;
    PendingIntent pending=PendingIntent.getActivity(context,30,new Intent(context,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    // Reusing id 30 replaces any earlier boot reminder instead of stacking a new one.
    manager.notify(30,new Notification.Builder(context,"boot").setSmallIcon(R.drawable.ic_vpn_status).setContentTitle("美连连已准备好").setContentText("点击打开应用，确认会员与VPN授权后连接").setContentIntent(pending).setAutoCancel(true).build());
  }
}
