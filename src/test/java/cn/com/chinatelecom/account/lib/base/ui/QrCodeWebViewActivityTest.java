/*
 * Exercises the QR code login page. openQrCodeLoginActivity is called with a token from the local
 * AccountServerStub, and the Intent it started builds QrCodeWebViewActivity; the test then calls
 * the page's JSKitOnClient bridge directly to hand in results. Every outcome reaches CtListener as
 * one JSONObject, collected in order: codes 7008 and 7009 are delivered and close the page, back
 * gives -7002, an unknown code is ignored, and an empty token reports null without starting
 * anything. The stub runs for each test, and CtAuth is initialised before each one.
 */
package cn.com.chinatelecom.account.lib.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.chinatelecom.account.lib.app.helper.listener.CtListener;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;
import cn.com.chinatelecom.account.lib.auth.CtAuth;
import cn.com.chinatelecom.account.stubs.AccountServerStub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QrCodeWebViewActivityTest {
    private final List<JSONObject> results = new ArrayList<>();
    /**
     * Appends each result in arrival order, so index 0 is the first callback; a null result is
     * stored as null.
     */
    private final CtListener listener = new CtListener() {
        @Override
        public void onCallBack(JSONObject result) {
            results.add(result);
        }
    };
    private Application app;
    private Activity caller;
    private AccountServerStub server;

    @Before
    public void setUp() throws Exception {
        server = AccountServerStub.start("13300000000");
        app = RuntimeEnvironment.getApplication();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        CtAuth.getInstance().init(app, "YOUR_APP_ID", "YOUR_APP_SECRET");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the first WebView found depth-first under a view, or null; it is package-visible,
     * and WebViewActivityTest uses it too.
     */
    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private QrCodeWebViewActivity open() {
        // Opens with a token issued by the stub and the fixed value open-1, then replays the
        // Intent started from caller to build a created activity.
        CtAuth.getInstance().openQrCodeLoginActivity(caller, server.issueToken(), "open-1", listener);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(QrCodeWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void loadsServerQrPageAndClosesWithBridgeResult() throws Exception {
        QrCodeWebViewActivity activity = open();
        WebView webView = findWebView(activity.getWindow().getDecorView());
        String url = shadowOf(webView).getLastLoadedUrl();
        // The page loaded is /api/qrLogin with a query string, on the host that
        // NetworkUtil.getHost returns.
        assertTrue(url, url.startsWith(NetworkUtil.getHost(app) + "/api/qrLogin?"));

        QrCodeWebViewActivity.JSKitOnClient kit =
                (QrCodeWebViewActivity.JSKitOnClient) shadowOf(webView).getJavascriptInterface("JSKitOnClient");
        // The page does not act on code 1234, so no callback is made and the page stays open; 7008
        // is delivered and closes the page.
        kit.methodWithJsonPara("{\"result\":1234,\"msg\":\"other\"}");
        assertTrue(results.isEmpty());
        kit.methodWithJsonPara("{\"result\":7008,\"msg\":\"scanned\"}");
        assertEquals(7008, results.get(0).getInt("result"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultsCloseWithTheirCode() throws Exception {
        QrCodeWebViewActivity activity = open();
        WebView webView = findWebView(activity.getWindow().getDecorView());
        ((QrCodeWebViewActivity.JSKitOnClient) shadowOf(webView).getJavascriptInterface("JSKitOnClient"))
                .methodWithJsonPara("{\"result\":7009,\"msg\":\"confirmed\"}");
        assertEquals(7009, results.get(0).getInt("result"));
        assertTrue(activity.isFinishing());

        // The second open builds a new activity while results keeps growing, so the back-press
        // result is at index 1.
        activity = open();
        activity.onBackPressed();
        assertEquals(-7002, results.get(1).getInt("result"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyTheQrPagesOriginLoadsBesideTheBridge() {
        QrCodeWebViewActivity activity = open();
        WebView webView = findWebView(activity.getWindow().getDecorView());
        // Mixed content is never allowed in the QR page's WebView.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String own = NetworkUtil.getHost(app) + "/api/qrDone";
        // A link on the QR host is taken over and loaded in the same WebView, so the last URL
        // changes. A link to any other origin also returns true but is not loaded; it is sent to
        // the browser as ACTION_VIEW with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, own));
        assertEquals(own, shadowOf(webView).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page"));
        assertEquals(own, shadowOf(webView).getLastLoadedUrl());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/page", browser.getDataString());
    }

    @Test
    public void emptyTokenGivesNullAtOnce() {
        // An empty token reports null to the listener at once, and no activity is started.
        CtAuth.getInstance().openQrCodeLoginActivity(caller, "", "open-1", listener);
        assertNull(results.get(0));
        assertNull(shadowOf(caller).getNextStartedActivity());
    }
}
