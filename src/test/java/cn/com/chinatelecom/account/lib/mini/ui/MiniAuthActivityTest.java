package cn.com.chinatelecom.account.lib.mini.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.auth.CtAuth;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.mini.h5api.JSKitOnClientMini;

import java.util.ArrayList;
import java.util.List;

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

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CtAuth.getInstance().init(app, "YOUR_APP_ID", "YOUR_APP_SECRET");
        CtAuth.getInstance().openMiniActivity(app, null, listener);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MiniAuthActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(MiniAuthActivity.class, intent).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private JSKitOnClientMini bridge() {
        return (JSKitOnClientMini) shadowOf(webView).getJavascriptInterface("JSKitOnClient");
    }

    @Test
    public void openMiniActivityShowsMiniPage() {
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/mini_auto_login.html"));
        assertTrue(bridge().getClientInitData().contains("\"appkey\":\"YOUR_APP_ID\""));
    }

    @Test
    public void badLoginSuccessGives7005() {
        bridge().loginSuccess("{\"result\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals(-7005, results.get(0).result);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGives7002() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-7002, results.get(0).result);
        assertTrue(activity.isFinishing());
    }
}
