package cn.com.chinatelecom.account.lib.validation;

import android.text.TextUtils;

/**
 * Checks the verify data a login screen hands to preGetMobile.
 */
public class ParamValidator {

    /** Valid when the bridge's page is one the SDK serves from its own files. */
    public static boolean isValid(String verifyData) {
        return !TextUtils.isEmpty(verifyData) && verifyData.startsWith("file://");
    }
}
