/*
 * Hosts a login page in a WebView and relays the page's results to the static CtListener. onCreate
 * reads the app id, secret and access token from the launching intent, builds the WebView with a
 * JavaScript bridge, then loads the home page. When a token is present, cookie data is first
 * fetched on a background thread and written into CookieManager, and only then is the load posted
 * to the main-thread handler. Page events arrive through JSKitOnClient and end in dispatchResult,
 * invokeCallback or finishWithResult. finish always clears every cookie, and onDestroy tears down
 * the WebView and clears the static listener and instance.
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
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.com.chinatelecom.account.lib.app.crypto.AppKeyProvider;
import cn.com.chinatelecom.account.lib.app.helper.listener.CtListener;
import cn.com.chinatelecom.account.lib.app.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.app.utils.ErrorMessageUtil;
import cn.com.chinatelecom.account.lib.app.utils.ToastUtil;
import cn.com.chinatelecom.account.lib.app.utils.UserAgentUtils;
import cn.com.chinatelecom.account.lib.base.request.ResourceApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity {
    private LinearLayout rootLayout = null;
    private String appId = null;
    private String appSecret = null;
    private String sdkVersion = null;
    /**
     * Set from outside the activity and nulled in onDestroy, so it has to be assigned again before
     * each launch or results are silently dropped.
     */
    public static CtListener listener = null;
    private Intent intent = null;
    
    /**
     * Overwritten in onCreate whenever the intent is non-null. It also serves as the origin whose
     * links stay inside the WebView in shouldOverrideUrlLoading.
     */
    private String homeUrl = "https://e.189.cn/sdk/wap/about.do";
    private String accessToken = null;
    
    /**
     * Lets the background thread in loadInitialUrl trigger a load, because the handler runs the
     * request on the main thread. postData is stored, but handleMessage reads only requestUrl.
     */
    private void postLoadMessage(int what, String url, String postData) {
        Bundle bundle = new Bundle();
        bundle.putString("requestUrl", url);
        bundle.putString("postData", postData);
        Message message = new Message();
        message.setData(bundle);
        message.what = what;
        handler.sendMessage(message);
    }
    
    /*Handler*/
    Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            // What 100 loads requestUrl and falls back to the about page when the key is missing;
            // 101 reloads; anything else is dropped. Both cases do nothing while webView is still
            // null.
            switch (msg.what) {
                case 100:// loadurl
                    if (webView != null) {
                        Bundle data = msg.getData();
                        if (data != null) {
                            // Bundle.getString with a default value exists only from API 12, so
                            // older versions check for null by hand.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                                webView.loadUrl(data.getString("requestUrl", "https://e.189.cn/sdk/wap/about.do"));
                            } else {
                                String url = data.getString("requestUrl");
                                if (url == null) {
                                    url = "https://e.189.cn/sdk/wap/about.do";
                                }
                                webView.loadUrl(url);
                            }
                        }
                    }
                    break;
                case 101:// reload
                    if (webView != null) {
                        webView.reload();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Set in onCreate and nulled in onDestroy, so getInstance returns null whenever no activity is
     * alive.
     */
    private static WebViewActivity instance = null;
    public static WebViewActivity getInstance(){
        return instance;
    }
    
    private WebView webView = null;
    private ProgressBar progressBar;
    
    /**
     * The 7-pixel progress bar is added to the root layout's parent rather than to the layout, so
     * it sits outside the LinearLayout that holds the WebView. If that step fails, the exception
     * is caught and the WebView is still built.
     */
    @SuppressWarnings("deprecation")
    private void initWebView(LinearLayout layout) {
        webView = new WebView(WebViewActivity.this);
        
        // 初始化进度条
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        try {
            progressBar.setIndeterminate(false);
            progressBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            progressBar.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 7));
            ((ViewGroup) layout.getParent()).addView(progressBar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setVerticalScrollBarEnabled(false);
        layout.addView(webView);
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString(UserAgentUtils.getUserAgent(WebViewActivity.this, webSettings));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setAllowFileAccess(false);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        
        // 注册供页面调用的JS接口
        webView.addJavascriptInterface(new JSKitOnClient(), "JSKitOnClient");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Removes interfaces that older platform versions can register on their own, leaving
            // JSKitOnClient as the only bridge.
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 同源链接在当前webview里跳转，其他网站的链接交给浏览器，不接触JS接口
                Uri target = Uri.parse(url);
                Uri home = Uri.parse(homeUrl);
                if (TextUtils.equals(target.getScheme(), home.getScheme())
                        && TextUtils.equals(target.getAuthority(), home.getAuthority())) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, target));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar != null) {
                    // Hidden once a page finishes; onProgressChanged makes the bar visible again
                    // when the next load starts.
                    progressBar.setVisibility(View.INVISIBLE);
                }
                super.onPageFinished(view, url);
            }
            
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error replaces the page with the bundled error page; onBackPressed
				// treats that page as a point where back cancels the login.
				view.loadUrl("file:///android_asset/ctares/error.html");
			}
        });
        
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (progressBar != null) {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    // Progress runs from 0 to 100, which matches the ProgressBar's default
                    // maximum, so it is used as is.
                    progressBar.setProgress(newProgress);
                    progressBar.postInvalidate();
                }
            }
        });
    }
    
    /**
     * @param result 返回结果为json String
     */
    private void finishWithResult(final String result) {
        dispatchResult(result);
        finish();
    }
    
    /**
     * Pairs a cookie string with its target domain; a null or empty domain makes syncCookies use
     * the host of the request URL.
     */
    private class CookieEntry {
        public CookieEntry(String domain, String cookie) {
            this.domain = domain;
            this.cookie = cookie;
        }
        
        public String domain;
        public String cookie;
        
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("domain", this.domain);
                json.put("webViewCookie", this.cookie);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        
        @Override
        public String toString() {
            return toJson().toString();
        }
    };
    
    /**
     * 指定域名列表设置cookie，如果域名为空，则使用请求url的domain
     *
     * @param requestUrl 请求地址
     * @param postData cookie数据(JSON数组)
     */
    private void syncCookies(final String requestUrl, final String postData) {
        // Every exception from here on is caught, so a failed cookie sync never stops the page
        // load posted afterwards in loadInitialUrl.
        final ArrayList<CookieEntry> cookieEntryList = buildCookieEntries(postData);
        
        if (cookieEntryList == null || cookieEntryList.isEmpty()) {
            return;
        }
        
        try {
            CookieSyncManager.createInstance(WebViewActivity.this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            for (CookieEntry cookieEntry : cookieEntryList) {
                String domain = null;
                try {
                    if (cookieEntry.domain == null || cookieEntry.domain.length() <= 0) {
                        domain = requestUrl.substring(requestUrl.indexOf("//") + 2);
                        domain = domain.substring(0, domain.indexOf('/'));
                    } else {
                        domain = cookieEntry.domain;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cookieManager.setCookie(domain, cookieEntry.cookie);
            }
            // createInstance at the top of this block must run before
            // CookieSyncManager.getInstance, which otherwise throws.
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The WebView calls these methods on a background thread, not the main thread. finish and the
     * listener callback are therefore invoked from that thread.
     */
    class JSKitOnClient {
        
        @JavascriptInterface
        public String getClassName() {
            return "JSKitOnClient";
        }
        
        @JavascriptInterface
        public String getClientInitData() {
            
            JSONObject initData = null;
            try {
                initData = new JSONObject();
                // The key is sent exactly as spelled, so the page has to read this same spelling.
                initData.put("closeEorrorPage", "true");
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            if (initData != null) {
                return initData.toString();
            }
            
            // Reached only if building the JSON failed; the page then gets an empty string.
            return "";
        }
        
        @JavascriptInterface
        public void methodWithJsonPara(final String jsonStr) {
            try {
                JSONObject jsob = new JSONObject(jsonStr);
                // optInt gives 0 when "result" is missing or not a number, so such payloads go to
                // dispatchResult. For example, -5000 with a non-empty msg shows a toast and keeps
                // the page open; -7002 reports and closes; any other code reports and stays open.
                // Invalid JSON is printed and ignored.
                if (-5000 == jsob.optInt("result")) {
                    // 显示自定义错误信息
                    if (!TextUtils.isEmpty(jsob.optString("msg"))) {
                        ToastUtil.show(WebViewActivity.this, jsob.optString("msg"));
                    }
                } else if (jsob.optInt("result") == -7002) {
                    finishWithResult(jsonStr);
                } else {
                    dispatchResult(jsonStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        @JavascriptInterface
        public void myPageColse(final String jsonStr) {
            finishWithResult(jsonStr);
        }
        
        @JavascriptInterface
        public void loginOut(String jsonStr) {
            dispatchResult(jsonStr);
            finish();
        }
        
        @JavascriptInterface
        public void logined(String jsonStr) {
            // The payload is decoded with appSecret, and userToken is removed before the listener
            // sees it. If decoding yields null, nothing is reported but the activity still closes.
            JSONObject jsonObj = AppKeyProvider.decodeJson(jsonStr, appSecret);
            if (jsonObj != null) {
                jsonObj.remove("userToken");
            }
            invokeCallback(jsonObj);
            finish();
        }
        
    }
    
    /**
     * Needs both a listener and non-null JSON; AppKeyProvider wraps the JSON with appSecret before
     * it reaches the listener.
     */
    private void invokeCallback(JSONObject json) {
        if (listener != null && json != null) {
            listener.onCallBack(AppKeyProvider.buildCallbackResult(json, appSecret));
        }
    }
    
    /**
     * With a token, the fetch and cookie sync run on a new thread, and the load is posted only
     * after they return, so the first page request already carries the cookies. Even when the
     * fetch yields null, buildCookieEntries still produces the common device cookie.
     */
    private void loadInitialUrl() {
        if (!TextUtils.isEmpty(accessToken)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String postData = fetchCookieData(accessToken);
                    syncCookies(homeUrl, postData);
                    postLoadMessage(100, homeUrl, "");
                }
            }).start();
        } else {
            postLoadMessage(100, homeUrl, "");
        }
    }
    
    /**
     * Nothing is parsed when no listener is set. A parse error is swallowed, so non-JSON text
     * never reaches the listener.
     */
    private void dispatchResult(String result) {
        try {
            if (listener != null) {
                invokeCallback(new JSONObject(result));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each array element {"domain":"d","key":"k","value":"v"} becomes "phoneSys=Android,
     * sysVersion=<system version>, sdkVersion=v3.8.0,k=v" for domain d. Null or empty postData
     * gives one entry with just the common prefix and a null domain. A parse failure partway
     * through, including a non-object element, keeps the entries built so far.
     */
    private ArrayList<CookieEntry> buildCookieEntries(String postData) {
        ArrayList<CookieEntry> cookieEntryList = new ArrayList<CookieEntry>();
        
        String commonCookieCFGString = "phoneSys=Android, sysVersion="
                + DeviceInfoUtil.getSysVersion() + ", sdkVersion=" + sdkVersion
                + ",";
        
        if (postData != null && postData.length() > 0) {
            try {
                JSONArray tempJsonArr = new JSONArray(postData);
                for (int i = 0; i < tempJsonArr.length(); i++) {
                    String commonCookieCFGJSONStr = commonCookieCFGString;
                    
                    JSONObject cookieJsonObj = (JSONObject) tempJsonArr.get(i);
                    
                    commonCookieCFGJSONStr += cookieJsonObj.optString("key");
                    commonCookieCFGJSONStr += "=";
                    commonCookieCFGJSONStr += cookieJsonObj.optString("value");
                    cookieEntryList.add(new CookieEntry(cookieJsonObj.optString("domain"), commonCookieCFGJSONStr));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            cookieEntryList.add(new CookieEntry(null, commonCookieCFGString));
        }
        
        return cookieEntryList;
    }

    /**
     * 取消登录，错误码-7002
     */
    private void cancelLogin() {
        // Reports the same -7002 code that the page sends through methodWithJsonPara for a
        // cancelled login.
        JSONObject jsob = buildResultJson(-7002, ErrorMessageUtil.getMessage(-7002));

        invokeCallback(jsob);

        finish();
    }
    
    /**
     * Returns null when the token or response is empty, when there is no "data" field, or on any
     * exception. Otherwise it returns the data decoded with appSecret, which buildCookieEntries
     * then reads as a JSON array.
     */
    private String fetchCookieData(String token) {
        String postData = null;
        if (!TextUtils.isEmpty(token)) {
            String response = ResourceApi.requestResource(this, appId, appSecret, null, token);
            JSONObject jsonObj = new JSONObject();
            try {
                if (!TextUtils.isEmpty(response)) {
                    jsonObj = new JSONObject(response);
                }
                
                if (!TextUtils.isEmpty(jsonObj.optString("data"))) {
                    postData = AppKeyProvider.decodeData(jsonObj.optString("data"), appSecret);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return postData;
    }
    
    @Override
    public void finish() {
        // Every exit path goes through finish, so cookies synced for this login never outlive the
        // activity.
        clearCookies();
        super.finish();
    }
    
    /**
     * 清除cookie
     */
    private void clearCookies() {
        
        try {
            CookieSyncManager.createInstance(this);
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.removeSessionCookie();//清除会话cookie
            cm.removeAllCookie();//清除所有的cookie
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 构造返回错误的json
     *
     * @param resultCode  返回结果码
     * @param msg         返回msg
     */
    public JSONObject buildResultJson(int resultCode, String msg){

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("result", resultCode);
            jsonObject.put("msg", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history unless the current page is the error page. On the
        // error page, or with no history, the login is cancelled and the activity closes. When
        // getUrl is null, back does nothing.
        if (webView != null && webView.canGoBack()) {
        	
            if (webView.getUrl() == null) {
                return;
            }

            if (!webView.getUrl().contains("/error.html")) {
                webView.goBack();
                return;
            }
        }

        cancelLogin();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        rootLayout = new LinearLayout(WebViewActivity.this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(rootLayout);
        
        intent = getIntent();
        
        //设置当前
        synchronized(this) {
            instance = this;
        }
        
        if (null != intent) {
            appId = intent.getStringExtra("thirdAppId");
            appSecret = intent.getStringExtra("thirdAppSecret");
            // This value ends up in every cookie string built by buildCookieEntries.
            sdkVersion = "v3.8.0";
            homeUrl = "https://e.189.cn/sdk/wap/index.do";
            accessToken =intent.getStringExtra("accessToken");
        }
        
        if(TextUtils.isEmpty(homeUrl)){
            homeUrl = "https://e.189.cn/sdk/wap/about.do";
        }
        
        // initWebView must run first, because the handler ignores load messages while webView is
        // null.
        initWebView(rootLayout);
        loadInitialUrl();
    }

    @Override
    protected void onDestroy() {
        try {
            
            // The views are detached from the layout before the WebView is destroyed. Clearing the
            // static listener afterwards means any callback that arrives later from a page is
            // ignored.
            if (rootLayout != null) {
                rootLayout.removeAllViews();
            }
            
            if (webView != null) {
                webView.setVisibility(View.GONE);
                webView.removeAllViews();
                webView.destroy();
            }
            
            synchronized (this) {
                listener = null;
                instance = null;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
