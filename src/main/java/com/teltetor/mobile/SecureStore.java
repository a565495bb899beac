/*
 * Keeps the app's private values (device session, installation id, access, portal cookies) by
 * slot name in a private preferences file, so they outlive the process. get returns "" for a slot
 * that holds nothing.
 */
package com.teltetor.mobile;

import android.content.Context;
import android.content.SharedPreferences;

final class SecureStore {
    private final SharedPreferences values;

    SecureStore(Context context) {
        values = context.getSharedPreferences("secure", Context.MODE_PRIVATE);
    }

    String get(String name) {
        return values.getString(name, "");
    }

    void put(String name, String value) {
        values.edit().putString(name, value).commit();
    }

    void remove(String name) {
        values.edit().remove(name).commit();
    }
}
