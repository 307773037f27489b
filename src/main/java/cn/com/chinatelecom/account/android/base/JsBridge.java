/*
 * Exposes three no-argument calls to page JavaScript, each forwarded to an
 * EAccountHomeActivity.H5Callback; with a null callback they do nothing.
 */
package cn.com.chinatelecom.account.android.base;

import android.content.Context;
import android.webkit.JavascriptInterface;

import cn.com.chinatelecom.account.android.EAccountHomeActivity;

/**
 * H5页面调用的JS接口（CtAccountJsBridge）
 */
public class JsBridge {
    private Context context;
    private EAccountHomeActivity.H5Callback callback;

    public JsBridge(Context context, EAccountHomeActivity.H5Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * 重新获取cookie并post登录页面
     */
    @JavascriptInterface
    public void loadCookieAndPost() {
        if (callback != null) {
            // JavaScript interface methods run on the WebView's background thread, so the callback
            // has to post any view work to the main thread itself.
            callback.loadCookieAndPost();
        }
    }

    /**
     * 退出登录
     */
    @JavascriptInterface
    public void onLogout() {
        if (callback != null) {
            callback.onLogout();
        }
    }

    /**
     * 加载默认页面
     */
    @JavascriptInterface
    public void loadFallbackPage() {
        if (callback != null) {
            callback.loadFallbackPage();
        }
    }
}
