/*
 * Static helpers for login request bookkeeping. Only the login count and the saved reply touch
 * SharedPrefs; the time stamp comes from the clock.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.content.Context;

import cn.com.chinatelecom.account.lib.app.storage.SharedPrefs;

/**
 * Values of the login session: the request time stamp (the current time), the count of
 * encrypted login requests made, and the last failed login reply.
 */
public class LoginSessionStore {

    public static long getTimestamp(Context context) {
        return System.currentTimeMillis();
    }

    /** Counts each call: the number of login requests this install has encrypted. */
    public static synchronized long nextLoginCount(Context context) {
        // Synchronized so that two calls cannot read the same stored value and write the same
        // count. The first call on a fresh install returns 1.
        long count = SharedPrefs.getLong(context, "key_login_count", 0L) + 1;
        java.util.Map<String, Object> map = new java.util.HashMap<>();
        map.put("key_login_count", count);
        SharedPrefs.putAll(context, map);
        return count;
    }

    public static void saveResponse(Context context, String response) {
        // Each save overwrites the previous reply under the same key.
        SharedPrefs.putString(context, "key_login_response", response);
    }
}
