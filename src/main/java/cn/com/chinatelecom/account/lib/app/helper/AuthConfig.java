/*
 * Static holder for the app key, the secret and the current login screen's parameters. Values live
 * until they are replaced. Getters fall back to defaults when no parameters are set.
 */
package cn.com.chinatelecom.account.lib.app.helper;

import java.util.ArrayList;

/**
 * The SDK's configuration: the app key and secret given to CtAuth.init, and the parameters of
 * the login screen that is being opened.
 */
public class AuthConfig {

    public static int authStatus = -1;

    private static String appKey;
    private static String appSecret;
    private static AuthParams authParams;
    private static MiniParams miniParams;

    public static class AuthParams {
        public String loadingMessage;
        public ArrayList<String> performAutoLogin;
        public String loginMode;
        /**
         * Defaults to true, matching getModifyAccount when no params are set.
         */
        public boolean modifyAccount = true;
        public String tokenAccount;
        public String tokenOpenid;
    }

    public static class MiniParams {
        public String isShowQa;
        public String isShowOtherLogin;
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static String getAppKey() {
        return appKey;
    }

    /**
     * Returns the app key, so the key and the id are one value here.
     */
    public static String getAppId() {
        return appKey;
    }

    public static void setAppSecret(String secret) {
        appSecret = secret;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    public static void setAuthParams(AuthParams params) {
        authParams = params;
    }

    public static void setMiniParams(MiniParams params) {
        miniParams = params;
    }

    /** The tokens of accounts the caller can log in with automatically. */
    public static ArrayList<String> getTokenList() {
        // Null both when no params are set and when the list isn't set; getHasTokens tests both.
        return authParams == null ? null : authParams.performAutoLogin;
    }

    /** "true" when the caller handed in tokens to log in with. */
    public static String getHasTokens() {
        ArrayList<String> tokens = getTokenList();
        // Text, not a boolean: "true" only for a non-null, non-empty list.
        return tokens != null && !tokens.isEmpty() ? "true" : "false";
    }

    public static String getLoginMode() {
        // These getters turn a missing params object or field into ""; getAuthType and getAuthInfo
        // read the same fields but return null instead.
        return authParams == null || authParams.loginMode == null ? "" : authParams.loginMode;
    }

    public static boolean getModifyAccount() {
        // True unless params were set with modifyAccount false.
        return authParams == null || authParams.modifyAccount;
    }

    public static String getExpiredToken() {
        return authParams == null || authParams.tokenAccount == null ? "" : authParams.tokenAccount;
    }

    public static String getExpiredOpenId() {
        return authParams == null || authParams.tokenOpenid == null ? "" : authParams.tokenOpenid;
    }

    public static String getAuthType() {
        return authParams == null ? null : authParams.loginMode;
    }

    public static String getAuthInfo() {
        return authParams == null ? null : authParams.tokenAccount;
    }

    public static String getShowQa() {
        // "" only when no MiniParams are set; a set object with a null field returns null.
        return miniParams == null ? "" : miniParams.isShowQa;
    }

    public static String getShowOtherLogin() {
        return miniParams == null ? "" : miniParams.isShowOtherLogin;
    }
}
