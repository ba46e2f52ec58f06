/*
 * Stores and loads JSON objects as strings in the "prime_music_secure" preferences file. A missing
 * key reads back as null, while stored text that is not a JSON object makes read throw
 * JSONException.
 */
package com.velderel.prime.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON objects kept under string keys in the app's private preferences.
 */
final class SecureStore {

    private final SharedPreferences preferences;

    SecureStore(Context context) {
        preferences = context.getSharedPreferences("prime_music_secure",
                Context.MODE_PRIVATE);
    }

    JSONObject read(String key) throws JSONException {
        String stored = preferences.getString(key, null);
        return stored == null ? null : new JSONObject(stored);
    }

    /**
     * Commits at once, so a failed save is reported instead of lost.
     */
    void write(String key, JSONObject value) throws IOException {
        if (!preferences.edit().putString(key, value.toString()).commit()) {
            throw new IOException("Preferences");
        }
    }

    void remove(String key) {
        // Unlike write, this does not report a failed commit.
        preferences.edit().remove(key).commit();
    }
}
