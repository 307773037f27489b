/*
 * Drives the home activity under Robolectric against a stub account server that is started once
 * for the whole class, and checks what its web view and error layout show in each state. Each test
 * builds the activity with setup(), which runs create, start and resume, and then inspects the
 * WebView through its Robolectric shadow. The logout test first seeds a token, an expiry and an
 * account, so that the bridge's dialog has something to clear. The other tests start from an empty
 * store.
 */
package cn.com.chinatelecom.account.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.com.chinatelecom.account.android.base.JsBridge;
import cn.com.chinatelecom.account.android.util.AccountUtils;
import cn.com.chinatelecom.account.android.util.TokenStore;
import cn.com.chinatelecom.account.android.util.XorDecoder;
import cn.com.chinatelecom.account.stubs.AccountServerStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The account home screen: home page without a token, error layout offline, the bridge's logout
 * dialog and the finish broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class EAccountHomeActivityTest {
    /**
     * Shared by all tests in the class. It is started before the first test and stopped after the
     * last, so every test finds it already listening.
     */
    private static AccountServerStub server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AccountServerStub.start("13300000000");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Returns the shadow of the activity's WebView. Its getLastLoadedUrl reports the last loadUrl
     * call without a real page being fetched.
     */
    private static ShadowWebView web(EAccountHomeActivity activity) {
        return Shadows.shadowOf((WebView) activity.findViewById(R.id.wvHisenseWebview));
    }

    /**
     * Builds the expected home address by decoding the activity's own byte field with XorDecoder.
     * A change to that field therefore changes the expectation along with it.
     */
    private static String homePage() {
        return XorDecoder.xorDecode(EAccountHomeActivity.loadUrlBytes);
    }

    @Test
    public void noTokenLoadsHomePage() {
        EAccountHomeActivity activity = Robolectric.buildActivity(EAccountHomeActivity.class).setup().get();
        // With no token saved, the first URL loaded must be the home page, and the error layout
        // stays hidden on the default shadow network.
        assertEquals(homePage(), web(activity).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.llNetError).getVisibility());
        // an https page loads no http script or resource beside the bridge
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                ((WebView) activity.findViewById(R.id.wvHisenseWebview)).getSettings().getMixedContentMode());
    }

    @Test
    public void noNetworkShowsErrorLayout() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the active network info before the activity is built makes its connectivity
        // check see no network at all.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EAccountHomeActivity activity = Robolectric.buildActivity(EAccountHomeActivity.class).setup().get();
        // Runs everything queued on the main looper, so any visibility change the activity queued
        // has happened before the asserts.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llNetError).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.wvHisenseWebview).getVisibility());
    }

    @Test
    public void bridgeLogoutOkClearsAccountAndReloads() {
        Application app = RuntimeEnvironment.getApplication();
        TokenStore store = new TokenStore();
        // An expiry of 1 lies in the past, so the saved token is already expired. A token and an
        // account still exist for logout to remove.
        store.saveAccessToken(app, "expired-token");
        store.saveTokenTimeOut(app, 1L);
        AccountUtils.addAccount(app, "133****0000");
        EAccountHomeActivity activity = Robolectric.buildActivity(EAccountHomeActivity.class).setup().get();
        ((WebView) activity.findViewById(R.id.wvHisenseWebview)).loadUrl("about:blank");
        // The blank page loaded just above moves the last loaded URL off the home page. The final
        // assertion can therefore only pass if logout loads the home page again.
        ShadowWebView web = web(activity);

        ((JsBridge) web.getJavascriptInterface("CtAccountJsBridge")).onLogout();
        // The object registered under CtAccountJsBridge is called directly, as page script would
        // call it. onLogout raises a dialog, which the test accepts with its positive button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // After logout, the token reads as empty and the expiry as -1. The AIDL tests save the
        // same pair to mean "no login".
        assertEquals("", store.getAccessToken(app));
        assertEquals(-1L, (long) store.getTokenTimeOut(app));
        Account[] accounts = AccountManager.get(app).getAccountsByType("com.chinatelecom.account");
        assertEquals(0, accounts.length);
        // Counts a match if any sent broadcast carries the decoded settings action. Other
        // broadcasts sent during the test are ignored.
        boolean settingsNotified = false;
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
            settingsNotified |= XorDecoder.xorDecode(AccountUtils.settingsActionA).equals(i.getAction());
        }
        assertTrue(settingsNotified);
        assertEquals(homePage(), web.getLastLoadedUrl());
    }

    @Test
    public void finishBroadcastClosesScreen() {
        EAccountHomeActivity activity = Robolectric.buildActivity(EAccountHomeActivity.class).setup().get();
        // The finish request is a plain broadcast with a fixed action string. The activity must
        // already be listening for it once setup() returns.
        activity.sendBroadcast(new Intent("EAccount.REQUEST_FINISH_CLOSE_APP"));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
