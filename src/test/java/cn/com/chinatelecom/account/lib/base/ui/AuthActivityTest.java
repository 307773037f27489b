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
 * Job 8: CtAuth.openAuthActivity, the login page's bridge played through, and its results.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    private AccountServerStub server;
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

    private AuthActivity open() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CtAuth.getInstance().openAuthActivity(caller, listener);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull(results.toString(), intent);
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }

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
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
        AuthActivity activity = open();
        ShadowWebView web = shadowOf(findWebView(activity));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().endsWith("/auto_login.html"));
        JSKitOnClient bridge = (JSKitOnClient) web.getJavascriptInterface("JSKitOnClient");
        assertNotNull(bridge);

        bridge.preGetMobile("{\"preGetMobileParams\":\"\"}");
        String callback = null;
        for (int i = 0; i < 50 && (callback == null || !callback.contains("callBackGetMobile")); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            callback = web.getLastLoadedUrl();
        }
        assertTrue(callback, callback.contains("\"result\":0"));
        String payload = callback.substring(callback.indexOf("('") + 2, callback.lastIndexOf("')"));
        String accessCode = new JSONObject(payload).getString("accessCode");

        String p = bridge.encryptParams(new JSONObject().put("accessCode", accessCode).put("reqId", "1").toString());
        JSONObject reply = new JSONObject(bridge.decryptResult(post(server.baseUrl() + "/api/login", p)));
        assertEquals(0, reply.getInt("result"));
        bridge.autoLoginSuccess();
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("success:AT"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGivesCancel() {
        AuthActivity activity = open();
        activity.onBackPressed();
        assertEquals("fail:-7002", results.get(0));
    }

    @Test
    public void loginSuccessWithABadReplyFails() {
        AuthActivity activity = open();
        JSKitOnClient bridge = (JSKitOnClient) shadowOf(findWebView(activity)).getJavascriptInterface("JSKitOnClient");
        bridge.loginSuccess("{\"result\":1}");
        assertEquals("fail:-7005", results.get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void methodWithJsonParaMinus5000OnlyShowsItsToast() {
        AuthActivity activity = open();
        JSKitOnClient bridge = (JSKitOnClient) shadowOf(findWebView(activity)).getJavascriptInterface("JSKitOnClient");
        bridge.methodWithJsonPara("{\"result\":-5000,\"msg\":\"busy\"}");
        ShadowLooper.idleMainLooper();
        assertEquals("busy", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
        bridge.methodWithJsonPara("{\"result\":-7001,\"msg\":\"x\"}");
        assertEquals("fail:-7001", results.get(0));
    }

    @Test
    public void failedBundledCheckRefusesToOpen() {
        SharedPrefs.putString(RuntimeEnvironment.getApplication(), "k_s_t", "v3.8.0:1");
        CtAuth.getInstance().openAuthActivity(RuntimeEnvironment.getApplication(), listener);
        assertEquals("fail:-7999001", results.get(0));
    }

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
