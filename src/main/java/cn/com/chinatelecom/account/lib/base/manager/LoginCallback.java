/*
 * Holds a login screen's login URL and current URL, and sends every outcome down one path. A code
 * gets its message, becomes an AuthResultModel, goes to ResultCallbacks, and then the activity
 * finishes. MiniHost overrides getInitialUrl to choose another page while keeping this path.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.app.Activity;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.helper.AuthConfig;
import cn.com.chinatelecom.account.lib.app.helper.callback.ResultCallbacks;
import cn.com.chinatelecom.account.lib.app.utils.AuthActivityUtils;
import cn.com.chinatelecom.account.lib.app.utils.ErrorMessageUtil;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.resource.ResourceManager;

import java.util.ArrayList;

/**
 * A login screen's URLs, and the end of its flow: each result goes through ResultCallbacks to the
 * caller's listener and closes the screen.
 */
public class LoginCallback {

    private final Activity activity;
    private String loginUrl;
    private String currentUrl;

    public LoginCallback(Activity activity) {
        this.activity = activity;
    }

    /** The page the screen opens on, by the login way, the caller's parameters and status. */
    public String getInitialUrl() {
        ArrayList<String> tokens = AuthConfig.getTokenList();
        // A non-empty saved token list counts as logged in. A null or empty list counts as not
        // logged in.
        boolean loggedIn = tokens != null && !tokens.isEmpty();
        // Touch ID is offered only when biometry is both enabled and supported.
        boolean touchId = AuthActivityUtils.isBiometryEnabled() && AuthActivityUtils.getIsBiometrySupported();
        return ResourceManager.buildLoginUrl(activity, AuthActivityUtils.getLoginWay(activity), AuthConfig.getLoginMode(),
                "", AuthConfig.getExpiredToken(), AuthConfig.authStatus, loggedIn, touchId);
    }

    public String getLoginUrl() {
        // Until setLoginUrl stores a non-empty value, this rebuilds the initial URL on every call.
        return TextUtils.isEmpty(loginUrl) ? getInitialUrl() : loginUrl;
    }

    public void setLoginUrl(String url) {
        loginUrl = url;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String url) {
        currentUrl = url;
    }

    /** The page being shown, or the login page before one has loaded. */
    public String getUrl() {
        // Unlike getLoginUrl, this has no fallback to the initial URL, so it returns null until
        // one of the setters has run.
        return TextUtils.isEmpty(currentUrl) ? loginUrl : currentUrl;
    }

    /** What the bridge's callers are checked against: the page being shown. */
    public String getVerifyData() {
        return getUrl();
    }

    public void notifyResult(int code) {
        onJsResult(code, ErrorMessageUtil.getMessage(code));
    }

    public void onLoginError(int code) {
        notifyResult(code);
    }

    /**
     * A success and an error take the same route. Only the code and message differ.
     */
    public void onJsResult(int result, String msg) {
        AuthResultModel model = new AuthResultModel();
        model.result = result;
        model.msg = msg;
        onLoginResult(model);
    }

    public void onLoginResult(AuthResultModel model) {
        ResultCallbacks.onResult(model);
        // The listener gets the result before finish is called. Every result, success or error,
        // closes the screen.
        activity.finish();
    }
}
