/*
 * Keeps a redacted, human-readable troubleshooting report for the connection flow. An ordered map
 * of step names to status text is seeded by resetSteps, updated by step and fail, and rendered by
 * snapshot together with a short queue of recent failures. All public mutators are synchronized on
 * the class, so the shared static collections stay consistent across threads. Strings registered
 * through secret are hidden from every later message by redact. baseline checks name resolution
 * over a non-VPN network and records its own outcome in the first step.
 */
package com.teltetor.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class Diagnostics {
    /**
     * Insertion-ordered, so snapshot lists steps in seeding order; names first added later through
     * step or fail appear after the seeded ones.
     */
    private static final Map<String, String> steps = new LinkedHashMap<>();
    private static final Set<String> secrets = new HashSet<>();
    /**
     * Holds at most 16 timestamped failure lines, oldest first; fail trims from the front.
     */
    private static final ArrayDeque<String> errors = new ArrayDeque<>();

    static {
        // Seeds the list at class load so a report taken before any run shows every step as not
        // yet run.
        resetSteps();
    }

    private static void resetSteps() {
        for (String step : new String[]{
                "基线检查",
                "登录",
                "取授权",
                "生成配置",
                "校验配置",
                "建立TUN",
                "启动内核",
                "出口验证",
        }) {
            // Putting an existing key keeps its original position in a LinkedHashMap, so
            // re-seeding resets the text without reordering the report.
            steps.put(step, "— 未执行");
        }
    }

    public static synchronized void secret(String value) {
        if (value != null && !value.isEmpty()) secrets.add(value);
    }

    public static synchronized void clear() {
        steps.clear();
        secrets.clear();
        errors.clear();
        resetSteps();
    }

    /**
     * Resets only the steps from authorization onward, leaving the baseline and login results in
     * place, and removes the two extra entries entirely so they drop out of the report.
     */
    public static synchronized void resetTunnel() {
        for (String step : new String[]{
                "取授权", "生成配置", "校验配置", "建立TUN", "启动内核", "出口验证",
        }) {
            steps.put(step, "— 未执行");
        }
        steps.remove("心跳");
        steps.remove("租约");
    }

    public static synchronized String redact(String text) {
        String safe = String.valueOf(text);
        // Registered secrets are replaced whole before the pattern passes run, so a secret that a
        // later pattern would only partly match is still hidden completely.
        for (String secret : secrets) safe = safe.replace(secret, "[已隐藏]");
        // Order matters: bearer tokens and key=value credentials are masked first, then email-like
        // text, dotted IPv4 numbers and finally any run of 32 or more word characters. For
        // example, "Bearer abc.def" becomes "Bearer [已隐藏]".
        return safe
                .replaceAll("(?i)(Bearer\\s+)[A-Za-z0-9_.-]+", "$1[已隐藏]")
                .replaceAll("(?i)(password|token|secret|uuid)\\s*[:=]\\s*[^,;\\s]+", "$1=[已隐藏]")
                .replaceAll("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+", "[账号]")
                .replaceAll("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}", "[IP]")
                .replaceAll("[A-Za-z0-9_-]{32,}", "[标识]");
    }

    public static synchronized void step(String name, String state) {
        steps.put(name, redact(state));
    }

    public static synchronized void fail(String name, Throwable error) {
        StringBuilder text = new StringBuilder("❌ ");
        Throwable current = error;
        int depth = 0;
        // Follows at most four links of the cause chain; depth++ in the condition stops the loop
        // on the fifth check.
        while (current != null && depth++ < 4) {
            text.append(current.getClass().getSimpleName()).append(": ")
                    .append(current.getMessage()).append("; ");
            current = current.getCause();
        }
        // Text is capped at 1800 characters, then redacted, and that same message is stored in the
        // step and in the history.
        String message = redact(text.substring(0, Math.min(text.length(), 1800)));
        steps.put(name, message);
        errors.addLast(Instant.now() + " " + name + "：" + message);
        while (errors.size() > 16) errors.removeFirst();
    }

    public static synchronized String snapshot() {
        StringBuilder report = new StringBuilder("ExampleApp " + BuildConfig.VERSION_NAME
                + " / code" + BuildConfig.VERSION_CODE + " / API" + Build.VERSION.SDK_INT + "\n");
        for (Map.Entry<String, String> item : steps.entrySet()) {
            report.append(item.getKey()).append("：").append(item.getValue()).append('\n');
        }
        if (!errors.isEmpty()) {
            report.append("\n最近原始错误（已脱敏）\n");
            for (String error : errors) report.append(error).append('\n');
        }
        return report.toString();
    }

    public static void baseline(Context context) throws Exception {
        step("基线检查", "⏳ 底层非 VPN 网络解析官网");
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network selected = null;
        int score = -1;
        // Scores each internet-capable non-VPN network: validated adds 100 and Wi-Fi adds 10. A
        // validated cellular network (100) beats unvalidated Wi-Fi (10), and validated Wi-Fi (110)
        // beats both; strict > keeps the first of equal scores.
        for (Network candidate : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
            if (capabilities == null
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                continue;
            }
            // Prefer validated networks, then Wi-Fi.
            int current = (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    ? 100 : 0)
                    + (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 10 : 0);
            if (current > score) {
                score = current;
                selected = candidate;
            }
        }
        // Records the failure before rethrowing, so callers see the same error the report shows.
        if (selected == null) {
            IOException error = new IOException("没有底层非VPN网络");
            fail("基线检查", error);
            throw error;
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Network network = selected;
        Future<InetAddress[]> future =
                executor.submit(() -> network.getAllByName("portal.example"));
        try {
            if (future.get(12, TimeUnit.SECONDS).length == 0) {
                throw new IOException("官网解析无结果");
            }
            step("基线检查", "✅ 底层非VPN网络官网解析成功");
        } catch (Exception error) {
            fail("基线检查", error);
            throw error;
        } finally {
            future.cancel(true);
            executor.shutdownNow();
        }
    }
}
