/*
 * Sends a login body and retries exactly once without its version field when the server answers
 * status 400 with code invalid_request; any other failure, or a body without version, is rethrown
 * unchanged.
 */
package com.teltetor.mobile;

import org.json.JSONObject;

final class LoginRequest {
    interface Transport {
        JSONObject send(JSONObject body) throws Exception;
    }

    static JSONObject send(JSONObject body, Transport transport) throws Exception {
        try {
            return transport.send(body);
        } catch (DeviceClient.ApiException error) {
            if (error.status != 400 || !"invalid_request".equals(error.code)
                    || !body.has("version")) {
                throw error;
            }
            // Copies through a JSON round-trip so the caller's body keeps its version field; a
            // failure of the retry propagates as is.
            JSONObject compatible = new JSONObject(body.toString());
            compatible.remove("version");
            Diagnostics.step("登录协议", "⏳ 旧接口仅重试一次；版本仍由User-Agent上报");
            return transport.send(compatible);
        }
    }
}
