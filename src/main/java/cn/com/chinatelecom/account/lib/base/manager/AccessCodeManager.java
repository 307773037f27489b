/*
 * Every account-server call here is built from the same steps. A parameter map with a session
 * timestamp becomes a signed payload through AppKeyProvider.buildRequestParams or a RequestBuilder
 * helper. The payload is posted to NetworkUtil.getHost plus a path, and the reply is read by
 * ResponseParser or returned as raw text. Only the access-code request keeps state: a success is
 * stored in the static codeInfo shared by all instances. Calls run on the caller's thread, except
 * getPreCode, which starts its own.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.crypto.AppKeyProvider;
import cn.com.chinatelecom.account.lib.app.helper.listener.PreCodeListener;
import cn.com.chinatelecom.account.lib.app.http.HttpHelper;
import cn.com.chinatelecom.account.lib.app.http.HttpResult;
import cn.com.chinatelecom.account.lib.app.http.PostResult;
import cn.com.chinatelecom.account.lib.app.storage.SharedPrefs;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;
import cn.com.chinatelecom.account.lib.base.entities.GetTokenResponseInfo;
import cn.com.chinatelecom.account.lib.base.entities.QQVerifyResult;
import cn.com.chinatelecom.account.lib.base.entities.WeChatVerifyResult;
import cn.com.chinatelecom.account.lib.base.entities.WeiboVerifyResult;
import cn.com.chinatelecom.account.lib.base.model.AuthResponse;
import cn.com.chinatelecom.account.lib.base.model.CarrierInfo;
import cn.com.chinatelecom.account.lib.base.model.CodeInfo;
import cn.com.chinatelecom.account.lib.base.request.RequestBuilder;
import cn.com.chinatelecom.account.lib.base.request.ResponseParser;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The account server's calls for access codes, tokens, token codes, user info, H5 cookies, QR
 * login and social-login checks. Every address is NetworkUtil.getHost plus a path below.
 */
public class AccessCodeManager {

    /**
     * getQrCodeLoginUrl uses PATH_QR_LOGIN as a page address, not as a POST target.
     */
    public static final String PATH_ACCESS_CODE = "/api/getMobile";
    public static final String PATH_PRE_CODE = "/api/preCode";
    public static final String PATH_COOKIE = "/api/cookieForH5";
    public static final String PATH_CLEAR_COOKIE = "/api/clearCookieForH5";
    public static final String PATH_TOKEN = "/api/getTokenByToken";
    public static final String PATH_TOKEN_CODE = "/api/getTokenCodeByToken";
    public static final String PATH_USER_INFO = "/api/userInfo";
    public static final String PATH_QR_LOGIN = "/api/qrLogin";
    public static final String PATH_LOGIN_SAFE = "/api/unifyLessLoginSafe";
    public static final String PATH_QQ = "/api/qqTokenVerify";
    public static final String PATH_WECHAT_CODE = "/api/weChatCodeVerify";
    public static final String PATH_WECHAT_TOKEN = "/api/weChatTokenVerify";
    public static final String PATH_WEIBO = "/api/weiboVerify";

    /**
     * Replaced on each successful access-code request and never cleared here, so a failed request
     * leaves the previous code in place.
     */
    private static CodeInfo codeInfo;

    /**
     * Called directly on the thread that ran requestAccessCode. onFailure carries the parsed
     * result code and message first, then the HTTP code and raw body.
     */
    public interface AccessCodeCallback {
        void onFailure(int failCode, String failMsg, int errorCode, String errorMsg);

        void onSuccess(CarrierInfo carrierInfo, CodeInfo codeInfo);
    }

    public static CodeInfo getCodeInfo() {
        return codeInfo;
    }

    public static void setCodeInfo(CodeInfo info) {
        codeInfo = info;
    }

    /** Fetches an access code ahead of the login screen and caches it. */
    public void prefetch(Context context, String appId, String appSecret) {
        // With no callback, empty parameters and an empty request id, the only effect is the
        // codeInfo cache on success.
        requestAccessCode(context, appId, appSecret, "", "", null);
    }

    /** Asks the server for the access code and masked number of this phone's line. */
    public void requestAccessCode(Context context, String appId, String appSecret, String preGetMobileParams,
                                  String reqId, AccessCodeCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("deviceInfo", RequestBuilder.buildEncryptedDeviceInfo(context, appId));
        // A null preGetMobileParams or reqId is sent as "" so that neither the map nor HttpHelper
        // receives null.
        params.put("preGetMobileParams", preGetMobileParams == null ? "" : preGetMobileParams);
        // LoginSessionStore.getTimestamp is the time source that every signed request in this
        // class uses.
        params.put("timeStamp", Long.toString(LoginSessionStore.getTimestamp(context)));
        String payload = AppKeyProvider.buildRequestParams("30020", "json", "v1.5", appId, appSecret, params);
        // The only call that goes through HttpHelper.performRequest instead of postForm, and it
        // passes the request id along.
        HttpResult httpResult = HttpHelper.performRequest(context, NetworkUtil.getHost(context) + PATH_ACCESS_CODE,
                null, payload, null, 0, reqId == null ? "" : reqId, 1, false, "getMobile", false);
        CarrierInfo carrierInfo = ResponseParser.parseDataResponse(httpResult, appSecret);
        // Success needs both result 0 and a non-empty token. A result of 0 with an empty token
        // still goes to onFailure, with failCode 0.
        if (carrierInfo.result == 0 && !TextUtils.isEmpty(carrierInfo.token)) {
            CodeInfo info = new CodeInfo();
            info.accessCode = carrierInfo.token;
            info.operatorType = carrierInfo.operatorType;
            info.number = carrierInfo.phone;
            info.expiredTime = carrierInfo.expiresIn;
            // saveTime is the local wall clock in milliseconds when the code was cached, kept next
            // to expiredTime.
            info.saveTime = System.currentTimeMillis();
            setCodeInfo(info);
            if (callback != null) {
                callback.onSuccess(carrierInfo, info);
            }
        } else if (callback != null) {
            // The HTTP code and body come from the transport itself, so the caller sees what the
            // connection returned as well as the parsed failure.
            callback.onFailure(carrierInfo.result, carrierInfo.msg, httpResult.code, httpResult.body);
        }
    }

    /** A fresh random key for a request about accessCode: 16 hex characters. */
    public static String deriveRandomKey(String accessCode) {
        // Eight SecureRandom bytes, e.g. 0x0f 0xa0 ..., become 16 hex characters such as
        // "0fa0...". A new key is drawn on every call.
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        return AppKeyProvider.hex(bytes);
    }

    /** Keeps the open id and token expiry of a login. */
    public static void saveAuthResponse(Context context, String appId, String appSecret, AuthResponse response) {
        // A null context or response leaves the stored values untouched.
        if (context == null || response == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("key_login_openid", response.openId);
        // Stored as an absolute time: timeStamp plus atExpiresIn times 1000, e.g. 5000 + 60 * 1000
        // = 65000. The 1000L keeps the product in long arithmetic.
        map.put("key_login_expires", response.timeStamp + response.atExpiresIn * 1000L);
        SharedPrefs.putAll(context, map);
    }

    public void getPreCode(final Context context, final String appId, final String appSecret, final String account,
                           final PreCodeListener listener) {
        // Returns at once and runs the request on a new thread. The listener is called on that
        // background thread, not the caller's, so UI work in it has to be posted to the main
        // thread.
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("account", account == null ? "" : account);
                params.put("timeStamp", Long.toString(LoginSessionStore.getTimestamp(context)));
                // post never returns a null body, so after a failed request onResult gets the
                // -8000 JSON error text instead of null.
                String body = post(context, PATH_PRE_CODE,
                        AppKeyProvider.buildRequestParams("30020", "json", "v1.5", appId, appSecret, params)).body;
                if (listener != null) {
                    listener.onResult(body);
                }
            }
        }.start();
    }

    /**
     * Every plain POST in this class goes through here and modifies the returned result in place.
     * A null body is replaced by an ErrorMessageUtil body with code -8000, using the transport's
     * error text when there is one. For example, a body of null with error "timeout" becomes
     * {"result":-8000,"msg":"timeout"}.
     */
    private static PostResult post(Context context, String path, String payload) {
        PostResult result = HttpHelper.postForm(context, NetworkUtil.getHost(context) + path, null, payload, null);
        if (result.body == null) {
            result.body = cn.com.chinatelecom.account.lib.app.utils.ErrorMessageUtil.build(-8000,
                    TextUtils.isEmpty(result.error) ? "请求网络异常" : result.error);
        }
        return result;
    }

    public static String getCookieForH5(Context context, String appId, String appSecret, String accessToken) {
        return post(context, PATH_COOKIE, RequestBuilder.buildAccessTokenOnlyRequest(context, appId, appSecret, accessToken)).body;
    }

    public static String clearCookieForH5(Context context, String appId, String appSecret, String accessToken) {
        return post(context, PATH_CLEAR_COOKIE, RequestBuilder.buildAccessTokenOnlyRequest(context, appId, appSecret, accessToken)).body;
    }

    private static GetTokenResponseInfo tokenCall(Context context, String path, String appId, String appSecret,
                                                  Map<String, String> params) {
        // Adds the timestamp to the caller's map, so the map is changed by this call.
        params.put("timeStamp", Long.toString(LoginSessionStore.getTimestamp(context)));
        PostResult result = post(context, path, AppKeyProvider.buildRequestParams("30020", "json", "v1.5", appId, appSecret, params));
        GetTokenResponseInfo info = new GetTokenResponseInfo();
        info.responseCode = result.responseCode;
        // The body is copied without parsing, whether it is the server's reply or the -8000 error
        // JSON from post.
        info.respnseInfo = result.body;
        return info;
    }

    public static GetTokenResponseInfo getTokenByToken(Context context, String appId, String appSecret, String accessToken, String scope) {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", accessToken);
        params.put("scope", scope == null ? "" : scope);
        return tokenCall(context, PATH_TOKEN, appId, appSecret, params);
    }

    /** The server encrypts the token code with randomKey, which the result keeps. */
    public static GetTokenResponseInfo getTokenCodeByToken(Context context, String appId, String appSecret, String accessToken, String param) {
        // Drawn before the call so the same value is both sent and kept on the result below.
        String randomKey = deriveRandomKey(accessToken);
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", accessToken);
        params.put("param", param == null ? "" : param);
        params.put("randomKey", randomKey);
        GetTokenResponseInfo info = tokenCall(context, PATH_TOKEN_CODE, appId, appSecret, params);
        info.randomKey = randomKey;
        return info;
    }

    public static GetTokenResponseInfo getUserInfoByToken(Context context, String appId, String appSecret, String accessToken, String userInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", accessToken);
        params.put("userInfo", userInfo == null ? "" : userInfo);
        return tokenCall(context, PATH_USER_INFO, appId, appSecret, params);
    }

    /** The QR-login page's address, its parameters signed like a request's. */
    public static String getQrCodeLoginUrl(Context context, String appId, String appSecret, String accessToken, String openId) {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", accessToken);
        params.put("openId", openId == null ? "" : openId);
        params.put("timeStamp", Long.toString(LoginSessionStore.getTimestamp(context)));
        // Nothing is sent: the signed parameters become the query string of the returned address,
        // so their timestamp is fixed when the URL is built.
        return NetworkUtil.getHost(context) + PATH_QR_LOGIN + "?"
                + AppKeyProvider.buildRequestParams("30020", "json", "v1.5", appId, appSecret, params);
    }

    public static JSONObject unifyLessLoginSafe(Context context, String appId, String appSecret, String accessToken) {
        try {
            // A body that isn't a JSON object, "" included, makes the constructor throw and the
            // method return null. A network failure instead gives the -8000 error object.
            return new JSONObject(post(context, PATH_LOGIN_SAFE,
                    RequestBuilder.buildTokenCheckRequest(context, appId, appSecret, accessToken)).body);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static QQVerifyResult qqTokenVerify(Context context, String appId, String appSecret, String qqToken) {
        // The social-login checks bypass post, so the parsers receive the raw PostResult with a
        // possible null body and decide themselves how to report a failed request.
        return ResponseParser.parseQqVerify(HttpHelper.postForm(context, NetworkUtil.getHost(context) + PATH_QQ, null,
                RequestBuilder.buildQqTokenRequest(context, appId, appSecret, qqToken), null));
    }

    public static WeChatVerifyResult weChatCodeVerify(Context context, String appId, String appSecret, String code, String state) {
        return ResponseParser.parseWeChatVerify(HttpHelper.postForm(context, NetworkUtil.getHost(context) + PATH_WECHAT_CODE, null,
                RequestBuilder.buildWeChatCodeRequest(context, appId, appSecret, code, state), null));
    }

    public static WeChatVerifyResult weChatTokenVerify(Context context, String appId, String appSecret, String openId,
                                                       String unionId, String accessToken) {
        // The argument order differs here: buildWeChatLoginRequest takes accessToken, unionId,
        // openId, and the parser also receives accessToken and openId directly.
        return ResponseParser.parseWeChatVerifyWithToken(HttpHelper.postForm(context, NetworkUtil.getHost(context) + PATH_WECHAT_TOKEN, null,
                RequestBuilder.buildWeChatLoginRequest(context, appId, appSecret, accessToken, unionId, openId), null), accessToken, openId);
    }

    public static WeiboVerifyResult weiboVerify(Context context, String appId, String appSecret, String accessToken) {
        return ResponseParser.parseWeiboVerify(HttpHelper.postForm(context, NetworkUtil.getHost(context) + PATH_WEIBO, null,
                RequestBuilder.buildWeiboTokenRequest(context, appId, appSecret, accessToken), null));
    }
}
