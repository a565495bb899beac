/*
 * Builds the tunnel core's JSON configuration through Mobilecore and then adjusts it. Unless IPv6
 * routes are wanted, the first inbound is limited to one IPv4 range, and two direct-route rules
 * for the portal host and a fixed address are inserted right after the first two generated rules.
 * The shorter overloads default to smart routing, no user rules and IPv4 only.
 */
package com.teltetor.mobile;

import com.teltetor.mobilecore.Mobilecore;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileConfig {
    static String build(String serverJSON, String email) throws Exception {
        return build(serverJSON, email, "smart");
    }

    static String build(String serverJSON, String email, String routeMode)
            throws Exception {
        return build(serverJSON, email, routeMode, "[]", false);
    }

    static String build(String serverJSON, String email, String routeMode,
                        String userRulesJSON, boolean ipv6IncludeRoutes) throws Exception {
        JSONObject config = new JSONObject(Mobilecore.buildConfiguration(
                serverJSON, email, routeMode, userRulesJSON));
        if (!ipv6IncludeRoutes) {
            // Replaces the first inbound's whole address list with one /30 IPv4 range, so no IPv6
            // address is assigned.
            config.getJSONArray("inbounds").getJSONObject(0)
                    .put("address", new JSONArray().put("172.19.0.1/30"));
        }
        JSONArray old = config.getJSONObject("route").getJSONArray("rules");
        JSONArray rules = new JSONArray();
        // The first two generated rules keep top priority, and the new direct rules then come
        // before every remaining rule; getJSONObject throws if fewer than two rules exist or they
        // are not objects.
        rules.put(old.getJSONObject(0)).put(old.getJSONObject(1));
        rules.put(new JSONObject()
                .put("domain", new JSONArray().put("portal.example"))
                .put("action", "route").put("outbound", "direct"));
        rules.put(new JSONObject()
                .put("ip_cidr", new JSONArray().put("203.0.113.10/32"))
                .put("action", "route").put("outbound", "direct"));
        for (int index = 2; index < old.length(); index++) {
            rules.put(old.get(index));
        }
        config.getJSONObject("route").put("rules", rules);
        return config.toString();
    }
}
