/*
 * Public entry point of the sign-in library: one shared instance whose methods mostly pass either
 * the credentials stored by init or ones supplied by the caller to AccessCodeManager and
 * UserDeviceManager, and return their results. Login screens are opened by class name after a
 * fixed sequence: check that init stored a key and secret, refuse when the stored version type is
 * "1", compute an auth status, put launch parameters into AuthConfig and the listener into
 * ResultCallbacks, then launch. Those hand-offs are static, so each launch replaces the values
 * left by the one before, and init must run first.
 */
package cn.com.chinatelecom.account.lib.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.helper.AuthConfig;
import cn.com.chinatelecom.account.lib.app.helper.callback.ResultCallbacks;
import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.app.helper.listener.CtListener;
import cn.com.chinatelecom.account.lib.app.helper.listener.PreCodeListener;
import cn.com.chinatelecom.account.lib.app.utils.ActivityLauncher;
import cn.com.chinatelecom.account.lib.app.utils.AuthActivityUtils;
import cn.com.chinatelecom.account.lib.app.utils.ErrorMessageUtil;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;
import cn.com.chinatelecom.account.lib.app.utils.SdkConfig;
import cn.com.chinatelecom.account.lib.app.utils.ZipManager;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.base.entities.GetTokenResponseInfo;
import cn.com.chinatelecom.account.lib.base.entities.QQVerifyResult;
import cn.com.chinatelecom.account.lib.base.entities.SwitchStatusResModel;
import cn.com.chinatelecom.account.lib.base.entities.UserDeviceInfoResModel;
import cn.com.chinatelecom.account.lib.base.entities.WeChatVerifyResult;
import cn.com.chinatelecom.account.lib.base.entities.WeiboVerifyResult;
import cn.com.chinatelecom.account.lib.base.manager.AccessCodeManager;
import cn.com.chinatelecom.account.lib.base.manager.UserDeviceManager;
import cn.com.chinatelecom.account.lib.base.model.CodeInfo;
import cn.com.chinatelecom.account.lib.base.ui.QrCodeWebViewActivity;
import cn.com.chinatelecom.account.lib.base.ui.WebViewActivity;
import cn.com.chinatelecom.account.lib.resource.ResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CtAuth {

    private static final String TAG = "CtAuth";
    /**
     * volatile so a thread that sees a non-null value in getInstance's unlocked check also sees
     * the fully built object.
     */
    private static volatile CtAuth instance = null;
    /**
     * Set by the first init call so that later calls skip the resource update.
     */
    private static boolean initialized = false;
    /**
     * Written by updateAuthStatus and copied into AuthConfig.authStatus by each launcher: 0 when a
     * cached code info with an operator type exists, -1 otherwise.
     */
    private static int authStatus = -1;

    private void updateAuthStatus(Context context) {
        // -1 is the starting value; with a network available a background prefetch starts, but the
        // status stays -1 because the result is not awaited.
        authStatus = -1;
        // A cached code info whose operatorType is set means a code is already available, so the
        // status is 0 and no prefetch runs.
        CodeInfo codeInfo = AccessCodeManager.getCodeInfo();
        if (codeInfo != null && !TextUtils.isEmpty(codeInfo.operatorType)) {
            authStatus = 0;
        } else if (!NetworkUtil.isNetworkAvailable(context)) {
            authStatus = -1;
        } else {
            startPrefetch(context);
        }
    }

    private void startPrefetch(final Context context) {
        // Starts a new thread on every call with no check for one already running; it reads the
        // key and secret from AuthConfig, so init must have run.
        new Thread() {
            @Override
            public void run() {
                // context is the caller's context, held by the thread until prefetch returns.
                new AccessCodeManager().prefetch(context, AuthConfig.getAppKey(), AuthConfig.getAppSecret());
            }
        }.start();
    }

    /**
     * @name 获取实例。CtAuth实例是单例
     * @return CtAuth
     */
    public static CtAuth getInstance() {
        // Double-checked locking: the unlocked check skips synchronisation once the instance
        // exists, and the second check inside the lock keeps two racing threads from each creating
        // one. All other state is in static fields, so any other instance shares it.
        if (instance == null) {
            synchronized (CtAuth.class) {
                if (instance == null) {
                    instance = new CtAuth();
                }
            }
        }
        return instance;
    }/**
         * @name h5客户端清除缓存。
         * @param thirdAppId
         *            第三方应用的App Id
         * @param thirdAppSecret
         *            第三方应用的App Secret
         * @param accessToken
         *            用户的accessToken
         * @return String
         */
    public String clearCookieForH5(Context context, String thirdAppId, String thirdAppSecret, String accessToken) {
        // Uses the id and secret passed in rather than those stored by init.
        return AccessCodeManager.clearCookieForH5(context, thirdAppId, thirdAppSecret, accessToken);
    }
    public void closeWebViewActivity() {
        // Finishes whatever activity WebViewActivity.getInstance reports; errors are printed and
        // ignored.
        try {
            if (WebViewActivity.getInstance() != null) {
                WebViewActivity.getInstance().finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * @name 删除所有用户已绑定的设备信息
     * @param context
     *            被调用的上下文
     * @param accessToken
     *            用户的accessToken
     * @return UserDeviceInfoResModel
     */
    public UserDeviceInfoResModel deleteAllUserDeviceInfo(Context context, String accessToken) {
        // This and the other device and token helpers return whatever the manager returns, with no
        // checks of their own; those without an id parameter use the key and secret from init.
        return UserDeviceManager.deleteAllUserDeviceInfo(context, AuthConfig.getAppKey(), AuthConfig.getAppSecret(), accessToken);
    }
    /**
     * @name 删除指定用户的指定设备信息
     * @param context
     *            被调用的上下文
     * @param phoneId
     *            用户的手机号
     * @param deviceId
     *            用户绑定的设备ID
     * @return UserDeviceInfoResModel
     */
    public UserDeviceInfoResModel deleteUserDeviceInfo(Context context, String phoneId, String deviceId) {
        // phoneId and deviceId go to UserDeviceManager unchanged, with no check here for null or
        // empty values.
        return UserDeviceManager.deleteUserDeviceInfo(context, AuthConfig.getAppKey(), AuthConfig.getAppSecret(), phoneId, deviceId);
    }

    /**
     * @name 获取所有用户已绑定的设备信息
     * @param context
     *            被调用的上下文
     * @param accessToken
     *            用户的accessToken
     * @return UserDeviceInfoResModel
     */
    public UserDeviceInfoResModel getAllUserDeviceInfo(Context context, String accessToken) {
        return UserDeviceManager.getAllUserDeviceInfo(context, AuthConfig.getAppKey(), AuthConfig.getAppSecret(), accessToken);
    }
    /**
     * @name 获取h5使用的cookie
     * @param context
     *            被调用的上下文
     * @param thirdAppId
     *            第三方应用的App Id
     * @param thirdAppSecret
     *            第三方应用的App Secret
     * @param accessToken
     *            用户的accessToken
     * @return String
     */
    public String getCookieForH5(Context context, String thirdAppId, String thirdAppSecret,String accessToken) {
        return AccessCodeManager.getCookieForH5(context, thirdAppId, thirdAppSecret,accessToken);
    }
    /**
     * @name 获取TokenCode
     * @param context
     *            被调用的上下文
     * @param accountStr
     *            用户账号
     * @param listener
     *            结果的回调
     * @return void
     */
    public void getPreCode(Context context, String accountStr, PreCodeListener listener){
        // Creates a new AccessCodeManager per call; the result reaches the caller only through
        // listener.
        new AccessCodeManager().getPreCode(context,AuthConfig.getAppKey(), AuthConfig.getAppSecret(), accountStr, listener);
    }
    /**
     * @name 通过Access_token、SCOPE码获取用户指定数据。
     * @param context
     *            被调用的上下文
     * @param thirdAppId
     *            第三方应用的App Id
     * @param thirdAppSecret
     *            第三方应用的App Secret
     * @param actoken
     *            用户的accessToken
     * @param scope
     *            用户指定数据
     * @return GetTokenResponseInfo
     */
    public GetTokenResponseInfo getTokenByToken(Context context, String thirdAppId, String thirdAppSecret,
                                                       String actoken, String scope) {
        // Like getCookieForH5 and the two methods after it, this takes credentials from the
        // caller, not from init.
        return AccessCodeManager.getTokenByToken(context, thirdAppId, thirdAppSecret, actoken, scope);
    }
    /**
     * @name 通过accessToken、其他参数获取TokenCode
     * @param context
     *            被调用的上下文
     * @param thirdAppId
     *            第三方应用的App Id
     * @param thirdAppSecret
     *            第三方应用的App Secret
     * @param actoken
     *            用户的accessToken
     * @param param
     *            接口要求的其他参数，json
     * @return GetTokenResponseInfo
     */
    public GetTokenResponseInfo getTokenCodeByToken(Context context, String thirdAppId, String thirdAppSecret, String actoken,
                                                           String param) {
        return AccessCodeManager.getTokenCodeByToken(context, thirdAppId, thirdAppSecret, actoken, param);
    }
    /**
     * @name 通过accessToken获取用户资料
     * @param context
     *            被调用的上下文
     * @param thirdAppId
     *            第三方应用的App Id
     * @param thirdAppSecret
     *            第三方应用的App Secret
     * @param accesstoken
     *            用户的accessToken
     * @param userInfo
     *            接口要求的其他参数，json
     * @return GetTokenResponseInfo
     */
    public GetTokenResponseInfo getUserInfoByToken(Context context, String thirdAppId, String thirdAppSecret,
                                                          String accesstoken, String userInfo) {
        return AccessCodeManager.getUserInfoByToken(context, thirdAppId, thirdAppSecret, accesstoken, userInfo);
    }

    /**
     * @name 初始化sdk，需要在使用sdk的其他方法之前调用
     * @param context
     *            被调用的上下文
     * @param thirdAppId
     *            第三方应用的App Id
     * @param thirdAppSecret
     *            第三方应用的App Secret
     * @return void
     */
    public void init(Context context, String thirdAppId, String thirdAppSecret) {
        // Only null is rejected; empty strings pass.
        if (context == null) {
            throw new IllegalArgumentException("context must not be null!");
        }
        if (thirdAppId == null) {
            throw new IllegalArgumentException("appKey must not be null!");
        }
        if (thirdAppSecret == null) {
            throw new IllegalArgumentException("appSecret must not be null!");
        }
        // Key and secret are replaced on every call, so a second init with other values changes
        // what later calls send.
        AuthConfig.setAppKey(thirdAppId);
        AuthConfig.setAppSecret(thirdAppSecret);

        // The application context is kept, not the context passed in, so an activity given here is
        // not held.
        cn.com.chinatelecom.account.lib.app.http.AppContextHolder.init(context.getApplicationContext());
        // Resources are updated with the credentials of the first call; later calls with other
        // credentials do not repeat it.
        if (!initialized) {
            initialized = true;
            new ResourceManager().updateResources(context,thirdAppId,thirdAppSecret);
        }
    }

    /**
     * @name 一键登录WithUI
     * @param context
     *            被调用的上下文
     * @param authResultListener
     *            结果的回调监听
     * @return void
     */
    public void openAuthActivity(Context context, AuthResultListener authResultListener) {
        // Throws when init has not run; the check comes first, so nothing is launched or stored.
        if (AuthConfig.getAppKey() == null || AuthConfig.getAppSecret() == null) {
            throw new IllegalArgumentException("Please call the init method");
        }
        // getVersionType returns "2" unless the stored state is exactly "v3.8.0:0" or "v3.8.0:1",
        // so only "v3.8.0:1" reaches the refusal below.
        String versionType = ZipManager.getVersionType(context);
        // Version type "1" refuses the login: the listener, if any, gets onFail with code -7999001
        // at once on the calling thread, and nothing is launched.
        if ("1".equals(versionType)) {
            if (authResultListener != null) {
                AuthResultModel authResultModel = new AuthResultModel();
                authResultModel.result = -7999001;
                authResultModel.msg = ErrorMessageUtil.getMessage(-7999001);

                authResultListener.onFail(authResultModel);
            }
            return;
        }
        // updateAuthStatus may start a background prefetch; the launch does not wait for it, so in
        // that case the screen starts with status -1.
        updateAuthStatus(context);
        AuthConfig.authStatus = authStatus;
        // Clearing the params stops options from an earlier custom launch from reaching this
        // screen.
        AuthConfig.setAuthParams(null);
        // The listener is stored before launching so the screen can find it when it reports a
        // result.
        ResultCallbacks.setAuthResultListener(authResultListener);
        // The screen is named by a class-name string, so renaming that class is not caught at
        // compile time.
        ActivityLauncher.launch(context, "cn.com.chinatelecom.account.lib.base.ui.AuthActivity");
    }

    /**
     * @name 一键登录WithUI，附带启动参数
     * @param context
     *            被调用的上下文
     * @param authResultListener
     *            结果的回调监听
     * @param bundle
     *            传给登录页面的参数
     * @return void
     */
    public void openAuthActivity(Context context, AuthResultListener authResultListener, Bundle bundle) {
        // Same sequence as the two-argument overload; bundle goes to ActivityLauncher with the
        // launch.
        if (AuthConfig.getAppKey() == null || AuthConfig.getAppSecret() == null) {
            throw new IllegalArgumentException("Please call the init method");
        }
        String versionType = ZipManager.getVersionType(context);
        if ("1".equals(versionType)) {
            if (authResultListener != null) {
                AuthResultModel authResultModel = new AuthResultModel();
                authResultModel.result = -7999001;
                authResultModel.msg = ErrorMessageUtil.getMessage(-7999001);

                authResultListener.onFail(authResultModel);
            }
            return;
        }
        updateAuthStatus(context);
        AuthConfig.authStatus = authStatus;
        AuthConfig.setAuthParams(null);
        ResultCallbacks.setAuthResultListener(authResultListener);
        ActivityLauncher.launch(context, "cn.com.chinatelecom.account.lib.base.ui.AuthActivity", bundle);
    }

    /**
     * @name 自带页面授权
     * @param context
     *            被调用的上下文
     * @param rememberAccount
     *            其他参数（loginMode、modifyAccount、tokenAccount、tokenOpenid）
     * @param authResultListener
     *            结果的回调监听
     * @return void
     */
    public void openAuthActivity(Context context, String loadingMessage, ArrayList<String> performAutoLogin,
                                 HashMap<String, String> rememberAccount, AuthResultListener authResultListener) {
        if (AuthConfig.getAppKey() == null || AuthConfig.getAppSecret() == null) {
            throw new IllegalArgumentException("Please call the init method");
        }
        String versionType = ZipManager.getVersionType(context);
        if ("1".equals(versionType)) {
            if (authResultListener != null) {
                AuthResultModel authResultModel = new AuthResultModel();
                authResultModel.result = -7999001;
                authResultModel.msg = ErrorMessageUtil.getMessage(-7999001);

                authResultListener.onFail(authResultModel);
            }
            return;
        }
        updateAuthStatus(context);
        AuthConfig.AuthParams authParams = new AuthConfig.AuthParams();
        // loadingMessage and performAutoLogin are stored as given, null included, and the list is
        // kept by reference.
        authParams.loadingMessage = loadingMessage;
        authParams.performAutoLogin = performAutoLogin;
        if (rememberAccount != null) {
            // Missing map keys give null for loginMode, tokenAccount and tokenOpenid.
            authParams.loginMode = rememberAccount.get("loginMode");
            String modifyAccount = rememberAccount.get("modifyAccount");
            // Only the exact string "false" turns modifyAccount off; any other value, or none,
            // keeps the default from AuthParams.
            if (!TextUtils.isEmpty(modifyAccount) && modifyAccount.equals("false")) {
                authParams.modifyAccount = false;
            }
            authParams.tokenAccount = rememberAccount.get("tokenAccount");
            authParams.tokenOpenid = rememberAccount.get("tokenOpenid");
        }
        AuthConfig.authStatus = authStatus;
        AuthConfig.setAuthParams(authParams);
        ResultCallbacks.setAuthResultListener(authResultListener);
        ActivityLauncher.launch(context, "cn.com.chinatelecom.account.lib.base.ui.AuthActivity");
    }

    /**
     * Same checks and status step as openAuthActivity, but launches the mini screen and also fills
     * MiniParams from rememberAccount.
     */
    public void openMiniActivity(final Context context, String loadingMessage,
                                 ArrayList<String> performAutoLogin, Map<String, String> rememberAccount,
                                 final AuthResultListener authResultListener) {
        if (AuthConfig.getAppKey() == null || AuthConfig.getAppSecret() == null) {
            throw new IllegalArgumentException("Please call the init method");
        }
        String versionType = ZipManager.getVersionType(context);
        if ("1".equals(versionType)) {
            if (authResultListener != null) {
                AuthResultModel authResultModel = new AuthResultModel();
                authResultModel.result = -7999001;
                authResultModel.msg = ErrorMessageUtil.getMessage(-7999001);

                authResultListener.onFail(authResultModel);
            }
            return;
        }
        updateAuthStatus(context);
        AuthConfig.AuthParams authParams = new AuthConfig.AuthParams();
        authParams.loadingMessage = loadingMessage;
        authParams.performAutoLogin = performAutoLogin;
        if (rememberAccount != null) {
            authParams.loginMode = rememberAccount.get("loginMode");
            String modifyAccount = rememberAccount.get("modifyAccount");
            if (!TextUtils.isEmpty(modifyAccount) && modifyAccount.equals("false")) {
                authParams.modifyAccount = false;
            }
            authParams.tokenAccount = rememberAccount.get("tokenAccount");
            authParams.tokenOpenid = rememberAccount.get("tokenOpenid");
        }
        // Both AuthParams and MiniParams are set here, and the same map supplies the keys of both.
        AuthConfig.setAuthParams(authParams);
        AuthConfig.authStatus = authStatus;

        AuthConfig.MiniParams miniParams = new AuthConfig.MiniParams();
        if (rememberAccount != null) {
            // The flags are stored as raw strings, null when absent.
            miniParams.isShowQa = rememberAccount.get("isShowQa");
            miniParams.isShowOtherLogin = rememberAccount.get("isShowOtherLogin"); // 是否展示更多登录方式
        }
        AuthConfig.setMiniParams(miniParams);
        ResultCallbacks.setAuthResultListener(authResultListener);
        ActivityLauncher.launch(context, "cn.com.chinatelecom.account.lib.mini.ui.MiniAuthActivity");
    }

    /**
     * Shorter form with no loading message or auto-login list.
     */
    public void openMiniActivity(final Context context, Map<String, String> rememberAccount,
                                 final AuthResultListener authResultListener) {
        if (AuthConfig.getAppKey() == null || AuthConfig.getAppSecret() == null) {
            throw new IllegalArgumentException("Please call the init method");
        }
        String versionType = ZipManager.getVersionType(context);
        if ("1".equals(versionType)) {
            if (authResultListener != null) {
                AuthResultModel authResultModel = new AuthResultModel();
                authResultModel.result = -7999001;
                authResultModel.msg = ErrorMessageUtil.getMessage(-7999001);

                authResultListener.onFail(authResultModel);
            }
            return;
        }
        updateAuthStatus(context);
        AuthConfig.authStatus = authStatus;
        AuthConfig.MiniParams miniParams = new AuthConfig.MiniParams();
        if (rememberAccount != null) {
            miniParams.isShowQa = rememberAccount.get("isShowQa");
            miniParams.isShowOtherLogin = rememberAccount.get("isShowOtherLogin"); // 是否展示更多登录方式
        }
        // Unlike the longer overload, this clears AuthParams, so only MiniParams reach the mini
        // screen.
        AuthConfig.setAuthParams(null);
        AuthConfig.setMiniParams(miniParams);
        ResultCallbacks.setAuthResultListener(authResultListener);
        ActivityLauncher.launch(context, "cn.com.chinatelecom.account.lib.mini.ui.MiniAuthActivity");
    }
    /**
     * @name 打开第三方前台用户中心页面。
     * @param context
     *            被调用的上下文
     * @param accessToken
     *            用户的accessToken
     * @param listener
     *            结果的回调
     * @return void
     */
    public void openMyPageActivity(final Context context, String accessToken, CtListener listener) {
        // With a listener, a null context or empty token answers onCallBack(null) and stops; a
        // null listener stops before any other check, so nothing opens even with valid arguments.
        if (listener != null && (context == null || TextUtils.isEmpty(accessToken))) {
            listener.onCallBack(null);
            return;
        }
        if (listener == null) {
            return;
        }
        // Key and secret from init travel as intent extras along with the token.
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("thirdAppId", AuthConfig.getAppKey());
        intent.putExtra("thirdAppSecret", AuthConfig.getAppSecret());
        intent.putExtra("accessToken", accessToken);
        context.startActivity(intent);
        // The listener is handed over through a static field, not the intent, so a later call
        // replaces it.
        WebViewActivity.listener = listener;
    }
    /**
     * @name 打开免密登录H5页面
     * @param context
     *            被调用的上下文
     * @param accesstoken
     *            用户的accessToken
     * @param openid
     *            用户Id
     * @param listener
     *            结果的回调
     * @return void
     */
    public void openQrCodeLoginActivity(Context context, String accesstoken, String openid, CtListener listener) {
        if (listener != null && (context == null || TextUtils.isEmpty(accesstoken))) {
            listener.onCallBack(null);
            return;
        }
        if (listener == null) {
            return;
        }
        // The URL is built from the stored key and secret plus the token and openid, and reaches
        // the screen as an extra; the listener follows the same static hand-off as
        // openMyPageActivity.
        String requestUrl = AccessCodeManager.getQrCodeLoginUrl(context, AuthConfig.getAppKey(), AuthConfig.getAppSecret(), accesstoken, openid);
        Intent intent = new Intent(context, QrCodeWebViewActivity.class);
        intent.putExtra("requestUrl", requestUrl);
        context.startActivity(intent);
        QrCodeWebViewActivity.callbackListener = listener;
    }

    /**
     * @name 带有开屏效果的一键登录WithUI
     * @param context
     *            被调用的上下文
     * @param authResultListener
     *            结果的回调监听
     * @return void
     */
    public void openStartAuthActivity(Context context, AuthResultListener authResultListener) {
        // The start flag is set before the init check, so it stays set even when this throws or
        // refuses version type "1".
        AuthActivityUtils.setInStart(true);
        if (AuthConfig.getAppKey() == null || AuthConfig.getAppSecret() == null) {
            throw new IllegalArgumentException("Please call the init method");
        }
        String versionType = ZipManager.getVersionType(context);
        if ("1".equals(versionType)) {
            if (authResultListener != null) {
                AuthResultModel authResultModel = new AuthResultModel();
                authResultModel.result = -7999001;
                authResultModel.msg = ErrorMessageUtil.getMessage(-7999001);

                authResultListener.onFail(authResultModel);
            }
            return;
        }
        updateAuthStatus(context);
        AuthConfig.authStatus = authStatus;
        AuthConfig.setAuthParams(null);
        ResultCallbacks.setAuthResultListener(authResultListener);
        ActivityLauncher.launch(context, "cn.com.chinatelecom.account.lib.base.ui.AuthActivity");
    }
    /**
     * @name qq授权登录后，校验用户信息
     * @param context
     *            被调用的上下文
     * @param qqAccessToken
     *            qq的accessToken
     * @return QQVerifyResult
     */
    public QQVerifyResult qqTokenVerify(Context context, String qqAccessToken) {
        // The result comes back as the return value, so the call returns only when
        // AccessCodeManager does.
        return AccessCodeManager.qqTokenVerify(context, AuthConfig.getAppKey(), AuthConfig.getAppSecret(), qqAccessToken);
    }
    /**
     * @name 查询用户的多设备登录开关状态
     * @param context
     *            被调用的上下文
     * @param phoneId
     *            手机号码
     * @return SwitchStatusResModel
     */
    public SwitchStatusResModel querySwitchStatus(Context context, String phoneId) {
        return UserDeviceManager.querySwitchStatus(context, AuthConfig.getAppKey(), AuthConfig.getAppSecret(), phoneId);
    }

    /** 设置支持指纹或面容识别功能 */
    public void setBiometricEnnabled(boolean enabled) {
        AuthActivityUtils.setBiometricEnnabled(enabled);
    }

    /**
     * @name 开启debug模式
     * @param enabled
     *            true或false
     * @return void
     */
    public void setDebugMode(boolean enabled) {
        // Sets a static flag, so it affects every user of SdkConfig in the process.
        SdkConfig.debug = enabled;
    }

    /**
     * @name 设置用户的多设备登录开关状态
     * @param context
     *            被调用的上下文
     * @param phoneId
     *            手机号码
     * @param switchStatus
     *            多设备登录开关状态
     * @return SwitchStatusResModel
     */
    public SwitchStatusResModel setUserSwitchStatus(Context context, String phoneId, String switchStatus) {
        return UserDeviceManager.setUserSwitchStatus(context, AuthConfig.getAppKey(), AuthConfig.getAppSecret(), phoneId, switchStatus);
    }

    /**
     * @name	登录安全校验
     * @param context
     *            被调用的上下文
     * @param accessToken
     *            用户的accessToken
     * @return JSONObject
     */
    public JSONObject unifyLessLoginSafe(Context context, String accessToken) {
        // Returns the JSONObject from AccessCodeManager as is.
        return AccessCodeManager.unifyLessLoginSafe(context, AuthConfig.getAppKey(), AuthConfig.getAppSecret(), accessToken);
    }
    /**
     * @name 微信授权登录后，通过code校验用户信息
     * @param context
     *            被调用的上下文
     * @param code
     *            微信获取的code
     * @param state
     *            微信返回的state
     * @return WeChatVerifyResult
     */
    public WeChatVerifyResult weChatCodeVerify(Context context, String code, String state) {
        // code and state are passed through as received, with no state check here.
        return AccessCodeManager.weChatCodeVerify(context, AuthConfig.getAppKey(), AuthConfig.getAppSecret(), code, state);
    }
    /**
     * @name 微信授权登录后，通过accessToken校验用户信息
     * @param context
     *            被调用的上下文
     * @param openid
     *            登录用到的openid
     * @param unionid
     *            登录用到的unionid
     * @param accessToken
     *            微信获得的accessToken
     * @return WeChatVerifyResult
     */
    public WeChatVerifyResult weChatTokenVerify(Context context, String openid, String unionid, String accessToken) {
        // openid, unionid and accessToken pass through unchecked, so null values reach
        // AccessCodeManager as is.
        return AccessCodeManager.weChatTokenVerify(context, AuthConfig.getAppKey(), AuthConfig.getAppSecret(), openid, unionid, accessToken);
    }
    /**
     * @name 微博授权登录后，校验用户信息
     * @param context
     *            被调用的上下文
     * @param accessToken
     *            微博的accessToken
     * @return WeiboVerifyResult
     */
    public WeiboVerifyResult weiboVerify(Context context, String accessToken) {
        return AccessCodeManager.weiboVerify(context, AuthConfig.getAppKey(), AuthConfig.getAppSecret(), accessToken);
    }
}
