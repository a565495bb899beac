/*
 * Chooses the reason that ConnectionFailure.message knows for a failed connect, from the stage
 * (the step names TunnelService and Diagnostics use) and the error's cause chain.
 */
package com.teltetor.mobile;

final class TunnelDiagnostic {
    private TunnelDiagnostic() {
    }

    static String reason(String stage, Throwable error) {
        switch (stage) {
            case "取授权":
                for (Throwable cause = error; cause != null; cause = cause.getCause())
                    if (cause instanceof DeviceClient.ApiException
                            && "client_update_required".equals(((DeviceClient.ApiException) cause).code))
                        return "update_required";
                return "authorization";
            case "生成配置":
                return "configuration";
            case "校验配置":
                return "configuration_invalid";
            case "建立TUN":
            case "启动内核":
                // The core opens the tunnel during start, so a start that failed there gets the
                // tunnel's reason.
                if (mentions(error, "系统VPN授权缺失")) return "vpn_permission";
                if (mentions(error, "VpnService.Builder.establish returned null")) return "vpn_establish";
                return stage.equals("建立TUN") || mentions(error, "底层网络不可用")
                        || mentions(error, "内核未提供VPN DNS地址") ? "core" : "core_start";
            case "出口验证":
                return mentions(error, "VPN出口不匹配") ? "exit_mismatch" : "exit_probe";
            default:
                return "unknown";
        }
    }

    private static boolean mentions(Throwable error, String text) {
        for (Throwable cause = error; cause != null; cause = cause.getCause())
            if (cause.getMessage() != null && cause.getMessage().contains(text)) return true;
        return false;
    }
}
