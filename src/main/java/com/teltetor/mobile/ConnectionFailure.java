/*
 * Exception that carries a stage and a reason code, and embeds the reason in its message as a
 * "[MLL:reason]" tag followed by user-facing text. display() can therefore recover the reason from
 * any Throwable's message and map it back to text with message(). from() leaves the choice of
 * reason to TunnelDiagnostic. The one-argument constructor uses the reason as the stage as well.
 */
package com.teltetor.mobile;

final class ConnectionFailure extends Exception {
    final String stage;
    final String reason;

    ConnectionFailure(String reason) {
        this(reason, reason);
    }

    ConnectionFailure(String stage, String reason) {
        // For example, reason "core" produces the message "[MLL:core] A202 …", followed by the
        // text that message("core") returns.
        super("[MLL:" + reason + "] " + message(reason));
        this.stage = stage;
        this.reason = reason;
    }

    static ConnectionFailure from(String stage, Throwable error) {
        return new ConnectionFailure(stage, TunnelDiagnostic.reason(stage, error));
    }

    static String display(Throwable error) {
        // A null error gives an empty string, and display then returns "" rather than the
        // unknown-error text.
        String value = error == null ? "" : error.getMessage();
        if (value != null && value.startsWith("[MLL:")) {
            int end = value.indexOf(']');
            // Tracing "[MLL:core] …": indexOf(']') is 9 and substring(5, 9) is "core". For
            // "[MLL:]" end is 5, the check fails and the raw message is returned.
            if (end > 5) return message(value.substring(5, end));
        }
        // Unknown errors remain actionable without exposing a raw stack trace.
        return value == null ? message("unknown") : value;
    }

    static String message(String reason) {
        switch (reason) {
            case "authorization":
                return "A101 无法核对会员授权，请检查网络或重新登录";
            case "configuration":
                return "A201 会员已核对，但连接配置校验未通过，请联系客服";
            case "core":
                return "A202 VPN隧道未能启动，请检查系统VPN授权或联系客服";
            case "core_start":
                return "A202-K VPN 内核启动失败，请复制诊断信息联系客服";
            case "vpn_permission":
                return "A202-P 未获得系统 VPN 授权；如已有其他 VPN，请先关闭或确认替换";
            case "vpn_establish":
                return "A202-N 系统 VPN 隧道未能建立，请检查系统 VPN 设置或其他 VPN 占用";
            case "configuration_invalid":
                return "A202-C 连接配置无效，已安全停止，请联系客服";
            case "exit_probe":
                return "A203 隧道已启动，但外网连通验证未通过，请更换网络后重试";
            case "exit_mismatch":
                return "A204 出口与授权线路不符，已停止连接，请联系客服";
            case "update_required":
                return "需要更新，点击一键更新";
            // Any unrecognised reason, including "unknown", ends up with the generic A299 text.
            default:
                return "A299 连接准备失败，请复制诊断信息联系客服";
        }
    }
}
