/*
 * Static holder set by init and read by getContext, which returns null before init.
 * getReplacementHost has no setter, so it returns null.
 */
package cn.com.chinatelecom.account.lib.app.http;

import android.content.Context;

/**
 * The application context the SDK was initialised with, and the replacement host that
 * HttpHelper may dial instead of the configured one (never set in this code, so always null).
 */
public class AppContextHolder {

    private static Context appContext;
    private static String replacementHost;

    /**
     * Keeps whatever context it is given for the life of the process.
     */
    public static void init(Context context) {
        appContext = context;
    }

    public static Context getContext() {
        return appContext;
    }

    public static String getReplacementHost() {
        return replacementHost;
    }
}
