/*
 * The rules the account flows rest on: MemberPortal's validators, LoginRequest's single retry, and
 * PortalClient's CSRF token, cookie jar and errors.
 */
package com.teltetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class AccountRulesTest extends AppTest {
    @Test public void catalogAndQuoteMustAddUp() throws Exception {
        JSONObject catalog = new JSONObject("{\"plans\":[{\"id\":\"basic\",\"prices\":{\"monthly\":25,\"annual\":null}}]}");
        assertEquals(catalog, MemberPortal.validateCatalog(catalog));
        assertEquals("套餐标识无效", assertThrows(Exception.class, () -> MemberPortal.validateCatalog(new JSONObject(
                "{\"plans\":[{\"id\":\"a\",\"prices\":{}},{\"id\":\"a\",\"prices\":{}}]}"))).getMessage());
        assertEquals("金额格式无效", assertThrows(Exception.class, () -> MemberPortal.validateCatalog(new JSONObject(
                "{\"plans\":[{\"id\":\"a\",\"prices\":{\"monthly\":25.5}}]}"))).getMessage());
        JSONObject quote = new JSONObject("{\"originalAmount\":30,\"discount\":5,\"amount\":25,\"period\":\"monthly\"}");
        assertEquals(quote, MemberPortal.validateQuote(quote, "monthly"));
        assertThrows(Exception.class, () -> MemberPortal.validateQuote(quote, "annual"));
        assertThrows(Exception.class, () -> MemberPortal.validateQuote(quote.put("discount", 4), "monthly"));
    }

    @Test public void registrationChecksTheFormInOrder() throws Exception {
        JSONObject open = new JSONObject("{\"registrationOpen\":true,\"required\":true,\"token\":\"t\"}");
        JSONObject body = MemberPortal.registration(" New@Example.com ", "password-1", " 新 ", "password-1", true, "ab12", open, " 7 ");
        assertEquals("new@example.com", body.getString("email"));
        assertEquals("AB12", body.getString("ref"));
        assertEquals("t", body.getString("challengeToken"));
        assertEquals("7", body.getString("challengeAnswer"));
        String[][] mistakes = {
                {"no-at", "password-1", "password-1", "true", "{\"registrationOpen\":true}", "", "请填写有效邮箱"},
                {"a@b.cn", "short", "short", "true", "{\"registrationOpen\":true}", "", "密码需8至256个字符"},
                {"a@b.cn", "password-1", "password-2", "true", "{\"registrationOpen\":true}", "", "两次密码不一致"},
                {"a@b.cn", "password-1", "password-1", "false", "{\"registrationOpen\":true}", "", "请阅读并同意服务条款和隐私说明"},
                {"a@b.cn", "password-1", "password-1", "true", "{}", "", "注册暂未开放"},
                {"a@b.cn", "password-1", "password-1", "true", "{\"registrationOpen\":true,\"invitationOnly\":true}", "", "请填写有效邀请码"},
                {"a@b.cn", "password-1", "password-1", "true", "{\"registrationOpen\":true,\"required\":true,\"token\":\"t\"}", "", "请填写验证答案"}};
        for (String[] m : mistakes)
            assertEquals(m[6], assertThrows(IllegalArgumentException.class, () -> MemberPortal.registration(
                    m[0], m[1], "名", m[2], Boolean.parseBoolean(m[3]), m[5], new JSONObject(m[4]), "")).getMessage());
    }

    @Test public void loginRetriesOnceWithoutVersionOnlyForAnInvalidRequest() throws Exception {
        List<JSONObject> sent = new ArrayList<>();
        JSONObject body = new JSONObject().put("email", "a@b.cn").put("version", "0.3.1");
        JSONObject reply = LoginRequest.send(body, request -> {
            sent.add(request);
            if (request.has("version")) throw new DeviceClient.ApiException(400, "旧接口", "invalid_request");
            return new JSONObject().put("ok", true);
        });
        assertTrue(reply.getBoolean("ok"));
        assertEquals(2, sent.size());
        assertTrue(body.has("version"));
        sent.clear();
        assertThrows(DeviceClient.ApiException.class, () -> LoginRequest.send(body, request -> {
            sent.add(request);
            throw new DeviceClient.ApiException(400, "旧接口", "invalid_request");
        }));
        assertEquals(2, sent.size());
        for (JSONObject other : new JSONObject[]{body, new JSONObject().put("email", "a@b.cn")}) {
            sent.clear();
            assertThrows(DeviceClient.ApiException.class, () -> LoginRequest.send(other, request -> {
                sent.add(request);
                throw new DeviceClient.ApiException(other.has("version") ? 401 : 400, "拒绝", other.has("version") ? "" : "invalid_request");
            }));
            assertEquals(1, sent.size());
        }
    }

    @Test public void portalSendsTheCsrfTokenAndKeepsItsCookies() throws Exception {
        PortalClient first = new PortalClient(app);
        first.request("/api/password/forgot/", new JSONObject().put("email", "a@b.cn"));
        String saved = new SecureStore(app).get("portal");
        assertTrue(saved, saved.contains("csrftoken"));
        assertTrue(server.records.contains("forgot a@b.cn"));
        assertEquals("套餐不存在", assertThrows(Exception.class, () -> first.request("/api/quote/",
                new JSONObject().put("plan", "none").put("period", "monthly"))).getMessage());
        assertThrows(Exception.class, () -> first.request("/api/../admin/", null));
        first.clear();
        assertFalse(new SecureStore(app).get("portal").contains("csrftoken"));
    }
}
