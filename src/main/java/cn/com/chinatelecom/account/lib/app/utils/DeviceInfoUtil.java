/*
 * Supplies the values that requests carry: a fresh dashless UUID for each request, and a GUID
 * stored in SharedPrefs that is both the log id and the device id's fallback. It also gives the
 * ANDROID_ID when the platform returns one, the SIM operator as a short code, the OS release, the
 * user agent and the app's version name. Lookups that fail fall back to a stored or empty value
 * instead of throwing.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import cn.com.chinatelecom.account.lib.app.storage.SharedPrefs;

import java.util.UUID;

/**
 * Device values the requests carry. Identifiers the platform no longer hands out are sent empty.
 */
public class DeviceInfoUtil {

    public static String getRequestId() {
        // UUID.toString gives 36 characters with four hyphens, so removing them leaves 32
        // lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A random id kept in the SDK's preferences, made once per install. */
    public static String getUserGUID(Context context) {
        String guid = SharedPrefs.getString(context, "key_guid", "");
        // The first call on an install finds nothing stored, makes an id with getRequestId and
        // saves it. Later calls return that same string until the preferences are cleared.
        if (guid == null || guid.isEmpty()) {
            guid = getRequestId();
            SharedPrefs.putString(context, "key_guid", guid);
        }
        return guid;
    }

    public static String getLogDeviceId(Context context) {
        return getUserGUID(context);
    }

    public static String getDeviceId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null ANDROID_ID, or an exception below, falls back to the stored GUID, so the
            // result is never null.
            return id == null ? getUserGUID(context) : id;
        } catch (Exception e) {
            return getUserGUID(context);
        }
    }

    public static String getIMEI(Context context) {
        return "";
    }

    public static String getIMSI(Context context) {
        return "";
    }

    public static String getMac() {
        return "";
    }

    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }

    /** "CT", "CM", "CU" by the SIM operator's code, "" when unknown. */
    public static String getOperatorType(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String op = tm == null ? null : tm.getSimOperator();
            // With no TelephonyManager the operator is null and the result is "". An empty or
            // unmatched code falls through the checks to the "" at the end.
            if (op == null) {
                return "";
            }
            if (op.equals("46003") || op.equals("46005") || op.equals("46011")) {
                return "CT";
            }
            if (op.equals("46000") || op.equals("46002") || op.equals("46007")) {
                return "CM";
            }
            if (op.equals("46001") || op.equals("46006")) {
                return "CU";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getUserAgentInstance(Context context) {
        try {
            // If the WebView lookup throws, the http.agent system property is used instead, and ""
            // when that property is unset.
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            return System.getProperty("http.agent", "");
        }
    }

    public static String getAppSelfVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null versionName or a failed package lookup both give "".
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
