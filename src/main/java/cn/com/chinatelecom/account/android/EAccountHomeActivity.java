/*
 * Hosts an account web page in a WebView and picks one of two addresses at startup. Both addresses
 * are kept as byte arrays and decoded by XorDecoder. When TokenStore holds a non-empty, unexpired
 * token, the H5Callback fetches a cookie from CtAuth and posts it to one address. Otherwise, or on
 * failure, it loads the other address. JsBridge gets the same callback under the name
 * "CtAccountJsBridge", so page script can trigger cookie posting, the fallback load or the logout
 * dialog. Logout clears the account, the token, the timeout and the WebView cookies. A receiver
 * registered in onCreate and removed in onDestroy finishes the activity on request.
 */
package cn.com.chinatelecom.account.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.com.chinatelecom.account.android.base.JsBridge;
import cn.com.chinatelecom.account.android.util.AccountUtils;
import cn.com.chinatelecom.account.android.util.TokenStore;
import cn.com.chinatelecom.account.android.util.XorDecoder;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;
import cn.com.chinatelecom.account.lib.auth.CtAuth;

/**
 * Manages the Web View load and the JS bridge callbacks
 *
 */
public class EAccountHomeActivity extends Activity {
    private WebView webView;
    private LinearLayout netErrorLayout;
    private LinearLayout loadingLayout;

    /**
     * Encoded address given to postUrl when a cookie is available, always decoded through
     * XorDecoder before use.
     */
    public static final byte[] postUrlBytes = new byte[]{98, 126, 126, 122, 121, 48, 37, 37, 101, 122, 111, 100, 36, 111, 36, 59, 50, 51, 36, 105, 100, 37, 109, 125, 37, 127, 100, 99, 108, 115, 75, 105, 105, 101, 127, 100, 126, 37, 127, 100, 99, 108, 115, 70, 111, 121, 121,
        70, 101, 109, 99, 100, 36, 110, 101};
    /**
     * Encoded address loaded whenever there is no valid token, no cookie or an exception.
     */
    public static final byte[] loadUrlBytes = new byte[]{98, 126, 126, 122, 121, 48, 37, 37, 111, 36, 59, 50, 51, 36, 105, 100, 37, 125, 107, 122, 37, 103, 99, 100, 111, 37, 121, 98, 101, 125, 36, 110, 101};

    /**
     * Starts as the load address; loadCookieAndPost switches it to the post address.
     */
    private String targetUrl = XorDecoder.xorDecode(loadUrlBytes);
    /**
     * Written by loadCookieAndPost and read later inside the runnable it posts to the UI thread.
     */
    private String cookie;
    /**
     * The same instance must be passed to registerReceiver and unregisterReceiver.
     */
    FinishAppBroadReceiver finishReceiver = new FinishAppBroadReceiver();
    private TokenStore tokenStore = new TokenStore();

    private void registerFinishReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EAccount.REQUEST_FINISH_CLOSE_APP");
        registerReceiver(finishReceiver, intentFilter);
    }

    /**
     * Must run before initWebView, which hands callback to JsBridge and may call loadCookieAndPost
     * straight away.
     */
    private void createCallback() {
        callback = new H5Callback() {
            @Override
            public void loadCookieAndPost() {
                try {
                    // The token read here is the one the startup check found non-empty and
                    // unexpired, or whatever is stored when JsBridge calls in.
                    cookie = CtAuth.getInstance().getCookieForH5(EAccountHomeActivity.this, "YOUR_APP_ID", "YOUR_APP_SECRET", tokenStore.getAccessToken(getBaseContext()));
                    targetUrl = XorDecoder.xorDecode(postUrlBytes);
                    // WebView calls are posted to the UI thread, so this method can also be
                    // invoked from a JavaScript interface thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null or empty cookie loads the plain address instead of posting an
                            // empty body.
                            if (!TextUtils.isEmpty(cookie)) {
                                // The cookie string's bytes, in the platform default charset,
                                // become the POST body.
                                webView.postUrl(targetUrl, cookie.getBytes());
                            } else {
                                webView.loadUrl(XorDecoder.xorDecode(loadUrlBytes));
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception from fetching the cookie or decoding the address ends on the
                    // plain load address.
                    loadFallbackPage();
                }
            }

            @Override
            public void onLogout() {
                showLogoutDialog();
            }

            @Override
            public void loadFallbackPage() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(XorDecoder.xorDecode(loadUrlBytes));
                    }
                });
            }
        };
    }

    /**
     * Created by createCallback and shared by this activity and JsBridge.
     */
    private H5Callback callback;

    /**
     * Hides the WebView and shows the error layout, posted to the UI thread so any thread may call
     * it.
     */
    private void showNetError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.GONE);
                netErrorLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * OK removes accounts, broadcasts logout, clears token data and cookies, then reloads the
     * plain address; Cancel only reloads it.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EAccountHomeActivity.this);
        builder.setTitle(R.string.account_home_logout_dialog_title);
        builder.setMessage(R.string.account_home_logout_dialog_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AccountUtils.removeAccounts(EAccountHomeActivity.this);
                AccountUtils.sendSettingsLogoutAction(EAccountHomeActivity.this);
                // An empty token with timeout -1 fails the startup check in initWebView, so the
                // next launch loads the plain address.
                tokenStore.saveAccessToken(EAccountHomeActivity.this, "");
                tokenStore.saveTokenTimeOut(EAccountHomeActivity.this, -1L);
                // 退出H5logout
                CookieManager.getInstance().removeAllCookie();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(XorDecoder.xorDecode(loadUrlBytes));
                    }
                });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(XorDecoder.xorDecode(loadUrlBytes));
                    }
                });
            }
        });
        builder.create().show();
    }

    public void initWebView() {
        webView = findViewById(R.id.wvHisenseWebview);
        webView.setVisibility(View.VISIBLE);
        // 无wifi和数据提示
        int state = NetworkUtil.getNetworkState(EAccountHomeActivity.this);
        // Only state 1 shows the error layout, and the page load below still runs.
        if (state == 1) {
            showNetError();
        }

        final WebSettings webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A text zoom of 100 keeps page text at its own size whatever the system font scale.
            webSettings.setTextZoom(100);
        }

        // https页面不加载http资源
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
        }

        // 设置是否启用内置的缩放控件
        webSettings.setBuiltInZoomControls(true);

        // 设置是否开启DOM存储 打开js接口
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Removes these interface names if the WebView has them, so only CtAccountJsBridge is
            // added.
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }

        // 加载JS接口类
        webView.addJavascriptInterface(
            new JsBridge(getBaseContext(), callback), "CtAccountJsBridge");
        // Downloads are handed to another app as an ACTION_VIEW intent for the URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // 防止跳转浏览器
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The loading layout is hidden as soon as any page starts, not when it finishes.
                loadingLayout.setVisibility(View.GONE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 兼容h5调起app
                WebView.HitTestResult hitTestResult = view.getHitTestResult();
                // These app links go to an external app; returning true stops the WebView loading
                // them. If startActivity throws, control falls through to the checks below.
                if (url.startsWith("tmast://") || url.contains("cloud189://app/")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (url.startsWith("tel")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // When there is no hit test result, a non-empty URL is loaded here and reported as
                // handled.
                if (!TextUtils.isEmpty(url) && hitTestResult == null) {
                    view.loadUrl(url);
                    return true;
                }

                // Everything else gets the default WebViewClient handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // token存在且token未过期
        if (!TextUtils.isEmpty(tokenStore.getAccessToken(this)) && tokenStore.getTokenTimeOut(getApplicationContext()) > System.currentTimeMillis()) {
            // The expiry comes from StartTransitActivity as timeStamp + atExpiresIn * 1000, for
            // example 0 + 3600 * 1000 = 3,600,000. A current time below that posts the cookie;
            // otherwise the plain page loads.
            callback.loadCookieAndPost();
        } else {
            targetUrl = XorDecoder.xorDecode(loadUrlBytes);
            webView.loadUrl(targetUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first and leaves the activity only when there is
        // none.
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hisense_webview);
        netErrorLayout = findViewById(R.id.llNetError);
        // Hidden until showNetError reveals it.
        netErrorLayout.setVisibility(View.GONE);
        loadingLayout = findViewById(R.id.llLoading);

        // Order matters: the callback must exist before initWebView uses it.
        createCallback();
        initWebView();
        registerFinishReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerFinishReceiver in onCreate.
        unregisterReceiver(finishReceiver);
    }

    /**
     * Actions the page can trigger through JsBridge, implemented in createCallback.
     */
    public interface H5Callback {
        void onLogout();

        void loadCookieAndPost();

        void loadFallbackPage();
    }

    public class FinishAppBroadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter only admits this action, so a match finishes the activity.
            if (action.equals("EAccount.REQUEST_FINISH_CLOSE_APP")) {
                finish();
            }
        }
    }
}
