/*
 * Keeps the access that the last connect was given in SecureStore's "access" slot, which login,
 * logout and a session's 401 clear, and reads its nodes back for the node list.
 */
package com.teltetor.mobile;

import android.content.Context;

import com.teltetor.mobilecore.Mobilecore;

import org.json.JSONArray;
import org.json.JSONObject;

final class RouteRepository {
    private final SecureStore store;

    RouteRepository(Context context) {
        store = new SecureStore(context);
    }

    void save(String access) {
        store.put("access", access);
    }

    /**
     * The nodes as Mobilecore.validateAccess gives them; none before a connect or after a logout.
     */
    JSONArray nodes() throws Exception {
        String access = store.get("access");
        if (access.isEmpty()) return new JSONArray();
        return new JSONObject(Mobilecore.validateAccess(access)).getJSONArray("nodes");
    }
}
