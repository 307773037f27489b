/*
 * Thin wrappers over NetworkUtil. getNetworkType and getDeviceState return the same "WIFI",
 * "MOBILE" or "NONE" string, so the two can't differ.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;

/**
 * Connection state as the login pages read it.
 */
public class DeviceStateUtil {

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtil.isNetworkAvailable(context);
    }

    public static String getNetworkType(Context context) {
        return NetworkUtil.getNetworkType(context);
    }

    /** The network type, as getJsCallbackObject's networkType. */
    public static String getDeviceState(Context context) {
        return NetworkUtil.getNetworkType(context);
    }
}
