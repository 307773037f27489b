/*
 * Runs the home screen once against the stub server and prints its state instead of asserting
 * anything. It starts the server, builds the activity and pumps the main looper for about two
 * seconds. It then prints which layouts are visible and what the web view loaded, and finally
 * tears down the activity and then the server.
 */
package cn.com.chinatelecom.account.android;

import android.view.View;
import android.webkit.WebView;

import cn.com.chinatelecom.account.stubs.AccountServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (see README): no test. Starts the account-server stand-in, lets Robolectric
 * create MyApplication from the manifest, opens the launcher activity and prints what it shows.
 * Left out of the normal test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLauncher {

    @Test
    public void start() throws Exception {
        AccountServerStub server = AccountServerStub.start("13300000000");
        System.out.println("account server stand-in at " + server.baseUrl());
        ActivityController<EAccountHomeActivity> controller =
                Robolectric.buildActivity(EAccountHomeActivity.class).setup();
        EAccountHomeActivity activity = controller.get();
        // Twenty rounds of a 100 ms sleep followed by a looper idle give background work time to
        // post results, and run what it posted, before anything is printed.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        print(activity, R.id.wvHisenseWebview, "web view");
        print(activity, R.id.llNetError, "net-error layout");
        print(activity, R.id.llLoading, "loading layout");
        ShadowWebView web = Shadows.shadowOf((WebView) activity.findViewById(R.id.wvHisenseWebview));
        System.out.println("web view loaded: " + web.getLastLoadedUrl());
        System.out.println("web view url: " + ((WebView) activity.findViewById(R.id.wvHisenseWebview)).getUrl());
        // Takes the activity through pause, stop and destroy first, and only then stops the
        // server.
        controller.pause().stop().destroy();
        server.stop();
    }

    private static void print(EAccountHomeActivity activity, int id, String name) {
        View view = activity.findViewById(id);
        // A view missing from the layout prints as hidden, the same as one that is gone or
        // invisible.
        System.out.println(name + ": " + (view != null && view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
    }
}
