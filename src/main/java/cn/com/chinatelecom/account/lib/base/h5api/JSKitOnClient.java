/*
 * Bridges a WebView login page to the client's authentication flow. The page calls encryptParams
 * to build an encrypted request, which also replaces encryptKey. It then passes the server reply
 * to decryptResult, which needs that key and, on success, keeps pendingAuthResult and loginNum
 * until autoLoginSuccess hands the result to loginCallback and clears it. preGetMobile does its
 * network work on a new thread and answers through preGetMobileUtil.callBackGetMobile. Every
 * answer to the page is a "javascript:" string passed to AuthActivityUtils.jsCallBack, and
 * outcomes are recorded through EventReporter events keyed by a request id.
 */
package cn.com.chinatelecom.account.lib.base.h5api;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import cn.com.chinatelecom.account.lib.validation.ParamValidator;
import cn.com.chinatelecom.account.lib.app.crypto.AppKeyProvider;
import cn.com.chinatelecom.account.android.util.XorDecoder;
import cn.com.chinatelecom.account.lib.app.helper.AuthConfig;
import cn.com.chinatelecom.account.lib.app.helper.callback.ResultCallbacks;
import cn.com.chinatelecom.account.lib.app.utils.AuthActivityUtils;
import cn.com.chinatelecom.account.lib.app.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.app.utils.DeviceStateUtil;
import cn.com.chinatelecom.account.lib.app.utils.ErrorMessageUtil;
import cn.com.chinatelecom.account.lib.app.utils.ErrorUtil;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;
import cn.com.chinatelecom.account.lib.app.utils.SdkPrefs;
import cn.com.chinatelecom.account.lib.app.utils.ToastUtil;
import cn.com.chinatelecom.account.lib.report.EventReporter;
import cn.com.chinatelecom.account.lib.base.fingerprint.FingerprintHelper;
import cn.com.chinatelecom.account.lib.base.model.AuthResponse;
import cn.com.chinatelecom.account.lib.base.model.CarrierInfo;
import cn.com.chinatelecom.account.lib.base.model.CodeInfo;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.base.entities.UBInfo;
import cn.com.chinatelecom.account.lib.base.manager.AccessCodeManager;
import cn.com.chinatelecom.account.lib.base.manager.ClientInfoProvider;
import cn.com.chinatelecom.account.lib.base.manager.LoginCallback;
import cn.com.chinatelecom.account.lib.base.manager.LoginSessionStore;
import cn.com.chinatelecom.account.lib.base.request.RequestBuilder;
import cn.com.chinatelecom.account.lib.base.request.ResponseParser;
import cn.com.chinatelecom.account.lib.base.utils.Helper;
import cn.com.chinatelecom.account.lib.base.webview.WebViewHost;

import org.json.JSONException;
import org.json.JSONObject;

public class JSKitOnClient extends JSKitBase {
    /**
     * Static, so one value is shared by every instance of this bridge. Being private, it is
     * written only by loginWay(String); input that fails to parse leaves it unchanged.
     */
    private static String loginWay = "";
    /**
     * Four encoded separators, each turned into text by XorDecoder.xorDecode inside encryptParams.
     * Their order follows the appended fields: index 0 goes before the top class, 1 before reqId,
     * 2 before deviceId and 3 before guid.
     */
    byte[][] encodedSeparators = new byte[][]{{44, 126, 101, 122, 73, 102, 107, 121, 121, 55}, {44, 120, 111, 123, 67, 110, 55}, {44, 110, 111, 124, 99, 105, 111, 67, 110, 55}, {44, 109, 127, 99, 110, 55}};
    /**
     * Starts as a key derived from the app secret and is replaced by the "k" value of every
     * successful encryptParams call. decryptResult always uses the current value, so it must
     * follow the encryptParams call whose request produced the reply.
     */
    private String encryptKey;
    /**
     * Same object the base class keeps; several methods here also treat it as an Activity.
     */
    private Context context;
    private WebViewHost webView;
    private LoginCallback loginCallback;
    /**
     * Set only by a successful decryptResult and consumed by autoLoginSuccess. Every failing or
     * mismatching decryptResult clears it, as does autoLoginSuccess.
     */
    private AuthResultModel pendingAuthResult = null;
    private FingerprintHelper biometricManager;
    private FingerprintHelper.ResultCallback biometricCallback;
    /**
     * Raw desensitized phone from the last successful decryptResult; autoLoginSuccess passes it to
     * setMobileFirstLogin.
     */
    private String loginNum = "";

    public JSKitOnClient(Context context,
                         LoginCallback callback,
                         WebViewHost webView,
                         FingerprintHelper biometricManager,
                         FingerprintHelper.ResultCallback resultCallback) {
        super(context);
        this.context = context;
        this.loginCallback = callback;
        this.webView = webView;
        this.biometricCallback = resultCallback;
        this.biometricManager = biometricManager;
        // AuthConfig must already hold the app secret when this bridge is created, because the
        // initial key is derived from it here.
        encryptKey = AppKeyProvider.getKey(AuthConfig.getAppSecret());
    }

    @JavascriptInterface
    public void basicLoginCallBack(String trigger) {
        AuthResultModel resultModel = new AuthResultModel();
        // "triggerByClick" maps to -8994014 and "triggerByAuto" to -899405. Null, empty or any
        // other text leaves the model with its default result and message.
        if (!TextUtils.isEmpty(trigger) && trigger.equals("triggerByClick")) {
            resultModel.result = -8994014;
            resultModel.msg = ErrorMessageUtil.getMessage(resultModel.result);
        } else if (!TextUtils.isEmpty(trigger) && trigger.equals("triggerByAuto")) {
            resultModel.result = -899405;
            resultModel.msg = ErrorMessageUtil.getMessage(resultModel.result);
        }
        ((Activity) context).finish();
        ResultCallbacks.onResult(resultModel, true);
    }

    @JavascriptInterface
    public void authWithBiometrics() {
        try {
            // When the device cannot authenticate, the page gets the failure JSON at once and no
            // prompt is shown.
            if (!biometricManager.canAuthenticate()) {
                callbackBiometricsAuthResult("{\"result\":-60001,\"msg\":\"生物认证失败\"}");
                return;
            }
            biometricManager.authenticate(new FingerprintHelper.AuthListener() {
                @Override
                public void onSuccess() {
                    callbackBiometricsAuthResult("{\"result\":0,\"msg\":\"生物认证成功\"}");
                }

                @Override
                public void onError(int errCode, String err) {
                    callbackBiometricsAuthResult("{\"result\":-60001,\"msg\":\"生物认证失败\"}");
                }

                // Cancelling does not answer the page; control goes to the callback supplied at
                // construction instead.
                @Override
                public void onCancel() {
                    biometricCallback.onResult();
                }
            });
        } catch (Exception e) {
            // Any exception while checking or starting authentication ends in the same failure
            // JSON, so the page always gets an answer.
            ErrorUtil.log("test", "test");
            e.printStackTrace();
            callbackBiometricsAuthResult("{\"result\":-60001,\"msg\":\"生物认证失败\"}");
        }
    }

    public void callbackBiometricsAuthResult(String resultJson) {
        // The JSON is placed inside a single-quoted script string, so it must contain no single
        // quote. The fixed literals passed in by this class contain none.
        String callback = "javascript:callbackBiometricsAuthResult(\'" + resultJson + "\')";
        AuthActivityUtils.jsCallBack(context, callback, webView, 200);
    }

    @JavascriptInterface
    public String encryptParams(String params) {
        try {
            // Null or empty input becomes "", which the JSONObject constructor rejects. The catch
            // below then returns "" and leaves encryptKey unchanged.
            if (TextUtils.isEmpty(params)) {
                params = "";
            }
            JSONObject json = new JSONObject(params);
            // optString yields "" for absent keys, so missing fields still appear in the payload
            // as empty text between their separators.
            String reqId = json.optString("reqId");
            String deviceId = json.optString("deviceId");
            String guid = json.optString("guid");
            String accessCode = json.optString("accessCode");
            String networkAuthParams = json.optString("networkAuthParams");
            String deviceParams = RequestBuilder.encodeDeviceParams(context, networkAuthParams);
            StringBuffer stringBuffer = new StringBuffer();
            // Payload order is device params, top class, reqId, deviceId, guid, each after its
            // decoded separator. The receiving side presumably splits on these separators, so
            // changing the order or a separator changes the request.
            stringBuffer.append(deviceParams).append(XorDecoder.xorDecode(encodedSeparators[0])).
                    append(UBInfo.getTopClass(context)).append(XorDecoder.xorDecode(encodedSeparators[1])).
                    append(reqId).append(XorDecoder.xorDecode(encodedSeparators[2])).
                    append(deviceId).append(XorDecoder.xorDecode(encodedSeparators[3])).
                    append(guid);
            // The random key depends on the access code, so an empty accessCode still produces a
            // request, just with an empty code.
            String randomKey = AccessCodeManager.deriveRandomKey(accessCode);
            // The result must be JSON with a "p" object and a "k" string. The constant 1 and the
            // login count from LoginSessionStore go into the request with the app credentials.
            String result = Helper.cinetw(
                    context, AuthConfig.getAppId(), AuthConfig.getAppSecret(),
                    accessCode, randomKey, 1, LoginSessionStore.nextLoginCount(context),
                    stringBuffer.toString());
            JSONObject jsonObject = new JSONObject(result);
            // A missing "p" makes toString throw NullPointerException. Because the key assignment
            // comes after this line, encryptKey then keeps its previous value and the method
            // returns "".
            String p = jsonObject.optJSONObject("p").toString();
            // Calling encryptParams twice before decryptResult leaves only the second key, so only
            // the second reply can be decrypted.
            encryptKey = jsonObject.optString("k");
            return p;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "";
    }

    @JavascriptInterface
    public String decryptResult(String cinetwCallback) {
        // Null becomes "" so the parser always receives a String.
        cinetwCallback = TextUtils.isEmpty(cinetwCallback) ? "" : cinetwCallback;
        AuthResponse authResponse = ResponseParser.parseAuthResponse(cinetwCallback, encryptKey);
        JSONObject loginResultCallBack;
        // Any of four conditions counts as failure: no parsed response, a nonzero result, or a
        // missing accessToken or openId. The raw reply is still saved on failure.
        if (authResponse == null || authResponse.result != 0 ||
                TextUtils.isEmpty(authResponse.accessToken) || TextUtils.isEmpty(authResponse.openId)) {
            LoginSessionStore.saveResponse(context, cinetwCallback);
            pendingAuthResult = null;
            int result = -710001;
            String msg = "";
            if (authResponse != null) {
                // Result 0 with missing fields reports -710001 with its standard message. A
                // nonzero result reports the server's own code and msg. An unparseable reply keeps
                // -710001 with an empty message.
                result = authResponse.result == 0 ? -710001 : authResponse.result;
                msg = authResponse.result == 0 ?
                        ErrorMessageUtil.getMessage(-710001) :
                        authResponse.msg;
            }
            loginResultCallBack = AuthActivityUtils.getJsCallbackObject(result, "", "",
                    msg, DeviceStateUtil.getDeviceState(context), false, NetworkUtil.getNetworkInfo(context), "");
        } else {
            String openId = AuthConfig.getExpiredOpenId();
            String apmInfo = AuthConfig.getExpiredToken();
            // The stored expired account check applies only when both its token and openId are
            // set. A different openId yields -710002, and no pending result is kept.
            if (!TextUtils.isEmpty(apmInfo) && !TextUtils.isEmpty(openId) && !openId.equals(authResponse.openId)) {
                pendingAuthResult = null;
                loginResultCallBack = AuthActivityUtils.getJsCallbackObject(-710002, "", "",
                        "token失效的账号的openid与免密认证的不一致", DeviceStateUtil.getDeviceState(context), false,
                        NetworkUtil.getNetworkInfo(context), "false");
            } else {
                // Kept for autoLoginSuccess rather than delivered now, so the page decides when
                // the login completes.
                pendingAuthResult = AuthResponse.toAuthResultModel(authResponse);
                loginNum = authResponse.desenPhone;
                String status = authResponse.status;
                // tokenExists tells the page whether this openId is already in the stored token
                // list. The phone is desensitized again before it reaches the page, while loginNum
                // keeps the unmodified value.
                boolean tokenExists = AuthActivityUtils.existToken(AuthConfig.getTokenList(), authResponse.openId);
                loginResultCallBack = AuthActivityUtils.getJsCallbackObject(0, status,
                        AuthActivityUtils.stringDesensitization(authResponse.desenPhone),
                        ErrorMessageUtil.getMessage(0), DeviceStateUtil.getDeviceState(context), tokenExists,
                        NetworkUtil.getNetworkInfo(context), "");
                // Persisting happens only on this success branch, after the page response has been
                // built.
                AccessCodeManager.saveAuthResponse(context, AuthConfig.getAppId(), AuthConfig.getAppSecret(), authResponse);
            }
        }
        return loginResultCallBack.toString();
    }

    @JavascriptInterface
    public String getAccessCodeData() {
        CodeInfo codeInfo = AccessCodeManager.getCodeInfo();
        // With no cached code info the page receives an empty object, "{}".
        JSONObject jsonvalue = new JSONObject();
        try {
            if (codeInfo != null) {
                jsonvalue.put("accessCode", codeInfo.accessCode);
                jsonvalue.put("accessCodeVaildTime", codeInfo.expiredTime);
                jsonvalue.put("encryptMobile", codeInfo.number);
                jsonvalue.put("accessOperator", codeInfo.operatorType);
                jsonvalue.put("accessCodeCreateTime", codeInfo.saveTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonvalue.toString();
    }

    @JavascriptInterface
    public String getNetState() {
        if (context != null) {
            return NetworkUtil.getNetState(context);
        }
        // Returns the four-letter text "null", not a null reference, when there is no Context.
        return "null";
    }

    @JavascriptInterface
    public String getClientInitData() {
        String callbackEncode = RequestBuilder.buildEncryptedDeviceInfo(context, AuthConfig.getAppSecret());
        CodeInfo codeInfo = AccessCodeManager.getCodeInfo();
        // getUrl must return non-null here, since contains is called on it directly.
        String url = loginCallback.getUrl();
        String jsName = "autoLogin";
        // The page name is picked from the URL, and "autoLogin" is also the default when nothing
        // matches. For example, ".../sms_login.html?x=1" yields "smsLogin" and
        // ".../auto_login_touchId.html" yields "auto_login_touchId".
        if (url.contains("/auto_login.html")) {
            jsName = "autoLogin";
        } else if (url.contains("/sms_login.html")) {
            jsName = "smsLogin";
        } else if (url.contains("/login.html")) {
            jsName = "accountLogin";
        } else if (url.contains("auto_login_touchId.html")) {
            jsName = "auto_login_touchId";
        }
        return AuthActivityUtils.initDataJsonObject(context, AuthConfig.getAppId(),
                AuthConfig.getHasTokens(), callbackEncode, AuthConfig.getLoginMode(),
                Boolean.toString(AuthConfig.getModifyAccount()), AuthConfig.getExpiredToken(),
                codeInfo, jsName,
                ClientInfoProvider.isCellularAvailable());
    }

    @JavascriptInterface
    public void callClientKeyBoard(String value) {
        // Focus is moved to the WebView first so the input method targets it when toggled.
        webView.requestFocus(View.FOCUS_DOWN);
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Toggling shows the keyboard when hidden and hides it when shown, so repeated calls
            // alternate.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            imm.isActive();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void preGetMobile(final String params) {
        // The request id is created before validation, so even a rejected call produces a reported
        // "js_preGetMobile" event.
        final String verifyData = loginCallback.getVerifyData();
        final String requestId = DeviceInfoUtil.getRequestId();
        EventReporter.getEvent(requestId).setEventType("js_preGetMobile");
        // Invalid verify data is answered with -730001 on the calling thread, and no network work
        // starts.
        if (!ParamValidator.isValid(verifyData)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", -730001);
                jsonObject.put("msg", ErrorMessageUtil.getMessage(-730001));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String callback = "javascript:preGetMobileUtil.callBackGetMobile('" + jsonObject.toString() + "')";
            AuthActivityUtils.jsCallBack(context, callback, webView, 200);
            EventReporter.getEvent(requestId).setResult(-730001).setExtra("verify error " + verifyData).setMessage(ErrorMessageUtil.getMessage(-730001));
            EventReporter.report(context, requestId);
            return;
        }
        // Network work runs on a new thread, so the bridge call returns before any answer reaches
        // the page.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The params must be JSON containing "preGetMobileParams". Otherwise getString
                    // throws, the outer catch sends -710001, and no event report is made.
                    JSONObject paramsJson = new JSONObject(params);
                    String preGetMobileParams = paramsJson.getString("preGetMobileParams");
                    // Both a connection and enabled mobile data are required. Otherwise the page
                    // gets -8100 while the event is recorded with 80003.
                    if (DeviceStateUtil.isNetworkConnected(context) && NetworkUtil.isMobileDataEnabled(context)) {
                        new AccessCodeManager().requestAccessCode(context, AuthConfig.getAppId(), AuthConfig.getAppSecret(),
                                preGetMobileParams, requestId, new AccessCodeManager.AccessCodeCallback() {
                                    @Override
                                    public void onFailure(int failCode, String failMsg, int errorCode, String errorMsg) {
                                        // Only failCode and failMsg reach the page; errorCode and
                                        // errorMsg go only into the event's extra text.
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("result", failCode);
                                            jsonObject.put("msg", failMsg);
                                        } catch (JSONException je) {
                                            je.printStackTrace();
                                        }
                                        String result = "javascript:preGetMobileUtil.callBackGetMobile('" + jsonObject.toString() + "')";
                                        AuthActivityUtils.jsCallBack(context, result, webView, 200);
                                        EventReporter.getEvent(requestId).setResult(failCode).setMessage(failMsg).setExtra("code:" + errorCode + "msg:" + errorMsg);
                                        EventReporter.report(context, requestId);
                                    }

                                    @Override
                                    public void onSuccess(CarrierInfo carrierInfo, CodeInfo codeInfo) {
                                        // Success needs carrier result 0, a non-empty token and
                                        // code info. The page then gets the same accessCode fields
                                        // as getAccessCodeData, plus result 0.
                                        if (carrierInfo != null && carrierInfo.result == 0
                                                && !TextUtils.isEmpty(carrierInfo.token) && codeInfo != null) {
                                            JSONObject callJson = new JSONObject();
                                            if (codeInfo != null) {
                                                try {
                                                    callJson.put("result", 0);
                                                    callJson.put("accessCode", codeInfo.accessCode);
                                                    callJson.put("accessCodeVaildTime", codeInfo.expiredTime);
                                                    callJson.put("encryptMobile", codeInfo.number);
                                                    callJson.put("accessOperator", codeInfo.operatorType);
                                                    callJson.put("accessCodeCreateTime", codeInfo.saveTime);
                                                } catch (JSONException je) {
                                                    je.printStackTrace();
                                                }
                                            }
                                            String result = "javascript:preGetMobileUtil.callBackGetMobile('" + callJson.toString() + "')";
                                            AuthActivityUtils.jsCallBack(context, result, webView, 200);
                                            EventReporter.getEvent(requestId).setResult(0).setRequestParam("");
                                        } else {
                                            // With no carrier info the page gets -710001 and an
                                            // empty msg; otherwise it gets the carrier's own
                                            // result and msg.
                                            int code = -710001;
                                            String errorMsg = "";
                                            if (carrierInfo != null) {
                                                code = carrierInfo.result;
                                                errorMsg = carrierInfo.msg;
                                            }
                                            JSONObject callJson = new JSONObject();
                                            try {
                                                callJson.put("result", code);
                                                callJson.put("msg", errorMsg);
                                            } catch (JSONException je) {
                                                je.printStackTrace();
                                            }
                                            String result = "javascript:preGetMobileUtil.callBackGetMobile('" + callJson.toString() + "')";
                                            AuthActivityUtils.jsCallBack(context, result, webView, 200);
                                            // The event result is fixed at -8000 whatever code the
                                            // page received, and the real code is kept in the
                                            // extra text.
                                            EventReporter.getEvent(requestId).setResult(-8000).setExtra("js onSuccess failCode:" + code);
                                        }
                                        EventReporter.report(context, requestId);
                                    }
                                });
                    } else {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // The event report happens inside this try, so it runs only if both
                            // puts succeed.
                            jsonObject.put("result", -8100);
                            jsonObject.put("msg", ErrorMessageUtil.getMessage(-8100));
                            EventReporter.getEvent(requestId).setResult(80003).setMessage("无网络连接");
                            EventReporter.report(context, requestId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String callback = "javascript:preGetMobileUtil.callBackGetMobile('" + jsonObject.toString() + "')";
                        AuthActivityUtils.jsCallBack(context, callback, webView, 200);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception on the worker thread still answers the page, with -710001
                    // built by ErrorMessageUtil.
                    String callback = "javascript:preGetMobileUtil.callBackGetMobile('" + ErrorMessageUtil.build(-710001, "") + "')";
                    AuthActivityUtils.jsCallBack(context, callback, webView, 200);
                }
            }
        }).start();
    }

    @JavascriptInterface
    public boolean getFirstLoginByMobile(String mobile) {
        // An empty mobile or missing Context counts as a first login.
        if (TextUtils.isEmpty(mobile) || context == null) {
            return true;
        }
        return AuthActivityUtils.getMobileFirstLogin(context, mobile);
    }

    @JavascriptInterface
    public void autoLoginSuccess() {
        // The cached access code is cleared whether or not a result is pending, so it can be used
        // for only one attempt.
        AccessCodeManager.setCodeInfo((CodeInfo) null);
        // A pending result is reported to loginCallback after its openId is saved, and both
        // first-login markers are then set.
        if (pendingAuthResult != null) {
            SdkPrefs.saveApmInfo(context, pendingAuthResult.openId, AuthConfig.getAppId());
            loginCallback.onLoginResult(pendingAuthResult);
            AuthActivityUtils.setFirstLogin(context);
            AuthActivityUtils.setMobileFirstLogin(context, loginNum);
        } else {
            // With nothing pending, for example when decryptResult failed or this method was
            // already called, the page gets -8102 through the preGetMobileUtil callback.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", -8102);
                jsonObject.put("msg", ErrorMessageUtil.getMessage(-8102));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String callback = "javascript:preGetMobileUtil.callBackGetMobile('" + jsonObject.toString() + "')";
            AuthActivityUtils.jsCallBack(context, callback, webView, 200);
        }
        // Clearing here means a second call without a new successful decryptResult always takes
        // the -8102 branch.
        pendingAuthResult = null;
    }

    @JavascriptInterface
    public void loginSuccess(String data) {
        // Data is decoded with the app secret. Empty input or a failed decode leaves dataJson null
        // and ends in onLoginError(-7005).
        JSONObject dataJson = null;
        if (!TextUtils.isEmpty(data))
            dataJson = AuthActivityUtils.parseDataString(data, AuthConfig.getAppSecret());
        boolean jsLogin = false;
        if (dataJson != null) {
            AuthResponse response = AuthActivityUtils.parse(dataJson);
            if (dataJson != null) {
                try {
                    // The page's "loginNum" replaces the parsed desenPhone, becoming "" when
                    // absent.
                    response.desenPhone = dataJson.optString("loginNum");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // An openId already in the token list only tells the page checkUserLogin('true'), and
            // loginCallback is not called.
            if (response != null && response.result == 0 &&
                    AuthActivityUtils.existToken(AuthConfig.getTokenList(), response.openId)) {
                jsLogin = true;
                String callback = "javascript:checkUserLogin(\'true\')";
                AuthActivityUtils.jsCallBack(context, callback, webView, 200);
            }
            if (jsLogin) return;
            // With an app secret configured, result 0 without an accessToken is treated as error
            // -7005.
            if (response != null && !TextUtils.isEmpty(AuthConfig.getAppSecret()) &&
                    response.result == 0 && TextUtils.isEmpty(response.accessToken)) {
                loginCallback.onLoginError(-7005);
                return;
            }
            if (response != null) {
                SdkPrefs.saveApmInfo(context, response.openId, AuthConfig.getAppId());
            }
            // Every other parsed response is delivered, including ones with a nonzero result.
            loginCallback.onLoginResult(AuthResponse.toAuthResultModel(response));
            return;
        }
        loginCallback.onLoginError(-7005);
    }

    @JavascriptInterface
    public void loginWay(String data) {
        try {
            // A missing key stores ""; unparseable data keeps the previous value.
            loginWay = new JSONObject(data).optString("loginWay");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void methodWithJsonPara(String data) {
        try {
            JSONObject dataJson = new JSONObject(data);
            // Result -5000 only shows msg as a toast when it is non-empty and is never forwarded
            // to loginCallback.
            if (-5000 == dataJson.optInt("result")) {
                if (!TextUtils.isEmpty(dataJson.optString("msg"))) {
                    ToastUtil.show(context, dataJson.optString("msg"));
                }
                return;
            }
            // A missing result reads as 0 through optInt and is forwarded as 0.
            loginCallback.onJsResult(dataJson.optInt("result"), dataJson.optString("msg"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void redirectJs(String jsonCallBack) {
        try {
            JSONObject jsonRes = new JSONObject(jsonCallBack);
            String url = jsonRes.getString("toUrl");
            String originalUrl = loginCallback.getUrl();
            if (url != null && !url.startsWith("http") && !TextUtils.isEmpty(originalUrl)) {
                url = originalUrl.substring(0, originalUrl.lastIndexOf("/") + 1) + url;
            }
            // Only http and https targets are loaded; any other scheme, or none, is dropped
            // without notice.
            String scheme = url == null ? null : Uri.parse(url).getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return;
            }
            // The target is loaded through the same call used for the javascript: callbacks.
            AuthActivityUtils.jsCallBack(context, url, webView, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 服务端上报信息
     */
    @JavascriptInterface
    public void reportLog(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Keys ri, api, p, ep, msg, rt and tt fill the event's request id, api, request param,
            // extra, message, result and time.
            String reqId = jsonObject.optString("ri");
            String apiType = jsonObject.optString("api");
            String requestParam = jsonObject.optString("p");
            String requestParamDecode = jsonObject.optString("ep");
            String msg = jsonObject.optString("msg");
            int result = -1;
            int time = -1;
            // rt and tt are read in their own try. A missing rt leaves both at -1. A present rt
            // with a missing tt sets the result, leaves time at -1, and skips the rt == 0 check
            // below.
            try {
                result = jsonObject.getInt("rt");
                time = jsonObject.getInt("tt");
                // For a successful call (rt 0) the request parameters are blanked before
                // reporting.
                if (result == 0) {
                    requestParam = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventReporter.getEvent(reqId).setResult(result).setMessage(msg).setApi(apiType)
                    .setTime(time).setRequestParam(requestParam).setExtra(requestParamDecode)
                    .setDeviceId(DeviceInfoUtil.getLogDeviceId(context))
                    .setNetState(NetworkUtil.getNetState(context));
            // 上报服务端
            EventReporter.report(context, reqId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
