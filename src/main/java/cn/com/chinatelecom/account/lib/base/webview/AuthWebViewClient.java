/*
 * Drives the login WebView's native controls. As each page starts and finishes, it records the
 * current URL in the shared LoginCallback, toggles the surrounding controls and progress bar, and
 * sizes the WebView by page type. Load and SSL errors are redirected to a local error page and
 * reported as an event; that page comes from the unzipped resource bundle when the current page
 * was served from app files. Link clicks load in the same WebView after the stored URL is updated.
 */
package cn.com.chinatelecom.account.lib.base.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.com.chinatelecom.account.lib.app.utils.AuthActivityUtils;
import cn.com.chinatelecom.account.lib.app.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.app.utils.ErrorUtil;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;
import cn.com.chinatelecom.account.lib.app.utils.ZipManager;
import cn.com.chinatelecom.account.lib.report.EventReporter;
import cn.com.chinatelecom.account.lib.base.manager.LoginCallback;
import cn.com.chinatelecom.account.lib.base.utils.DensityUtil;

public class AuthWebViewClient extends WebViewClient {

    private static final String TAG = AuthWebViewClient.class.getCanonicalName();
    /**
     * Shared URL holder: onPageStarted and shouldOverrideUrlLoading write it, and showErrorPage
     * reads it to pick the error page's location.
     */
    private LoginCallback urlManager;
    private AuthViewHolder views;
    private Context context;
    private ProgressBar progressBar;

    public AuthWebViewClient(Context context, LoginCallback urlManager, AuthViewHolder views) {
        this.context = context;
        this.urlManager = urlManager;
        this.views = views;
        // Taken once from the holder and may be null, which onPageFinished checks.
        progressBar = views.getProgressBar();
    }

    private void showErrorPage(WebView view, int code, String msg, String url) {
        try {
            String currentUrl = view.getUrl();
            // Prevents a loop: if the error page itself fails, no new error page is loaded and
            // nothing is reported.
            if (!TextUtils.isEmpty(currentUrl) && currentUrl.contains("/error.html")) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String pageUrl = urlManager.getCurrentUrl();
            String errorUrl = "file:///android_asset/ctares/error.html";
            // Pages served from the app's files directory get the error page from the bundle that
            // ZipManager resolves for key "0", falling back to the asset copy when no unzip path
            // exists; error.html is appended directly, so the path must already end with a
            // separator.
            if (pageUrl.startsWith("file://" + context.getFilesDir().getPath())) {
                String path = ZipManager.getUnzipPath(context, "0");
                if (!TextUtils.isEmpty(path)) {
                    errorUrl = "file://" + path + "error.html";
                }
            }
            view.loadUrl(errorUrl);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure above, such as a null current URL, falls back to the bundled asset page.
            view.loadUrl("file:///android_asset/ctares/error.html");
        }


        try {
            String requestId = DeviceInfoUtil.getRequestId();
            // Reporting has its own try, so a failure here cannot undo the error page already
            // loaded.
            EventReporter.getEvent(requestId).setAction("loadErrorPage").setMessage("fail:" + url + " msg:" + msg).setCode(code).setDeviceId(DeviceInfoUtil.getLogDeviceId(context)).setNetworkType(NetworkUtil.getNetworkType(context));
            EventReporter.report(context, requestId);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // Agreement pages were hidden in onPageStarted and are shown only once fully loaded.
        if (url.contains("agreement")) {
            views.getAuthWebView().setVisibility(View.VISIBLE);
        }

        views.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Recorded first, so showErrorPage sees this page if its load fails.
        urlManager.setCurrentUrl(url);
        super.onPageStarted(view, url, favicon);
        // Agreement pages fill the area with 40dp top and bottom margins and every native control
        // hidden; the login page during the start flow instead shows Next, Previous and the title,
        // with a 110dp top margin to leave room for them.
        if (url.contains("agreement")) {
            views.getNextText().setVisibility(View.GONE);
            views.getPreviousText().setVisibility(View.GONE);
            views.getCheckSmsCodeImageView().setVisibility(View.GONE);
            views.getGuideTitleText().setVisibility(View.GONE);
            views.getAuthWebView().setVisibility(View.GONE);

            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.topMargin = DensityUtil.dp2px(context, 40.0F);
            params.bottomMargin = DensityUtil.dp2px(context, 40.0F);
            views.getAuthWebView().setLayoutParams(params);
        } else if (AuthActivityUtils.isInStart() && url.contains("login.html")) {
            views.getCheckSmsCodeImageView().setVisibility(View.GONE);
            views.getNextText().setVisibility(View.VISIBLE);
            views.getPreviousText().setVisibility(View.VISIBLE);
            views.getGuideTitleText().setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.topMargin = DensityUtil.dp2px(context, 110.0F);
            params.bottomMargin = DensityUtil.dp2px(context, 40.0F);
            views.getAuthWebView().setLayoutParams(params);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The older callback goes straight to the error page.
        showErrorPage(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(webView, request, error);
        ErrorUtil.log("TEaccount", "---------------->ReceivedError:" + error.getErrorCode() + "error getDescription" + error.getDescription());
        // Outside the start flow the native controls are hidden and whatever loaded stays. Inside
        // it, Next stays visible, and a main-frame error has had its local error page from
        // showErrorPage.
        if (!AuthActivityUtils.isInStart()) {
            views.getNextText().setVisibility(View.GONE);
            views.getPreviousText().setVisibility(View.GONE);
            views.getGuideTitleText().setVisibility(View.GONE);
            views.getCheckSmsCodeImageView().setVisibility(View.GONE);

            views.getAuthWebView().setVisibility(View.VISIBLE);
        } else {
            views.getNextText().setVisibility(View.VISIBLE);
            views.getAuthWebView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError error) {
        // A null error is reported with code -8000.
        showErrorPage(webView, null != error ? error.getPrimaryError() : -8000, "onReceivedSslError", "");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true after loading the URL here keeps every navigation in this WebView, with
        // the stored URL updated first.
        urlManager.setCurrentUrl(url);
        view.loadUrl(url);
        return true;
    }

}
