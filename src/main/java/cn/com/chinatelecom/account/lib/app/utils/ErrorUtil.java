/*
 * Wraps Log.d behind SdkConfig.debug, which is read on every call. An exception is formatted as
 * its simple class name, a colon and its message, and a null exception gives "".
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.util.Log;

/**
 * Debug logging, on only in debug mode, and a short text for an exception.
 */
public class ErrorUtil {

    public static void log(String tag, String msg) {
        if (SdkConfig.debug) {
            Log.d(tag, msg);
        }
    }

    public static String describe(Exception e) {
        return e == null ? "" : e.getClass().getSimpleName() + ": " + e.getMessage();
    }
}
