/*
 * Hashes a package's signing certificate through PackageManager and returns the digest as hex
 * through AppKeyProvider.hex. Any failure gives "" rather than an exception, including a package
 * that isn't installed or has no signatures.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.com.chinatelecom.account.lib.app.crypto.AppKeyProvider;

import java.security.MessageDigest;

/**
 * The md5 of a package's signing certificate, in hex.
 */
public class AppSignUtil {

    public static String getAppSign(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            // Only signatures[0] is hashed, so a package with several signers is identified by the
            // first entry alone.
            byte[] digest = MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray());
            return AppKeyProvider.hex(digest);
        } catch (Exception e) {
            return "";
        }
    }
}
