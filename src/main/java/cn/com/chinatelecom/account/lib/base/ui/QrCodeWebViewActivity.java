/*
 * Shows a single web page in a plain WebView and passes the page's result to the static
 * CtListener. onCreate builds a vertical layout, takes "requestUrl" from the intent (falling back
 * to a fixed default), configures the WebView, then loads the page through a Handler message with
 * what 100. The page reports back through the JSKitOnClient bridge: results 7008, 7009 and -7002,
 * as well as any myPageColse call, forward the JSON to callbackListener and close the activity.
 * Back always reports -7002. onDestroy tears down the WebView and clears the static listener.
 */
package cn.com.chinatelecom.account.lib.base.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.com.chinatelecom.account.lib.app.helper.listener.CtListener;
import cn.com.chinatelecom.account.lib.app.utils.ErrorMessageUtil;
import cn.com.chinatelecom.account.lib.app.utils.ToastUtil;
import cn.com.chinatelecom.account.lib.app.utils.UserAgentUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeWebViewActivity extends Activity {

    private String tagName = QrCodeWebViewActivity.class.getSimpleName();// 标签名
    /**
     * 根布局LinearLayout
     */
    private LinearLayout rootLayout = null;
    private Intent intent = null;
    /**
     * Default address, replaced in onCreate by the intent extra when that extra is non-empty.
     */
    private String requestUrl = "http://auth.example/sdk/wap/about.do";
    private WebView webView = null;

    private ProgressBar progressBar;


    /**
     * Only messages with what 100 load anything. The bundle's "postData" entry is never read, so
     * every load is a plain GET of "requestUrl".
     */
    Handler loadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                if (null != webView) {
                    Bundle bundle = msg.getData();
                    if (null != bundle) {

                        String requestUrl = null;
                        // getString with a default value needs API 12; on older systems the null
                        // fallback is done by hand, with the same result.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                            webView.loadUrl(bundle.getString("requestUrl",
                                    "http://auth.example/sdk/wap/about.do"));
                        } else {
                            requestUrl = bundle.getString("requestUrl");
                            if (null == requestUrl) {
                                requestUrl = "http://auth.example/sdk/wap/about.do";
                            }
                            webView.loadUrl(requestUrl);
                        }

                    }
                }
            }
        }

    };

    /**
     * Static, so it is shared by every instance and is set from outside this class. onDestroy sets
     * it to null, and results arriving after that are silently dropped.
     */
    public static CtListener callbackListener;

    /**
     * 加载url网址
     */
    private void loadRequestUrl() {
        // Loads through the handler with empty post data, so the load runs on the handler's looper
        // after onCreate returns.
        sendLoadMessage(100, requestUrl, "");
    }

    /**
     * 发送加载消息：
     */
    private void sendLoadMessage(int code, String url, String data) {

        Bundle bundle = new Bundle();
        bundle.putString("requestUrl", url);
        bundle.putString("postData", data);
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = code;
        loadHandler.sendMessage(msg);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(rootLayout);
        intent = getIntent();
        if (intent != null) {
            requestUrl = intent.getStringExtra("requestUrl");

        }
        // Covers both a missing intent extra and an empty string.
        if (TextUtils.isEmpty(requestUrl)) {
            requestUrl = "http://auth.example/sdk/wap/about.do";
        }

        setupWebView(rootLayout);
        loadRequestUrl();


    }

    /**
     * 设置webview
     */
    @SuppressWarnings({"deprecation", "NewApi"})
    private void setupWebView(LinearLayout rootLayout) {
        webView = new WebView(this);
        // Horizontal determinate bar, 7 pixels tall, driven by onProgressChanged.
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        try {
            progressBar.setIndeterminate(false);
            progressBar.setBackgroundColor(getResources().getColor(
                    android.R.color.transparent));
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 7);
            progressBar.setLayoutParams(layoutParams);
            ((ViewGroup) rootLayout.getParent()).addView(progressBar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ViewGroup.LayoutParams webLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webLayoutParams);
        rootLayout.addView(webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString(UserAgentUtils.getUserAgent(this, webSettings));
        // Blocks mixed HTTP/HTTPS content and turns off every form of file access before
        // JavaScript is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setAllowFileAccess(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        webSettings.setBuiltInZoomControls(true);

        webSettings.setJavaScriptEnabled(true);

        // Exposes the inner class to page scripts under the name "JSKitOnClient"; JavaScript must
        // be enabled for the page to reach it.
        webView.addJavascriptInterface(new JSKitOnClient(), "JSKitOnClient");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Removes interfaces that some older WebView versions register by default.
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (null != progressBar) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {

                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error replaces the page with the bundled asset error page.
                view.loadUrl("file:///android_asset/ctares/"
                        + "error.html");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the QR page's own origin loads here, beside the JS bridge; others open in
                // the browser.
                Uri target = Uri.parse(url);
                Uri page = Uri.parse(requestUrl);
                if (TextUtils.equals(target.getScheme(), page.getScheme())
                        && TextUtils.equals(target.getAuthority(), page.getAuthority())) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, target));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Always returns true, so the WebView never navigates on its own; every link goes
                // through the branch above.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {

                super.onProgressChanged(view, progress);
                if (progressBar != null) {
                    // Shows the bar again when a new load starts after a previous onPageFinished
                    // hid it.
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                    progressBar.postInvalidate();

                }

            }

        });

    }

    @Override
    public void finish() {

        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back never walks WebView history; it always ends the page with -7002.
        cancelAndFinish();
        return;
    }

    @Override
    protected void onDestroy() {

        try {
            if (rootLayout != null) {
                rootLayout.removeAllViews();
            }
            if (webView != null) {
                webView.setVisibility(View.GONE);
                webView.removeAllViews();
                webView.destroy();
            }
            synchronized (this) {
                // Clears the shared listener so nothing is delivered to it once this page is gone.
                callbackListener = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    class JSKitOnClient {

        @JavascriptInterface
        public String getClassName() {
            return "JSKitOnClient";
        }

        @JavascriptInterface
        public String getClientInitData() {
            // Returns the fixed JSON {"closeEorrorPage":"true"}; the empty string is returned only
            // if building that object failed.
            JSONObject initData = null;
            try {
                initData = new JSONObject();
                initData.put("closeEorrorPage", "true");

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != initData) {
                return initData.toString();
            } else {
                return "";
            }
        }

        /**
         * 本函数是供JS-SDK调用返回结果，JSON结果为{"result": "", "msg":""}
         */
        @JavascriptInterface
        public void methodWithJsonPara(String data) {
            try {
                JSONObject jsonData = new JSONObject(data);
                // Example: {"result":-5000,"msg":"x"} shows a toast "x" and keeps the page open.
                // {"result":7008} forwards the raw string and closes. optInt gives 0 for a missing
                // key, so such input does neither. Malformed JSON is printed and ignored.
                if (-5000 == jsonData.optInt("result")) {
                    if (!TextUtils.isEmpty(jsonData.optString("msg"))) {
                        ToastUtil.show(QrCodeWebViewActivity.this, jsonData.optString("msg"));
                    }
                } else if (jsonData.optInt("result") == 7008
                        || jsonData.optInt("result") == 7009
                        || jsonData.optInt("result") == -7002) {

                    finishWithResult(data);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 回传结果并关闭页面
         */
        @JavascriptInterface
        public void myPageColse(String data) {
            // Forwards the data unchecked and closes; if it is not valid JSON, the listener is
            // skipped but the page still finishes.
            finishWithResult(data);
        }

    }

    private void finishWithResult(String data) {
        // Notifies before finishing, and parse failures are swallowed inside, so finish is always
        // reached.
        parseResultAndNotify(data);
        finish();
    }

    private void notifyCallbackWithJson(JSONObject result) {
        // Does nothing when either the listener or the result is null.
        if (callbackListener != null) {
            if (result != null) {
                callbackListener.onCallBack(result);
            }

        }
    }

    private void cancelAndFinish() {
        // Builds the cancel result with code -7002 and the message ErrorMessageUtil maps to that
        // code.
        JSONObject result = buildResult(-7002,
                ErrorMessageUtil
                        .getMessage(-7002));
        notifyCallbackWithJson(result);

        finish();
    }

    /**
     * 解析结果并回调监听
     */
    private void parseResultAndNotify(String json) {
        try {
            // The listener is checked before parsing, so no JSON work is done when nobody is
            // listening.
            if (callbackListener != null) {
                notifyCallbackWithJson(new JSONObject(json));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成结果
     */
    public JSONObject buildResult(int result, String msg) {
        // If a put fails, the error is printed and the partly filled object is still returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("result", result);
            jsonObject.put("msg", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
