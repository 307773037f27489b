/*
 * Covers the account centre page opened by openMyPageActivity. The stub issues a token, the Intent
 * that was started builds WebViewActivity, and the tests check cookies, the loaded URL and link
 * handling, or call the page's JSKitOnClient bridge as the page would. Results reach CtListener as
 * JSONObjects whose data field is encrypted with the app secret, so the tests read them with
 * AppKeyProvider.decodeData and SECRET and build page input with encrypt. getInstance returns the
 * open activity, and closeWebViewActivity finishes it.
 */
package cn.com.chinatelecom.account.lib.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.chinatelecom.account.lib.app.crypto.AppKeyProvider;
import cn.com.chinatelecom.account.lib.app.helper.listener.CtListener;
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
public class WebViewActivityTest {
    /**
     * Must be the same secret that is passed to init, because it both reads the encrypted data
     * field and builds encrypted page input.
     */
    private static final String SECRET = "YOUR_APP_SECRET";
    private final List<JSONObject> results = new ArrayList<>();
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
        CtAuth.getInstance().init(app, "YOUR_APP_ID", SECRET);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WebViewActivity open(String token) {
        CtAuth.getInstance().openMyPageActivity(caller, token, listener);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * Finds the page's WebView with the search in QrCodeWebViewActivityTest and returns the object
     * registered under JSKitOnClient.
     */
    private WebViewActivity.JSKitOnClient bridge(WebViewActivity activity) {
        WebView webView = QrCodeWebViewActivityTest.findWebView(activity.getWindow().getDecorView());
        return (WebViewActivity.JSKitOnClient) shadowOf(webView).getJavascriptInterface("JSKitOnClient");
    }

    @Test
    public void tokenFetchesCookiesAndLoadsCentre() throws Exception {
        String token = server.issueToken();
        WebViewActivity activity = open(token);
        String cookie = "";
        // Cookies arrive after the page opens, so the loop waits up to 100 rounds of 50 ms while
        // idling the main looper, until the cookie string for the local host holds the sdkVersion
        // entry.
        for (int i = 0; i < 100 && !cookie.contains("sdkVersion=v3.8.0,"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            cookie = String.valueOf(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
        }
        // each entry is written as "phoneSys=Android, ..., sdkVersion=v3.8.0,key=value" for the server's domain
        assertTrue(cookie, cookie.contains(",accessToken=" + token) || cookie.contains(",openId=OID"));
        WebView webView = QrCodeWebViewActivityTest.findWebView(activity.getWindow().getDecorView());
        // Whatever the cookies hold, the WebView loads the centre's fixed index.do address.
        assertEquals("https://e.189.cn/sdk/wap/index.do", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksToAnotherOriginOpenInTheBrowser() {
        WebViewActivity activity = open(server.issueToken());
        WebView webView = QrCodeWebViewActivityTest.findWebView(activity.getWindow().getDecorView());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Another page on the centre's host stays in the WebView: the override returns false and
        // no Intent is started. Another origin returns true and starts an ACTION_VIEW Intent with
        // the same URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://e.189.cn/sdk/wap/other.do"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/page", browser.getDataString());
    }

    @Test
    public void emptyTokenGivesNullAtOnce() {
        // Exactly one callback, with a null result, and no activity started.
        CtAuth.getInstance().openMyPageActivity(caller, "", listener);
        assertEquals(1, results.size());
        assertNull(results.get(0));
        assertNull(shadowOf(caller).getNextStartedActivity());
    }

    @Test
    public void closeWebViewActivityFinishesOpenCentre() {
        WebViewActivity activity = open(server.issueToken());
        // getInstance returns the open centre, and closeWebViewActivity finishes it.
        assertEquals(activity, WebViewActivity.getInstance());
        assertFalse(activity.isFinishing());
        CtAuth.getInstance().closeWebViewActivity();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginedReachesListenerWithoutUserToken() throws Exception {
        WebViewActivity activity = open(server.issueToken());
        // The page's reply is encrypted with the secret, as logined expects. The listener gets it
        // encrypted again; once decoded, it keeps openId but no longer carries userToken.
        JSONObject page = new JSONObject().put("result", 0).put("userToken", "secret-token").put("openId", "o1");
        bridge(activity).logined(new JSONObject().put("data", AppKeyProvider.encrypt(page.toString(), SECRET)).toString());
        JSONObject got = new JSONObject(AppKeyProvider.decodeData(results.get(0).getString("data"), SECRET));
        assertEquals("o1", got.getString("openId"));
        assertFalse(got.has("userToken"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeAndLogoutReachListener() throws Exception {
        WebViewActivity activity = open(server.issueToken());
        // loginOut passes the page's msg through inside the encrypted data. myPageColse also makes
        // exactly one callback, so the count reaches two, and both calls close the page.
        bridge(activity).loginOut("{\"result\":0,\"msg\":\"out\"}");
        assertEquals("out", new JSONObject(AppKeyProvider.decodeData(results.get(0).getString("data"), SECRET)).getString("msg"));
        assertTrue(activity.isFinishing());

        activity = open(server.issueToken());
        bridge(activity).myPageColse("{\"result\":1,\"msg\":\"closed\"}");
        assertEquals(2, results.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnCentreGivesCancel() throws Exception {
        WebViewActivity activity = open(server.issueToken());
        // The main looper is idled first, so anything posted during start-up runs before back is
        // pressed; back then gives -7002 inside the encrypted data.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        JSONObject got = new JSONObject(AppKeyProvider.decodeData(results.get(0).getString("data"), SECRET));
        assertEquals(-7002, got.getInt("result"));
        assertTrue(activity.isFinishing());
    }
}
