/*
 * Builds one full-screen WebView and gives it the mini bridge and a client that tracks the current
 * URL and swaps in a bundled error page. It then loads the mini login page. The start URL is kept
 * both in the host and locally, so back handling can compare against it. onDestroy clears the
 * shared auth and mini parameters.
 */
package cn.com.chinatelecom.account.lib.mini.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.chinatelecom.account.lib.app.helper.AuthConfig;
import cn.com.chinatelecom.account.lib.app.utils.UserAgentUtils;
import cn.com.chinatelecom.account.lib.base.webview.WebViewHost;
import cn.com.chinatelecom.account.lib.mini.h5api.JSKitOnClientMini;
import cn.com.chinatelecom.account.lib.mini.host.MiniHost;

/**
 * 迷你版用户认证页面：在WebView中加载迷你登录页，页面通过JSKitOnClientMini回调结果。
 */
public class MiniAuthActivity extends Activity {

    private MiniHost miniHost;
    private WebViewHost miniWebView;
    private String initialUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        miniHost = new MiniHost(this);
        miniWebView = new WebViewHost(this);
        miniWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(miniWebView);
        initWebView();
        // Computed once here. setLoginUrl makes the host's getLoginUrl return this value instead
        // of rebuilding it.
        initialUrl = miniHost.getInitialUrl();
        miniHost.setLoginUrl(initialUrl);
        miniWebView.loadUrl(initialUrl);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebView() {
        WebSettings webSettings = miniWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUserAgentString(UserAgentUtils.getUserAgent(this, webSettings));
        // Mixed-content settings exist only from API 21. Compatibility mode lets an HTTPS page
        // load some HTTP content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        JSKitOnClientMini jsKit = new JSKitOnClientMini(this, miniHost, miniWebView);
        // Registered under the name the bridge reports for itself, before any page loads.
        miniWebView.addJavascriptInterface(jsKit, jsKit.getClassName());
        // These removals drop JavaScript interfaces that some older WebViews register on their
        // own.
        miniWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        miniWebView.removeJavascriptInterface("accessibility");
        miniWebView.removeJavascriptInterface("accessibilityTraversal");
        miniWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recording every URL that starts keeps the host's getUrl and getVerifyData in
                // step with the page the bridge serves.
                miniHost.setCurrentUrl(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                miniHost.setCurrentUrl(url);
                // Every link loads inside this WebView and true is returned, so no navigation is
                // handed to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Checks the WebView's current URL, not failingUrl, to see whether the error page
                // is already showing. This way a failing error page does not reload itself again.
                String url = view.getUrl();
                if (TextUtils.isEmpty(url) || !url.contains("/error.html")) {
                    view.loadUrl("file:///android_asset/ctares/error.html");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // 错误页面重新加载初始页面，其他页面可回退则回退，否则回调错误码-7002
        String url = miniWebView == null ? null : miniWebView.getUrl();
        if (url != null && url.contains("/error.html")) {
            miniWebView.loadUrl(initialUrl);
        } else if (url != null && !url.contains(initialUrl) && miniWebView.canGoBack()) {
            miniWebView.goBack();
        } else {
            // notifyResult reports the code and then closes the screen through the host.
            miniHost.notifyResult(-7002);
        }
    }

    @Override
    protected void onDestroy() {
        if (miniWebView != null) {
            // The WebView is hidden and stripped of child views before destroy.
            miniWebView.setVisibility(View.GONE);
            miniWebView.removeAllViews();
            miniWebView.destroy();
        }
        // Clearing the static parameters here means a later launch must set them again.
        AuthConfig.setAuthParams(null);
        AuthConfig.setMiniParams(null);
        super.onDestroy();
    }
}
