/*
 * Keeps the installed app on a newer signed release by fetching a release manifest from one fixed
 * HTTPS origin, saving the newest version code as a minimum usable version, downloading the APK
 * into the cache, checking its hash, identity and signers, and handing it to the system installer.
 * Network and file work runs on one worker thread, and results are applied on the main thread
 * through post, which drops them once the activity is finishing or the manager is closed. The
 * flags checking, downloading, installValidation and installerLaunched keep check, beginDownload
 * and completeUpdate from starting while another phase runs. The host must register a callback
 * with onChanged and forward onResume, onPause, onActivityResult and close.
 */
package com.teltetor.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.teltetor.mobilecore.Mobilecore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

final class AppUpdateManager {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    static final int REQUEST_INSTALL_PERMISSION=103, REQUEST_INSTALL=104;
    /**
     * Action set on the intent that the ready notification opens MainActivity with.
     */
    static final String INSTALL_ACTION="com.teltetor.mobile.COMPLETE_UPDATE";
    /**
     * 250 MiB, which is 262,144,000 bytes, the largest size a manifest may declare.
     */
    private static final long MAX_APK_BYTES=250*1024*1024;
    /**
     * 15 minutes, which is 900,000 ms, between automatic checks; checks requested explicitly
     * ignore it.
     */
    private static final long CHECK_INTERVAL_MS=15*60*1000;
    /**
     * The update server, one setting with its signing key: open, Release.parse and
     * DeviceClient.directURL compare URL authorities against this origin.
     */
    static final String ORIGIN=System.getProperty("teltetor.updates.origin","https://203.0.113.10:9443");
    /**
     * Public key text passed with every manifest body to Mobilecore.verifySignedRelease.
     */
    private static final String KEY=System.getProperty("teltetor.updates.key","""
            -----BEGIN PUBLIC KEY-----
            MCowBQYDK2VwAyEAeAzDeDYkjLHrVIReRL6l7d57ZZP1Ojtq1xgcCoyYJDI=
            -----END PUBLIC KEY-----
            """);

    private final Activity activity;
    private final SharedPreferences preferences;
    /**
     * A single thread, so checks, validations and downloads queue behind each other and never
     * overlap.
     */
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Reset by beginDownload, set by close, and polled between download chunks and after slow
     * steps.
     */
    private final AtomicBoolean cancelDownload=new AtomicBoolean();
    /**
     * Holds the open request so close can disconnect it and unblock a worker stuck in a read.
     */
    private final AtomicReference<HttpURLConnection>activeConnection=new AtomicReference<>();
    /**
     * A no-op default, so announce is harmless before onChanged is called.
     */
    private Runnable changed=() -> {
    };
    /**
     * Volatile because the worker touches these: it reads closed in the download loop and writes
     * checked, and checking is cleared in the worker's finally block.
     */
    private volatile boolean closed, checking, downloading, checked;
    private boolean foreground;
    /**
     * Main-thread state for the install flow: an install the user asked for, a trip to the
     * permission settings page, and the system installer being open.
     */
    private boolean pendingInstallRequest, waitingForInstallPermission, installerLaunched, installValidation;
    /**
     * Zero means no check yet; onActivityResult resets it so the next onResume checks at once.
     */
    private long lastCheckElapsed;
    private String status="启动时自动检查更新";
    private Release latest;
    /**
     * Set only after verifyApk accepted the file, and ready requires it together with latest.
     */
    private File pendingApk;

    AppUpdateManager(Activity activity) {
        this.activity=activity;
        // Same preferences file that the static requiresUpdate reads.
        preferences=activity.getSharedPreferences("applicationUpdates", Context.MODE_PRIVATE);
    }

    String status() {
        // While the installed build is blocked and no release is known, the blocking text
        // replaces whatever the last operation reported.
        return requiresUpdate(activity)&&latest==null?"需要更新，点击一键更新":status;
    }

    void onChanged(Runnable changed) {
        this.changed=changed;
    }

    boolean visible() {
        return latest!=null||requiresUpdate(activity);
    }

    boolean ready() {
        return pendingApk!=null&&latest!=null;
    }

    boolean inProgress() {
        // installerLaunched stays true until onActivityResult sees the install request code.
        return checking||downloading||installValidation||installerLaunched;
    }

    String availableVersion() {
        return latest==null?"":latest.version;
    }

    private void announce() {
        changed.run();
    }

    /**
     * With no verified APK, records the request and downloads the known release, or runs a forced
     * check whose success path downloads and calls back here in the foreground. With an APK,
     * re-fetches the manifest on the worker and requires an unchanged rollout before installing.
     */
    void completeUpdate() {
        if(closed||!alive()||installerLaunched||downloading||installValidation)return;
        if(!ready()){
            pendingInstallRequest=true;
            if(latest!=null)beginDownload(latest);
            else check(true);
            return;
        }
        installValidation=true;
        status="正在重新核对推送资格…";
        announce();
        worker.execute(() -> {
            try{
                Release remote=fetchRelease();
                // The staged release must still be served unchanged, for example a manifest now
                // naming versionCode 13 while 12 is staged throws, so a paused or replaced rollout
                // is not installed.
                if(remote==null||latest==null||remote.versionCode!=latest.versionCode
                        ||!remote.sha256.equals(latest.sha256)||remote.size!=latest.size)
                    throw new Exception("推送已暂停或更改");
                verifyApk(pendingApk, remote);
                post(() -> {
                    installValidation=false;
                    pendingInstallRequest=true;
                    requestInstall();
                    announce();
                });
            }catch(Exception exception){
                Diagnostics.fail("更新安装校验", exception);
                post(() -> {
                    installValidation=false;
                    // Dropping both makes ready false, so the next tap starts over with a forced
                    // check.
                    pendingApk=null;
                    latest=null;
                    cancelNotification();
                    status="推送已暂停或检查失败，请稍后重试";
                    announce();
                });
            }
        });
    }

    /**
     * Compares the installed versionCode with the stored minimumUsableVersionCode, which is 0 when
     * never stored, through UpdateRequirement.blocks; any failure, such as a package lookup error,
     * counts as blocked.
     */
    static boolean requiresUpdate(Context context) {
        try{
            long current=context.getPackageManager().getPackageInfo(context.getPackageName(),0)
                    .getLongVersionCode();
            long requirement=context.getSharedPreferences("applicationUpdates",Context.MODE_PRIVATE)
                    .getLong("minimumUsableVersionCode", 0);
            return UpdateRequirement.blocks(current,requirement);
        }catch(Exception exception){
            return true;
        }
    }

    void onLogin() {
        checked=false;
        // A requested check, so the 15-minute interval never delays the check after a login.
        check(true);
    }

    /**
     * When the installed build is blocked, updates the status, starts a forced check and returns
     * false so the caller holds off connecting.
     */
    boolean allowConnection() {
        if(!requiresUpdate(activity))return true;
        status="需要更新，点击一键更新";
        announce();
        check(true);
        return false;
    }

    String installedVersion() {
        try{
            return installedPackage().versionName;
        }catch(Exception ignored){
            return "—";
        }
    }

    /**
     * A return from the permission screen takes precedence over an interrupted install request;
     * the final interval-limited check then returns at once if either of them started work.
     */
    void onResume() {
        foreground=true;
        if(waitingForInstallPermission)resumePendingInstall();
        else if(pendingInstallRequest)completeUpdate();
        check(false);
    }

    void onPause() {
        foreground=false;
    }

    /**
     * Sets closed first so loops and posted results stop, disconnects the open request to unblock
     * a read, drops queued main-thread work and interrupts the worker; nothing reopens the
     * manager.
     */
    void close() {
        closed=true;
        cancelDownload.set(true);
        HttpURLConnection connection=activeConnection.getAndSet(null);
        if(connection!=null)connection.disconnect();
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }

    /**
     * Returns without work while any other phase is running; requested checks skip only the
     * interval test.
     */
    void check(boolean requested) {
        if(closed||checking||installerLaunched||downloading||installValidation)return;
        long now=SystemClock.elapsedRealtime();
        // For example, a last check at 1,000,000 ms and now 1,600,000 ms gives 600,000, under
        // 900,000, so an automatic check is skipped.
        if(!requested&&lastCheckElapsed!=0&&now-lastCheckElapsed<CHECK_INTERVAL_MS)return;
        lastCheckElapsed=now;
        checking=true;
        status="正在检查更新…";
        announce();
        worker.execute(() -> {
            try{
                Release release=fetchRelease();
                long currentCode=installedPackage().getLongVersionCode();
                checked=true;
                // Only a strictly higher versionCode counts, so an equal one falls to the
                // up-to-date branch.
                boolean needsUpdate=release!=null&&release.versionCode>currentCode;
                if(needsUpdate){
                    // Persist the newer requirement so older builds stay blocked until updated.
                    long highest=UpdateRequirement.accept(currentCode,
                            preferences.getLong("highestVerifiedVersionCode",0),release.versionCode);
                    // The stored minimum never decreases, for example stored 14 and release 12
                    // keeps 14, and commit is synchronous so a failed write aborts before the UI
                    // ever learns of the release.
                    boolean stored=preferences.edit().putLong("highestVerifiedVersionCode",highest)
                            .putLong("minimumUsableVersionCode",Math.max(
                                    release.versionCode,preferences.getLong("minimumUsableVersionCode",0)))
                            .commit();
                    if(!stored)throw new Exception("无法保存版本要求");
                    post(() -> {
                        // An APK staged for another release is dropped, so ready turns false and
                        // the next tap downloads this one instead of failing its check.
                        if(pendingApk!=null&&(latest.versionCode!=release.versionCode
                                ||!latest.sha256.equals(release.sha256))){pendingApk=null;cancelNotification();}
                        latest=release;
                        status="发现新版本 "+release.version;
                        announce();
                        // Continues a one-tap update that began before any release was known.
                        if(pendingInstallRequest)beginDownload(release);
                    });
                }
                else post(() -> {
                    latest=null;
                    pendingApk=null;
                    cancelNotification();
                    // Blocked with nothing installable, no eligible release, or already current.
                    status=requiresUpdate(activity)?"已确认需要新版，当前暂无可安装更新，请重试"
                            :release==null?"暂未发布可用更新":"当前已是最新版本";
                    announce();
                });
            }catch(Exception exception){
                Diagnostics.fail("更新检查", exception);
                post(() -> {
                    status=requiresUpdate(activity)?"需要更新，点击一键更新":"更新检查暂未完成，请重试";
                    announce();
                });
            }finally{
                // Runs on every outcome, so a failed check never leaves later checks locked out.
                checking=false;
            }
        });
    }

    /**
     * Eligibility and the bucket key come from DeviceClient; for example, stable 10 and internal
     * 12 yield internal, internal 9 yields stable, and no stable with internal 12 yields internal.
     */
    private Release fetchRelease() throws Exception {
        DeviceClient device=new DeviceClient(activity);
        boolean internal=device.internalUpdateEligibility();
        String bucketKey=device.updateDeviceId();
        Release stable=fetchChannel("stable",bucketKey,internal);
        if(!internal)return stable;
        // An internal build is preferred only when it is newer than the stable one.
        Release internalRelease=fetchChannel("internal",bucketKey,true);
        return internalRelease!=null&&(stable==null||internalRelease.versionCode>stable.versionCode)?internalRelease:stable;
    }

    /**
     * Only stable falls back from the v2 path to the v1 path when v2 answers 404, and a release
     * that RolloutPolicy.eligible rejects comes back as null, exactly like an absent one.
     */
    private Release fetchChannel(String channel,String bucketKey,boolean internal)
            throws Exception {
        Release release=fetchDocument("/v2/releases/android/universal/"+channel,channel);
        if(release==null&&"stable".equals(channel))
            release=fetchDocument("/v1/releases/android/universal","stable");
        boolean eligible=release!=null&&RolloutPolicy.eligible(
                release.channel,release.rolloutPercent,bucketKey,internal);
        return eligible?release:null;
    }

    /**
     * A 404 means no release and returns null; any other non-200 status or a declared length above
     * 1,500,000 throws, while an unknown length of -1 passes and the same limit is handed to
     * PortalClient.read.
     */
    private Release fetchDocument(String path,String expectedChannel) throws Exception {
        HttpURLConnection connection=open(new URL(ORIGIN+path));
        activeConnection.set(connection);
        connection.setRequestProperty("Accept", "application/json");
        try{
            int code=connection.getResponseCode();
            if(code==404)return null;
            if(code!=HttpURLConnection.HTTP_OK||connection.getContentLengthLong()>1500000)
                throw new Exception("更新服务暂不可用");
            String body;
            try(InputStream input=connection.getInputStream()){
                body=PortalClient.read(input,1500000);
            }
            // Only the string that Mobilecore.verifySignedRelease returns is parsed, never the raw
            // body.
            JSONObject verified=new JSONObject(Mobilecore.verifySignedRelease(body,KEY,"android","universal"));
            Release parsed=Release.parse(verified,activity.getPackageName());
            // A document whose channel differs from the path it was requested under is rejected
            // rather than skipped.
            if(!expectedChannel.equals(parsed.channel))throw new Exception("更新渠道不匹配");
            return parsed;
        }finally{
            // compareAndSet clears the shared slot only if it still holds this request.
            activeConnection.compareAndSet(connection,null);
            connection.disconnect();
        }
    }

    /**
     * Refuses any URL other than https on the fixed authority, or any that carries user info, a
     * fragment or a query; manifests and APK downloads both pass through here.
     */
    private HttpURLConnection open(URL url) throws Exception {
        if(!"https".equals(url.getProtocol())||!ORIGIN.equals("https://"+url.getAuthority())
                ||url.getUserInfo()!=null||url.getRef()!=null||url.getQuery()!=null)
            throw new Exception("更新地址不受信任");
        HttpURLConnection connection=DeviceClient.directURL(activity,url);
        // With redirects off, a redirect status simply fails the 200 checks instead of reaching
        // another host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        // Identity encoding keeps the received bytes equal to what size and sha256 describe.
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    private void beginDownload(Release release) {
        if(closed||downloading||installerLaunched)return;
        downloading=true;
        cancelDownload.set(false);
        status="正在下载更新…";
        announce();
        worker.execute(() -> {
            File staged=null;
            try{
                File root=new File(activity.getCacheDir(),"updates");
                if(!root.isDirectory()&&!root.mkdirs())throw new Exception("无法创建更新缓存");
                // The name joins versionCode and hash, for example 12 followed by the 64-character
                // hash, so a cached file from another release never matches.
                File apk=new File(root,release.versionCode+"-"+release.sha256+".apk");
                // A cached file of matching size and hash skips the network but is still checked
                // by verifyApk.
                if(apk.isFile()&&hasDigest(apk,release)){
                    verifyApk(apk,release);
                    // Checked again after the slow verification so a cancelled or closed manager
                    // publishes nothing.
                    if(cancelDownload.get()||closed)throw new InterruptedException();
                    post(() -> {
                        downloading=false;
                        pendingApk=apk;
                        latest=release;
                        status="点这里完成更新";
                        announce();
                        notifyReady();
                        if(pendingInstallRequest&&foreground)completeUpdate();
                    });
                    return;
                }
                // For example, a 100 MiB release needs at least 102 MiB usable in the cache
                // directory.
                if(root.getUsableSpace()<release.size+2L*1024*1024)throw new Exception("存储空间不足");
                // Partial data lives under a temporary name, and the finally block deletes it
                // unless it was renamed.
                staged=File.createTempFile("download-", ".part", root);
                download(release, staged);
                if(cancelDownload.get()||closed)throw new InterruptedException();
                // renameTo is not guaranteed to replace an existing target, so a stale file is
                // removed first.
                if(apk.exists()&&!apk.delete())throw new Exception("无法整理更新缓存");
                if(!staged.renameTo(apk))throw new Exception("无法保存更新文件");
                // Cleared so the finally block does not delete the renamed APK.
                staged=null;
                verifyApk(apk,release);
                if(cancelDownload.get()||closed)throw new InterruptedException();
                post(() -> {
                    downloading=false;
                    pendingApk=apk;
                    latest=release;
                    status="点这里完成更新";
                    announce();
                    notifyReady();
                    // Installs straight away only if the user already asked and the activity is in
                    // front; otherwise the notification waits for a tap.
                    if(pendingInstallRequest&&foreground)completeUpdate();
                });
            }catch(Exception exception){
                Diagnostics.fail("更新下载校验", exception);
                post(() -> {
                    downloading=false;
                    // latest is kept, so a tap retries the download through completeUpdate.
                    status="更新下载或校验未完成，点击重试";
                    announce();
                });
            }finally{
                if(staged!=null&&staged.isFile())staged.delete();
            }
        });
    }

    private void download(Release release, File output) throws Exception {
        HttpURLConnection connection=open(release.url);
        activeConnection.set(connection);
        long started=SystemClock.elapsedRealtime();
        MessageDigest digest=MessageDigest.getInstance("SHA-256");
        try{
            if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK)
                throw new Exception("下载暂不可用");
            long advertised=connection.getContentLengthLong();
            // An unknown length of -1 is allowed; the loop and the final check enforce the size.
            if(advertised>=0&&advertised!=release.size)throw new Exception("下载大小不匹配");
            String encoding=connection.getContentEncoding();
            if(encoding!=null&&!encoding.equalsIgnoreCase("identity"))
                throw new Exception("下载编码无效");
            long total=0;
            try(InputStream input=connection.getInputStream();
                FileOutputStream stream=new FileOutputStream(output)){
                byte[] buffer=new byte[64*1024];
                long lastUiElapsed=0;
                int read;
                while((read=input.read(buffer))!=-1){
                    // Also stops on a thread interrupt, which shutdownNow in close delivers.
                    if(cancelDownload.get()||closed||Thread.currentThread().isInterrupted())
                        throw new InterruptedException();
                    // An overall 15-minute limit, separate from the 20-second per-read timeout.
                    if(SystemClock.elapsedRealtime()-started>15*60*1000)throw new Exception("下载超时");
                    total+=read;
                    // Stops as soon as the body runs past the declared size instead of writing it
                    // all.
                    if(total>release.size)throw new Exception("下载大小不匹配");
                    stream.write(buffer,0,read);
                    digest.update(buffer,0,read);
                    long elapsed=SystemClock.elapsedRealtime();
                    // Progress is posted at most every 250 ms, and starting at 0 makes the first
                    // chunk post; for example, 50 MiB of 200 MiB gives 25, and parse keeps size at
                    // 1 or more.
                    if(elapsed-lastUiElapsed>250){
                        int percent=(int)(total*100/release.size);
                        post(() -> updateProgress(percent));
                        lastUiElapsed=elapsed;
                    }
                }
                // Flushes to disk before the file can be renamed and accepted.
                stream.getFD().sync();
            }
            // Catches a short body and compares against the manifest hash, which parse lowercased
            // to match hex.
            if(total!=release.size||!hex(digest.digest()).equals(release.sha256))
                throw new Exception("更新文件校验失败");
        }finally{
            activeConnection.compareAndSet(connection,null);
            connection.disconnect();
        }
    }

    /**
     * The length test avoids hashing a file of the wrong size.
     */
    private static boolean hasDigest(File file,Release release) throws Exception {
        if(file.length()!=release.size)return false;
        MessageDigest digest=MessageDigest.getInstance("SHA-256");
        try(FileInputStream input=new FileInputStream(file)){
            byte[] buffer=new byte[64*1024];
            int read;
            while((read=input.read(buffer))!=-1)digest.update(buffer,0,read);
        }
        return hex(digest.digest()).equals(release.sha256);
    }

    /**
     * The signing-certificates flag fills signingInfo, which signers requires.
     */
    private PackageInfo installedPackage() throws Exception {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
    }

    /**
     * The archive must parse, name this package, match the manifest versionCode and versionName,
     * be newer than the installed code, and carry the same signer set. It runs after download, on
     * cache reuse, in completeUpdate and again in launchInstaller.
     */
    private void verifyApk(File file, Release release) throws Exception {
        PackageInfo current=installedPackage();
        PackageInfo archive=activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        if(archive==null||!activity.getPackageName().equals(archive.packageName)
                ||archive.getLongVersionCode()!=release.versionCode
                ||archive.getLongVersionCode()<=current.getLongVersionCode()||!release.version.equals(archive.versionName)
                ||!signers(current).equals(signers(archive)))
            throw new Exception("安装包身份或版本不匹配");
    }

    /**
     * Hashes each signer certificate with SHA-256; a set compares regardless of order, and missing
     * signing info throws rather than comparing two empty sets.
     */
    private static Set<String>signers(PackageInfo information) throws Exception {
        if(information.signingInfo==null)throw new Exception("安装包签名不可用");
        Signature[] signatures=information.signingInfo.getApkContentsSigners();
        if(signatures==null||signatures.length==0)throw new Exception("安装包签名不可用");
        Set<String>digests=new HashSet<>();
        for(Signature signature:signatures)
            digests.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return digests;
    }

    private void requestInstall() {
        if(!alive()||!foreground||pendingApk==null||latest==null||installerLaunched)return;
        // Cleared first so onResume does not call completeUpdate again while the dialog or
        // installer is up.
        pendingInstallRequest=false;
        if(!activity.getPackageManager().canRequestPackageInstalls()){
            // The settings return is handled by onResume through resumePendingInstall, not by
            // onActivityResult.
            waitingForInstallPermission=true;
            new AlertDialog.Builder(activity).setTitle("允许安装美连连更新")
                    .setMessage("安卓需要你允许本应用安装更新。只为美连连开启此项，返回后再由系统确认安装；取消会保留当前安装。")
                    .setNegativeButton("稍后", (dialog,which) -> waitingForInstallPermission=false)
                    .setPositiveButton("前往允许",(dialog,which) -> {
                        try{
                            activity.startActivityForResult(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:"+activity.getPackageName())), REQUEST_INSTALL_PERMISSION);
                        }catch(Exception ignored){
                            waitingForInstallPermission=false;
                            message("未能打开系统安装许可，请重试更新后继续使用。");
                        }
                    }).show();
            return;
        }
        launchInstaller();
    }

    /**
     * Reruns completeUpdate, which fetches the manifest again, only if permission is now granted;
     * if not, the user must tap again.
     */
    private void resumePendingInstall() {
        if(!waitingForInstallPermission||!foreground||installerLaunched)return;
        waitingForInstallPermission=false;
        if(activity.getPackageManager().canRequestPackageInstalls())completeUpdate();
    }

    /**
     * Verifies the staged file once more right before handing it over, then shares it through a
     * FileProvider content URI with a read grant in both the flag and the ClipData.
     */
    private void launchInstaller() {
        if(!alive()||!foreground||pendingApk==null||latest==null||installerLaunched)return;
        try{
            verifyApk(pendingApk, latest);
            Uri uri=FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", pendingApk);
            Intent intent=new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("美连连更新",uri));
            intent.putExtra(Intent.EXTRA_RETURN_RESULT,true);
            // Set before launching so further taps are ignored; the catch block clears it if the
            // launch fails.
            installerLaunched=true;
            activity.startActivityForResult(intent,REQUEST_INSTALL);
        }catch(Exception ignored){
            installerLaunched=false;
            message("未能启动系统安装，请在设置中重新检查更新；请重试更新。");
        }
    }

    /**
     * Returns true for this manager's request codes. The permission result needs nothing here, and
     * for the installer only RESULT_CANCELED is read as the user backing out, every other code
     * being left for the system to confirm.
     */
    boolean onActivityResult(int request,int result) {
        if(request==REQUEST_INSTALL_PERMISSION)return true;
        if(request!=REQUEST_INSTALL)return false;
        installerLaunched=false;
        waitingForInstallPermission=false;
        status=result==Activity.RESULT_CANCELED?"安装已取消，请更新后继续使用"
                :"安装结果由安卓系统确认";
        lastCheckElapsed=0;
        announce();
        return true;
    }

    private void updateProgress(int percentage) {
        status="更新下载 "+percentage+"% · 后台校验";
        announce();
    }

    /**
     * Uses the same notification id that notifyReady posts with.
     */
    private void cancelNotification() {
        activity.getSystemService(NotificationManager.class).cancel(205);
    }

    /**
     * Skipped silently on API 33 and later without POST_NOTIFICATIONS; the immutable PendingIntent
     * with CLEAR_TOP and SINGLE_TOP brings the existing MainActivity forward carrying
     * INSTALL_ACTION.
     */
    private void notifyReady() {
        if(Build.VERSION.SDK_INT>=33&&activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                !=PackageManager.PERMISSION_GRANTED)return;
        NotificationManager manager=activity.getSystemService(NotificationManager.class);
        NotificationChannel channel=new NotificationChannel("applicationUpdates", "应用更新",
                NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);
        Intent intent=new Intent(activity,MainActivity.class).setAction(INSTALL_ACTION)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content=PendingIntent.getActivity(activity,205,intent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification notification=new Notification.Builder(activity,"applicationUpdates")
                .setSmallIcon(R.drawable.ic_mark).setContentTitle("美连连更新已准备好")
                .setContentText("点这里完成更新").setContentIntent(content).setAutoCancel(true).build();
        manager.notify(205,notification);
    }

    private boolean alive() {
        return !closed&&!activity.isFinishing()&&!activity.isDestroyed();
    }

    /**
     * alive is tested when the runnable runs, not when it is posted, so results arriving after the
     * activity finishes are dropped.
     */
    private void post(Runnable action) {
        main.post(() -> {
            if(alive())action.run();
        });
    }

    /**
     * Dialogs appear only while the activity is alive and in the foreground.
     */
    private void message(String text) {
        if(alive()&&foreground)new AlertDialog.Builder(activity).setTitle("美连连更新")
                .setMessage(text).setPositiveButton("知道了",null).show();
    }

    private static String hex(byte[] value) {
        StringBuilder builder=new StringBuilder(value.length*2);
        // Masking with 0xff keeps negative bytes at two digits, for example (byte) -1 becomes
        // "ff".
        for(byte item:value)builder.append(String.format(Locale.ROOT,"%02x",item&0xff));
        return builder.toString();
    }

    private static final class Release {
        String version, channel, sha256, notes;
        long versionCode, size;
        int rolloutPercent;
        URL url;

        static Release parse(JSONObject value, String expectedPackage) throws Exception {
            Release result=new Release();
            result.version=value.getString("version");
            result.channel=value.optString("channel","stable");
            Object percentage=value.opt("rolloutPercent");
            // rolloutPercent must be a JSON integer, and a missing one means 100; 50.5 or the
            // string "50" is rejected.
            if(percentage!=null&&!(percentage instanceof Integer))throw new Exception("无效推送比例");
            result.rolloutPercent=percentage==null?100:(Integer)percentage;
            // && binds tighter than ||, so this rejects an unknown channel or a percentage outside
            // 0 to 100.
            if(!"stable".equals(result.channel)&&!"internal".equals(result.channel)
                    ||result.rolloutPercent<0||result.rolloutPercent>100)throw new Exception("无效推送信息");
            result.versionCode=value.getLong("versionCode");
            // Lowercasing lets uppercase hex pass the pattern and match hex output.
            result.sha256=value.getString("sha256").toLowerCase(Locale.ROOT);
            result.size=value.getLong("size");
            result.notes=value.optString("notes","");
            result.url=new URL(value.getString("downloadURL"));
            String path=result.url.getPath();
            // For example, version 2.10.3 passes while 2.10 or v2.10.3 fails; the URL meets the
            // same rules as open and must end in .apk under the fixed path prefix.
            if(!expectedPackage.equals(value.getString("packageName"))||!result.version.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")
                    ||result.versionCode<1||result.versionCode>Integer.MAX_VALUE||!result.sha256.matches("[a-f0-9]{64}")
                    ||result.size<1||result.size>MAX_APK_BYTES||result.notes.length()>2000||result.notes.indexOf(0)>=0
                    ||!"https".equals(result.url.getProtocol())||!ORIGIN.equals("https://"+result.url.getAuthority())
                    ||result.url.getUserInfo()!=null||result.url.getRef()!=null||result.url.getQuery()!=null
                    ||!path.matches("/updates/android/universal/[A-Za-z0-9._/-]{1,300}\\.apk"))
                throw new Exception("更新清单格式无效");
            // The path pattern admits dot and slash, so a path such as a ../x.apk segment matches
            // it, and this loop is what rejects dot segments.
            for(String segment:path.split("/"))if(".".equals(segment)||"..".equals(segment))
                throw new Exception("更新路径无效");
            return result;
        }
    }
}
