/*
 * Exercises the setup-wizard activity. The activity is started with a PendingIntent extra and fed
 * a login result through its authListener. Its confirm button must then fire that PendingIntent
 * and finish the activity. The stub server runs for the whole class, while the login result is
 * built by hand and passed straight to the listener.
 */
package cn.com.chinatelecom.account.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;

import cn.com.chinatelecom.account.android.util.TokenStore;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.stubs.AccountServerStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The setup-wizard step: a login success saves the token and its expiry, adds the account and shows
 * the success layout; its button sends the wizard's PendingIntent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTransitActivityTest {
    private static AccountServerStub server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AccountServerStub.start("13300000000");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void loginSuccessSavesTokenAndButtonSendsPendingIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // Android 12 and later require PendingIntents to declare their mutability. A broadcast
        // PendingIntent lets the test see it fire among the app's sent broadcasts.
        PendingIntent next = PendingIntent.getBroadcast(app, 0, new Intent("test.WIZARD_NEXT"), PendingIntent.FLAG_IMMUTABLE);
        Intent start = new Intent(app, StartTransitActivity.class).putExtra("EACCOUNT_GUIDE_PENDING_INTENT", next);
        StartTransitActivity activity = Robolectric.buildActivity(StartTransitActivity.class, start).setup().get();
        View success = activity.findViewById(R.id.ll_start_guide_login_success);
        // The success layout starts hidden, so the later VISIBLE check shows that the login result
        // is what changed it.
        assertEquals(View.GONE, success.getVisibility());

        AuthResultModel model = new AuthResultModel();
        model.accessToken = "token-1";
        model.timeStamp = 1000L;
        model.atExpiresIn = 60L;
        model.desenPhone = "133****0000";
        // The listener is called directly, as the SDK would call it on a successful login. Idling
        // the main looper then runs whatever the listener posted to the UI.
        activity.authListener.onSuccess(model);
        ShadowLooper.idleMainLooper();

        TokenStore store = new TokenStore();
        assertEquals("token-1", store.getAccessToken(app));
        // The expiry is timeStamp plus atExpiresIn in seconds, stored in milliseconds: 1000 + 60 ×
        // 1000 = 61000.
        assertEquals(61000L, (long) store.getTokenTimeOut(app));
        assertEquals(1, AccountManager.get(app).getAccountsByType("com.chinatelecom.account").length);
        assertEquals(View.VISIBLE, success.getVisibility());

        // Confirming sends the wizard's PendingIntent, which shows up as a broadcast with the test
        // action, and finishes the activity.
        activity.findViewById(R.id.bt_login_sure).performClick();
        boolean sent = false;
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
            sent |= "test.WIZARD_NEXT".equals(i.getAction());
        }
        assertTrue(sent);
        assertTrue(activity.isFinishing());
    }
}
