/*
 * A plain WebView subclass with only the context constructor, giving the SDK's screens one WebView
 * type.
 */
package cn.com.chinatelecom.account.lib.base.webview;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView the SDK's login pages run in.
 */
public class WebViewHost extends WebView {

    public WebViewHost(Context context) {
        super(context);
    }
}
