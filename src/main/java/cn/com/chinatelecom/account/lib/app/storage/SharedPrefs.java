/*
 * Wraps one private SharedPreferences file. Every write uses commit, so the value is on disk when
 * the call returns, which blocks the calling thread.
 */
package cn.com.chinatelecom.account.lib.app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The SDK's one preferences store.
 */
public class SharedPrefs {

    private static final String PREFS_NAME = "cta_account_apm_sdk";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // Blocks until written; commit's boolean result is dropped.
        prefs(context).edit().putString(key, value).commit();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    /** Whole numbers as longs, booleans, and other values are stored as their text. */
    public static void putAll(Context context, Map<String, ?> values) {
        // One editor, so the whole map is written in a single commit.
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Long || value instanceof Integer) {
                // Integers are widened to longs, so a value put as 5 must be read with getLong;
                // reading it with getInt throws ClassCastException.
                editor.putLong(entry.getKey(), ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else {
                // Anything else is stored as its text, e.g. a Double 1.5 becomes "1.5"; a null
                // value is put as a null string, which removes the key.
                editor.putString(entry.getKey(), value == null ? null : value.toString());
            }
        }
        editor.commit();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }
}
