/*
 * Reports the static cellular flag to the page as a JavaScript call each time ClientInfoProvider's
 * local broadcast arrives.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.chinatelecom.account.lib.app.utils.AuthActivityUtils;
import cn.com.chinatelecom.account.lib.base.webview.WebViewHost;

/**
 * Takes ClientInfoProvider's local broadcast and tells the page whether the number check can run
 * over the cellular network: javascript:canGetMobile(available).
 */
public class CanGetmobileReceiver extends BroadcastReceiver {

    /**
     * This must equal the action the receiver is registered for. ClientInfoProvider.update sends
     * an Intent with exactly this action and no extras.
     */
    public static final String ACTION = "com_cangetmobile_receiver_action";

    private final WebViewHost webView;
    private final Activity activity;

    public CanGetmobileReceiver(WebViewHost webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the static flag rather than the intent, because the broadcast carries no extras.
        // The boolean becomes the text true or false inside the quoted argument.
        AuthActivityUtils.jsCallBack(activity, "javascript:canGetMobile('" + ClientInfoProvider.isCellularAvailable() + "')", webView, 0);
    }
}
