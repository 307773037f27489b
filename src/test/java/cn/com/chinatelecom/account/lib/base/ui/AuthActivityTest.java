/*
 * Drives the login page end to end under Robolectric against a local AccountServerStub.
 * openAuthActivity is called from a plain activity, the Intent it started builds AuthActivity, and
 * the test then finds the page's WebView and calls its JSKitOnClient bridge object directly, as
 * the page's script would. Each listener callback becomes a short string such as "success:AT..."
 * or "fail:-7002", so the tests compare outcome codes as text. Server replies are fetched with a
 * raw HTTP post and handed back through the bridge. Other tests cover the start-mode wizard, page
 * errors, SMS codes, fingerprint and the URL rules in ResourceManager.
 */
package cn.com.chinatelecom.account.lib.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.app.storage.SharedPrefs;
import cn.com.chinatelecom.account.lib.auth.CtAuth;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.base.h5api.JSKitOnClient;
import cn.com.chinatelecom.account.lib.resource.ResourceManager;
import cn.com.chinatelecom.account.stubs.AccountServerStub;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * CtAuth.openAuthActivity, the login page's bridge played through, and its results.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    /**
     * A local account server for the number 13300000000 is started before each test and stopped
     * after it; requests go to its baseUrl.
     */
    private AccountServerStub server;
    /**
     * Each callback appends one entry, so results.get(0) is the first outcome, and the list size
     * shows whether a callback fired more than once.
     */
    private final List<String> results = new ArrayList<>();
    private final AuthResultListener listener = new AuthResultListener() {
        @Override
        public void onSuccess(AuthResultModel model) { results.add("success:" + model.accessToken); }

        @Override
        public void onFail(AuthResultModel model) { results.add("fail:" + model.result); }

        @Override
        public void onCustomDeal(int resultCode, String msg) { results.add("custom:" + resultCode); }
    };

    @Before
    public void setUp() throws Exception {
        server = AccountServerStub.start("13300000000");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * CtAuth starts the page with startActivity from a real caller activity, and the test replays
     * that Intent to build a created AuthActivity. If nothing was started, the assertion message
     * shows what the listener got instead, such as a fail code.
     */
    private AuthActivity open() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CtAuth.getInstance().openAuthActivity(caller, listener);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull(results.toString(), intent);
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }

    /**
     * Sends body as a raw POST with no extra headers and returns the reply as UTF-8 text; an HTTP
     * error status surfaces as an IOException from getInputStream.
     */
    private static String post(String address, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        return new String(connection.getInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void autoLoginThroughTheBridgeEndsInSuccess() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Mobile data is reported as on before the page opens; the next check expects
        // auto_login.html to be the page loaded.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
        AuthActivity activity = open();
        ShadowWebView web = shadowOf(findWebView(activity));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().endsWith("/auto_login.html"));
        JSKitOnClient bridge = (JSKitOnClient) web.getJavascriptInterface("JSKitOnClient");
        assertNotNull(bridge);

        // preGetMobile answers later by loading a javascript: URL that calls callBackGetMobile.
        // The loop polls the last loaded URL for up to 50 rounds; each round sleeps 100 ms of real
        // time for background work and advances the main looper by 200 ms.
        bridge.preGetMobile("{\"preGetMobileParams\":\"\"}");
        String callback = null;
        for (int i = 0; i < 50 && (callback == null || !callback.contains("callBackGetMobile")); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            callback = web.getLastLoadedUrl();
        }
        assertTrue(callback, callback.contains("\"result\":0"));
        // The callback URL ends in ('json'), so the payload lies between the first "('" and the
        // last "')"; for javascript:f('{"result":0}') this yields {"result":0}.
        String payload = callback.substring(callback.indexOf("('") + 2, callback.lastIndexOf("')"));
        String accessCode = new JSONObject(payload).getString("accessCode");

        // The bridge encrypts the request the page would send, the test posts it itself, and
        // decryptResult turns the server's reply back into JSON, so the round trip shows that the
        // bridge and the server agree on the encoding.
        String p = bridge.encryptParams(new JSONObject().put("accessCode", accessCode).put("reqId", "1").toString());
        JSONObject reply = new JSONObject(bridge.decryptResult(post(server.baseUrl() + "/api/login", p)));
        assertEquals(0, reply.getInt("result"));
        // The listener gets its result only after autoLoginSuccess: exactly one success whose
        // access token starts with AT, and the page is finishing.
        bridge.autoLoginSuccess();
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("success:AT"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGivesCancel() {
        AuthActivity activity = open();
        // Pressing back on the login page reports -7002 through onFail.
        activity.onBackPressed();
        assertEquals("fail:-7002", results.get(0));
    }

    @Test
    public void loginSuccessWithABadReplyFails() {
        AuthActivity activity = open();
        JSKitOnClient bridge = (JSKitOnClient) shadowOf(findWebView(activity)).getJavascriptInterface("JSKitOnClient");
        // A loginSuccess reply whose result is not 0 is reported as -7005, and the page closes.
        bridge.loginSuccess("{\"result\":1}");
        assertEquals("fail:-7005", results.get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passwordPageReplyEndsInSuccess() throws Exception {
        AuthActivity activity = open();
        JSKitOnClient bridge = (JSKitOnClient) shadowOf(findWebView(activity)).getJavascriptInterface("JSKitOnClient");
        // The raw reply from /api/passwordLogin goes to loginSuccess unchanged, as the page would
        // pass it after a password login.
        bridge.loginSuccess(post(server.baseUrl() + "/api/passwordLogin", "account=13300000000&password=secret"));
        assertTrue(results.get(0), results.get(0).startsWith("success:AT"));
    }

    @Test
    public void methodWithJsonParaMinus5000OnlyShowsItsToast() {
        AuthActivity activity = open();
        JSKitOnClient bridge = (JSKitOnClient) shadowOf(findWebView(activity)).getJavascriptInterface("JSKitOnClient");
        // Code -5000 only shows the reply's msg as a toast and makes no listener call. The toast
        // is posted, so the looper is idled before it is read. Another code, such as -7001, goes
        // to onFail at once.
        bridge.methodWithJsonPara("{\"result\":-5000,\"msg\":\"busy\"}");
        ShadowLooper.idleMainLooper();
        assertEquals("busy", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
        bridge.methodWithJsonPara("{\"result\":-7001,\"msg\":\"x\"}");
        assertEquals("fail:-7001", results.get(0));
    }

    @Test
    public void failedBundledCheckRefusesToOpen() {
        // With v3.8.0:1 stored under k_s_t, openAuthActivity reports -7999001 at once; here the
        // application context is passed as the caller.
        SharedPrefs.putString(RuntimeEnvironment.getApplication(), "k_s_t", "v3.8.0:1");
        CtAuth.getInstance().openAuthActivity(RuntimeEnvironment.getApplication(), listener);
        assertEquals("fail:-7999001", results.get(0));
    }

    @Test
    public void startModeShowsPreviousAndNextAndNextBroadcasts() throws Exception {
        // Creating StartTransitActivity starts AuthActivity through the application context, so
        // the Intent is read from the application's shadow rather than from an activity.
        Activity wizard = Robolectric.buildActivity(cn.com.chinatelecom.account.android.StartTransitActivity.class).setup().get();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        JSKitOnClient bridge = (JSKitOnClient) shadowOf(findWebView(activity)).getJavascriptInterface("JSKitOnClient");
        bridge.loginSuccess(post(server.baseUrl() + "/api/passwordLogin", "account=13300000000&password=secret"));
        // After the password login, the TokenStore read through the wizard holds a timeout later
        // than the current time.
        assertTrue(new cn.com.chinatelecom.account.android.util.TokenStore().getTokenTimeOut(wizard) > System.currentTimeMillis());
        // The buttons are found by their visible text, 下一步 for next and 上一步 for previous.
        android.widget.TextView next = findText(activity.getWindow().getDecorView(), "下一步");
        assertNotNull(findText(activity.getWindow().getDecorView(), "上一步"));
        assertEquals(android.view.View.VISIBLE, next.getVisibility());
        // Clicking next sends the EAccount.ACTION_NEXT_BUTTON broadcast and finishes the page; the
        // wizard is finished by hand at the end of the test.
        next.performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "EAccount.ACTION_NEXT_BUTTON".equals(i.getAction())));
        assertTrue(activity.isFinishing());
        wizard.finish();
    }

    @Test
    public void startModeShowsTheErrorPageOnlyForAFailedPage() {
        Robolectric.buildActivity(cn.com.chinatelecom.account.android.StartTransitActivity.class).setup();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WebView webView = findWebView(Robolectric.buildActivity(AuthActivity.class, start).setup().get());
        String page = shadowOf(webView).getLastLoadedUrl();
        android.webkit.WebResourceError error = new android.webkit.WebResourceError() {
            public int getErrorCode() { return -1; }
            public CharSequence getDescription() { return "not found"; }
        };
        // An error for a request that is not the main frame leaves the current page loaded; only
        // an error for the main frame replaces it with error.html.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(page + "/../missing.png", false), error);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(page, true), error);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/error.html"));
    }

    /**
     * Builds a minimal WebResourceRequest for onReceivedError in which only the URL and the
     * main-frame flag vary; the rest are fixed as a plain GET with no headers and no redirect or
     * gesture.
     */
    private static android.webkit.WebResourceRequest request(String url, boolean mainFrame) {
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    @Test
    public void smsWithSixDigitCodeShowsTheCodeDialog() throws Exception {
        Robolectric.buildActivity(cn.com.chinatelecom.account.android.StartTransitActivity.class).setup();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(AuthActivity.class, start).setup();
        // The message body is encoded as UTF-16BE bytes, and the last header byte below is set to
        // their count, so the body follows the header directly.
        byte[] text = "天翼账号验证码123456".getBytes("UTF-16BE");
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        // SMS-DELIVER from 13300000000, UCS2 text
        pdu.write(new byte[]{0x00, 0x04, 0x0B, (byte) 0x81, 0x31, 0x03, 0x00, 0x00, 0x00, (byte) 0xF0, 0x00, 0x08,
                0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00, (byte) text.length});
        pdu.write(text);
        Intent sms = new Intent(android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[]{pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        // The broadcast carries the PDU in the pdus extra with format 3gpp. After the looper is
        // idled, the latest dialog must be an SmsCodeDialog showing the six digits 123456 taken
        // from the text.
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SmsCodeDialog);
        assertEquals("123456", ((android.widget.TextView) dialog.findViewById(cn.com.chinatelecom.account.R.id.tv_sms_code)).getText().toString());
    }

    @Test
    public void recognisedFingerTellsThePage() throws Exception {
        android.hardware.fingerprint.FingerprintManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(android.hardware.fingerprint.FingerprintManager.class);
        // The fingerprint shadow is set to report hardware and one enrolled fingerprint before the
        // page opens.
        org.robolectric.shadows.ShadowFingerprintManager fingers = org.robolectric.shadow.api.Shadow.extract(manager);
        fingers.setIsHardwareDetected(true);
        fingers.setDefaultFingerprints(1);
        AuthActivity activity = open();
        ShadowWebView web = shadowOf(findWebView(activity));
        ((JSKitOnClient) web.getJavascriptInterface("JSKitOnClient")).authWithBiometrics();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof cn.com.chinatelecom.account.lib.base.fingerprint.FingerprintDialog);
        // After a successful scan the page learns the outcome through a javascript: call to
        // callbackBiometricsAuthResult, polled for up to 30 rounds; String.valueOf keeps a null
        // last URL from failing the loop test.
        fingers.authenticationSucceeds();
        for (int i = 0; i < 30 && !String.valueOf(web.getLastLoadedUrl()).contains("callbackBiometricsAuthResult"); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("callbackBiometricsAuthResult('{\"result\":0"));
    }

    @Test
    public void loginUrlRules() {
        // Read by argument position: with the seventh argument false the page is auto_login.html,
        // and with it true the page is login.html; an eighth argument of true gives
        // auto_login_touchId.html; "dm|zm" with 1 in the sixth position, or "dm" in the third
        // position with a number in the fifth, gives sms_login.html; the mini builder gives
        // mini_login.html.
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(ResourceManager.buildLoginUrl(app, "zm", "", "", "", 0, false, false).endsWith("/auto_login.html"));
        assertTrue(ResourceManager.buildLoginUrl(app, "zm", "", "", "", 0, true, false).endsWith("/login.html"));
        assertTrue(ResourceManager.buildLoginUrl(app, "dm|zm", "", "", "", 1, true, false).endsWith("/sms_login.html"));
        assertTrue(ResourceManager.buildLoginUrl(app, "zm", "", "", "", 0, true, true).endsWith("/auto_login_touchId.html"));
        assertTrue(ResourceManager.buildLoginUrl(app, "zm", "dm", "", "13300000000", 0, true, false).endsWith("/sms_login.html"));
        assertTrue(ResourceManager.buildMiniLoginUrl("zm", "", "", "", 1).endsWith("/mini_login.html"));
    }

    /**
     * Searches the view tree depth-first for the first TextView whose text equals the given
     * string, or returns null if none matches; buttons match too, since Button extends TextView.
     */
    private static android.widget.TextView findText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return (android.widget.TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Starts below the activity's content root and returns the first WebView met depth-first, or
     * null if there is none.
     */
    private static WebView findWebView(Activity activity) {
        android.view.ViewGroup root = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
        return find(root);
    }

    private static WebView find(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
