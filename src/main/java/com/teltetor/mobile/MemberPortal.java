/*
 * Wraps the portal's account endpoints: plan catalog, registration challenge, registration, price
 * quote and password reset, each unwrapping the data object of a PortalClient.request reply.
 * Static validators check server replies and form input before they are used or sent, throwing at
 * the first problem. challenge must run before registration, whose body is then passed to
 * register. The challenge token is registered with Diagnostics so reports hide it.
 */
package com.teltetor.mobile;

import android.util.Patterns;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MemberPortal {
    private final PortalClient client;

    MemberPortal(PortalClient client) {
        this.client = client;
    }

    JSONObject catalog() throws Exception {
        // A null body makes this a GET with no CSRF fetch.
        return validateCatalog(client.request("/api/public/", null).getJSONObject("data"));
    }

    static JSONObject validateCatalog(JSONObject catalog) throws Exception {
        JSONArray plans = catalog.getJSONArray("plans");
        // More than 50 plans, a malformed or repeated id, or any present price that is not a
        // non-negative whole number rejects the whole catalog.
        if (plans.length() > 50) throw new Exception("套餐目录无效");
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < plans.length(); index++) {
            JSONObject plan = plans.getJSONObject(index);
            String id = plan.getString("id");
            // ids.add returns false on a repeat, so duplicates fail the same way as a bad pattern.
            if (!id.matches("[A-Za-z0-9_-]{1,64}") || !ids.add(id)) {
                throw new Exception("套餐标识无效");
            }
            JSONObject prices = plan.getJSONObject("prices");
            for (String key : new String[]{"monthly", "quarterly", "annual"}) {
                // isNull is true for both absent and null keys, so periods a plan does not offer
                // are skipped.
                if (!prices.isNull(key)) money(prices, key);
            }
        }
        return catalog;
    }

    JSONObject challenge() throws Exception {
        JSONObject value = client.request("/api/registration-challenge/", null)
                .getJSONObject("data");
        // The token is checked only when required is true; otherwise the reply is returned
        // unchanged.
        if (value.optBoolean("required")) {
            String token = value.getString("token");
            if (token.isEmpty() || token.length() > 8192) {
                throw new Exception("注册验证响应无效");
            }
            Diagnostics.secret(token);
        }
        return value;
    }

    static JSONObject registration(String email, String password, String name,
                                   String confirmPassword, boolean accepted,
                                   String invitationCode, JSONObject challenge,
                                   String challengeAnswer) throws Exception {
        // Trimmed and lower-cased before the 150-character and pattern checks, and this normalized
        // form is what gets sent.
        String normalizedEmail = email.trim().toLowerCase(Locale.ROOT);
        if (normalizedEmail.length() > 150
                || !Patterns.EMAIL_ADDRESS.matcher(normalizedEmail).matches()) {
            throw new IllegalArgumentException("请填写有效邮箱");
        }
        // Length is checked on the raw password, so leading and trailing spaces count.
        if (password.length() < 8 || password.length() > 256) {
            throw new IllegalArgumentException("密码需8至256个字符");
        }
        if (!password.equals(confirmPassword)) {
            throw new IllegalArgumentException("两次密码不一致");
        }
        if (!accepted) {
            throw new IllegalArgumentException("请阅读并同意服务条款和隐私说明");
        }
        if (name.trim().length() > 60) {
            throw new IllegalArgumentException("昵称最多60个字符");
        }
        if (challenge == null) {
            throw new IllegalArgumentException("请先获取注册验证");
        }
        // A missing flag counts as closed.
        if (!challenge.optBoolean("registrationOpen", false)) {
            throw new IllegalArgumentException("注册暂未开放");
        }
        // Upper-cased before the check, so "ab12" becomes "AB12"; it may be empty unless the
        // challenge is invitation-only.
        String invitation = invitationCode.trim().toUpperCase(Locale.ROOT);
        if (!invitation.matches("[A-Z0-9]{0,20}")) {
            throw new IllegalArgumentException("邀请码格式无效");
        }
        if (challenge.optBoolean("invitationOnly") && invitation.isEmpty()) {
            throw new IllegalArgumentException("请填写有效邀请码");
        }
        JSONObject body = new JSONObject()
                .put("email", normalizedEmail)
                .put("password", password)
                .put("name", name.trim())
                .put("accepted", true)
                .put("ref", invitation)
                .put("website", "");
        if (challenge.optBoolean("required")) {
            if (challengeAnswer.trim().isEmpty()) {
                throw new IllegalArgumentException("请填写验证答案");
            }
            // The token comes from the challenge object, so the caller must pass the reply from
            // challenge unchanged.
            body.put("challengeToken", challenge.getString("token"))
                    .put("challengeAnswer", challengeAnswer.trim());
        }
        return body;
    }

    JSONObject register(JSONObject body) throws Exception {
        return client.request("/api/register/", body).getJSONObject("data");
    }

    JSONObject quote(String plan, String period, String coupon) throws Exception {
        return validateQuote(client.request("/api/quote/", new JSONObject()
                .put("plan", plan)
                .put("period", period)
                .put("coupon", coupon.trim().toUpperCase(Locale.ROOT)))
                .getJSONObject("data"), period);
    }

    static JSONObject validateQuote(JSONObject quote, String selectedPeriod) throws Exception {
        long original = money(quote, "originalAmount");
        long amount = money(quote, "amount");
        long discount = money(quote, "discount");
        // Amounts must agree: original 3000 with amount 2500 requires a discount of exactly 500,
        // and the echoed period must equal the one requested.
        if (amount > original || discount != original - amount
                || !selectedPeriod.equals(quote.getString("period"))) {
            throw new Exception("服务器报价无效，请重新获取");
        }
        return quote;
    }

    private static long money(JSONObject values, String key) throws Exception {
        Object value = values.get(key);
        // Only integral JSON numbers pass, so 25.0 or "2500" is rejected; the accepted range is 0
        // to 100000000000 inclusive.
        if (!(value instanceof Integer || value instanceof Long)
                || ((Number) value).longValue() < 0
                || ((Number) value).longValue() > 100_000_000_000L) {
            throw new Exception("金额格式无效");
        }
        return ((Number) value).longValue();
    }

    void forgot(String email) throws Exception {
        // The email is trimmed but not lower-cased here, unlike in registration.
        client.request("/api/password/forgot/",
                new JSONObject().put("email", email.trim()));
    }
}
