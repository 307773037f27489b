/*
 * Ignores the intent's content and reads the network type fresh on every broadcast. Any action it
 * is registered for therefore just refreshes the page's view of the network.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.chinatelecom.account.lib.app.utils.AuthActivityUtils;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;
import cn.com.chinatelecom.account.lib.base.webview.WebViewHost;

/**
 * Tells the login page when the network changes: javascript:netStateChange(type).
 */
public class NetWorkStateReceiver extends BroadcastReceiver {

    private final WebViewHost webView;
    private final Activity activity;

    public NetWorkStateReceiver(WebViewHost webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The type is wrapped in single quotes, so the page receives it as a string.
        AuthActivityUtils.jsCallBack(activity, "javascript:netStateChange('" + NetworkUtil.getNetworkType(context) + "')", webView, 0);
    }
}
