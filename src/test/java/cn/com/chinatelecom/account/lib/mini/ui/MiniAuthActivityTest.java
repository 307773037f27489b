/*
 * Runs the small login page. setUp starts the stub, reports mobile data as on, initialises CtAuth,
 * calls openMiniActivity from the application context and builds MiniAuthActivity from the Intent
 * it started, taking its WebView as the first child of the content root. The tests then call the
 * JSKitOnClientMini bridge as the page's script would and read outcomes from results. onCustomDeal
 * is turned into a model that holds only result and msg, so all three listener paths are compared
 * the same way. Page callbacks arrive as javascript: URLs and are awaited with pageCallback.
 */
package cn.com.chinatelecom.account.lib.mini.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.auth.CtAuth;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.mini.h5api.JSKitOnClientMini;
import cn.com.chinatelecom.account.stubs.AccountServerStub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiniAuthActivityTest {
    private final List<AuthResultModel> results = new ArrayList<>();
    private final AuthResultListener listener = new AuthResultListener() {
        @Override
        public void onSuccess(AuthResultModel model) {
            results.add(model);
        }

        @Override
        public void onFail(AuthResultModel model) {
            results.add(model);
        }

        @Override
        public void onCustomDeal(int resultCode, String msg) {
            AuthResultModel model = new AuthResultModel();
            model.result = resultCode;
            model.msg = msg;
            results.add(model);
        }
    };
    private Application app;
    private MiniAuthActivity activity;
    private WebView webView;
    private AccountServerStub server;

    @Before
    public void setUp() throws Exception {
        server = AccountServerStub.start("13300000000");
        app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
        CtAuth.getInstance().init(app, "YOUR_APP_ID", "YOUR_APP_SECRET");
        CtAuth.getInstance().openMiniActivity(app, null, listener);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MiniAuthActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(MiniAuthActivity.class, intent).setup().get();
        // The page's WebView must be the first child of the content view; if anything comes before
        // it, this cast fails.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSKitOnClientMini bridge() {
        // The bridge is registered under the name JSKitOnClient even though its type is
        // JSKitOnClientMini.
        return (JSKitOnClientMini) shadowOf(webView).getJavascriptInterface("JSKitOnClient");
    }

    @Test
    public void openMiniActivityShowsMiniPage() {
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/mini_auto_login.html"));
        // The init data handed to the page carries the appkey passed to init.
        assertTrue(bridge().getClientInitData().contains("\"appkey\":\"YOUR_APP_ID\""));
    }

    @Test
    public void longFormOpensPageOfChosenWay() {
        Map<String, String> remember = new HashMap<>();
        remember.put("loginMode", "dm");
        remember.put("tokenAccount", "13300000000");
        // The long form passes a loading text, null, and a remembered login mode dm with an
        // account, and the page opened is mini_sms_login.html instead of the auto login page.
        CtAuth.getInstance().openMiniActivity(app, "loading", null, remember, listener);
        MiniAuthActivity other = Robolectric.buildActivity(MiniAuthActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        WebView view = (WebView) ((ViewGroup) other.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/mini_sms_login.html"));
    }

    /** Waits for the bridge to call the page back with javascript:prefix(...) and returns the JSON it passes. */
    private JSONObject pageCallback(String prefix) throws Exception {
        // Polls for up to 100 rounds; each round advances the main looper by 200 ms and sleeps 50
        // ms of real time so background work can finish.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url.startsWith("javascript:" + prefix + "('")) {
                // The URL has the form javascript:prefix('json'). "javascript:" is 11 characters
                // and "('" adds 2, so the JSON starts at prefix.length() + 13 and ends before the
                // final "')". For the prefix p, javascript:p('{}') gives {}.
                return new JSONObject(url.substring(prefix.length() + 13, url.length() - 2));
            }
            Thread.sleep(50);
        }
        // Fails the test if no matching call arrives within the rounds.
        throw new AssertionError("no page callback " + prefix);
    }

    /**
     * The same raw POST as in the other tests, but the reply is read in 4096-byte chunks; the loop
     * ends on -1 at the end of the stream, and also on a read of zero bytes.
     */
    private String post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toString("UTF-8");
    }

    @Test
    public void autoLoginEndsInSuccessWithServerToken() throws Exception {
        JSKitOnClientMini kit = bridge();
        kit.preGetMobile("{\"preGetMobileParams\":\"\"}");
        JSONObject code = pageCallback("preGetMobileUtil.callBackGetMobile");
        assertEquals(code.toString(), 0, code.getInt("result"));

        // The request carries reqId, deviceId, the bridge's GUID, the access code from the
        // callback and an empty networkAuthParams, and the bridge encrypts it as the page would.
        String p = kit.encryptParams(new JSONObject().put("reqId", "r1").put("deviceId", "d1").put("guid", kit.getUserGUID())
                .put("accessCode", code.getString("accessCode")).put("networkAuthParams", "").toString());
        JSONObject checked = new JSONObject(kit.decryptResult(post("/api/login", p)));
        assertEquals(checked.toString(), 0, checked.getInt("result"));
        // The server's reply masks the number, so 13300000000 comes back as 133****0000.
        assertEquals("133****0000", checked.getString("mobile"));

        kit.autoLoginSuccess();
        // The looper is idled before results are read; a result of 0 with an access token starting
        // with AT is expected, and the page must be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, results.get(0).result);
        assertTrue(results.get(0).accessToken, results.get(0).accessToken.startsWith("AT"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badLoginSuccessGives7005() {
        // loginSuccess with result 0 but no other fields is still reported as -7005, with exactly
        // one callback.
        bridge().loginSuccess("{\"result\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals(-7005, results.get(0).result);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGives7002() {
        // Back gives -7002 once the looper has run, and the page closes.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-7002, results.get(0).result);
        assertTrue(activity.isFinishing());
    }
}
