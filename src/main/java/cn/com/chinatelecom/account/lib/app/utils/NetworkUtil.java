/*
 * Every network answer comes from the active NetworkInfo through getNetworkState's numeric code.
 * getNetworkType and getNetworkInfo turn that code into their two string vocabularies, and several
 * other methods are plain aliases of these. The class also supplies the server base address that
 * AccessCodeManager builds every request from.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network state for the app and the SDK, and the account server's base address.
 */
public class NetworkUtil {

    /** The account server every SDK address is built from; the JVM property ctauth.server overrides it. */
    private static final String DEFAULT_HOST = "https://e.189.cn";

    public static String getHost(Context context) {
        // The property is read on every call, so setting it later takes effect from the next
        // request. An unset or empty value falls back to DEFAULT_HOST.
        String host = System.getProperty("ctauth.server");
        return host == null || host.isEmpty() ? DEFAULT_HOST : host;
    }

    private static NetworkInfo activeInfo(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service and a thrown exception both give null, which every caller below
            // treats as having no network.
            return manager == null ? null : manager.getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkActive(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        // True only when the active network is connected and is of mobile type. A device on Wi-Fi
        // with mobile data also switched on still returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isMobileDataEnabled(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Reports the mobile-data setting, not whether a mobile link is up. Any exception
            // gives false.
            return tm != null && tm.isDataEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    /** 0 for Wi-Fi or other, 1 for no network, 2 for mobile. */
    public static int getNetworkState(Context context) {
        NetworkInfo info = activeInfo(context);
        if (info == null || !info.isConnected()) {
            return 1;
        }
        // Every connected type that isn't mobile, Ethernet for example, becomes 0 and is reported
        // as "WIFI" by getNetworkType.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 0;
    }

    /** "WIFI", "MOBILE" or "NONE". */
    public static String getNetworkType(Context context) {
        switch (getNetworkState(context)) {
            case 1:
                return "NONE";
            case 2:
                return "MOBILE";
            default:
                return "WIFI";
        }
    }

    public static String getNetState(Context context) {
        return getNetworkType(context);
    }

    /** The network as the pages read it: "1" Wi-Fi, "2" mobile, "0" none. */
    public static String getNetworkInfo(Context context) {
        // Same state with another numbering: state 1 becomes "0", state 2 stays "2" and state 0
        // becomes "1".
        switch (getNetworkState(context)) {
            case 1:
                return "0";
            case 2:
                return "2";
            default:
                return "1";
        }
    }

    public static String getOnlineType(Context context) {
        return getNetworkInfo(context);
    }

    public static String getOnlineType(Context context, boolean isOpenCache) {
        return getNetworkInfo(context);
    }
}
