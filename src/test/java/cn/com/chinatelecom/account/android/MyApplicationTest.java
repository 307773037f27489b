/*
 * Checks what the application's onCreate sets up: the SDK app key, a version stamp kept in shared
 * preferences, and the H5 resource package fetched from the stub server. Each test clears the
 * stamp and CtAuth's static initialized flag, then calls onCreate again. It then polls shared
 * preferences, because the update lands there some time after onCreate returns. A package marked
 * as wrongly signed must leave neither its version in the preferences nor a file in the zip
 * folder.
 */
package cn.com.chinatelecom.account.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import cn.com.chinatelecom.account.lib.app.helper.AuthConfig;
import cn.com.chinatelecom.account.lib.app.storage.SharedPrefs;
import cn.com.chinatelecom.account.lib.auth.CtAuth;
import cn.com.chinatelecom.account.lib.resource.ResourceManager;
import cn.com.chinatelecom.account.stubs.AccountServerStub;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app start inits the SDK and updates the H5 resources; CtAuth.init.
 */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    /** Starts the app as Android does, with the SDK's one-time init not yet done in this JVM. */
    private MyApplication start() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Thread.sleep(1500); // lets an update the test runner's own start began end first
        // Removing k_s_t first ensures that any value found there later was written by this
        // onCreate, not by an earlier start.
        SharedPrefs.remove(app, "k_s_t");
        // CtAuth keeps its one-time init state in a static field. Resetting it by reflection lets
        // init run its setup again in this JVM.
        Field initialized = CtAuth.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        app.onCreate();
        return app;
    }

    /**
     * Polls the preference up to 100 times, 100 ms apart, for about ten seconds in all. On timeout
     * it returns the empty string, so the caller's assertEquals fails and shows what was seen.
     */
    private static String waitFor(Context context, String key) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            String value = SharedPrefs.getString(context, key, "");
            if (!value.isEmpty()) {
                return value;
            }
            Thread.sleep(100);
        }
        return "";
    }

    @Test
    public void startChecksBundledPagesAndInstallsServedPackage() throws Exception {
        AccountServerStub server = AccountServerStub.start("13300000000");
        // The package is registered before the app starts, so the first update request already
        // finds it. Passing true for the last argument, as the next test does, makes the package
        // get rejected.
        server.addPackage("0", "v2", Collections.singletonMap("auto_login.html", "<html>v2</html>"), false);
        MyApplication app = start();
        assertEquals("YOUR_APP_ID", AuthConfig.getAppKey());
        assertEquals("v3.8.0:0", waitFor(app, "k_s_t"));
        assertTrue(waitFor(app, "key_u_ctres_info_380").contains("v2"));
        // Gives the install time to finish after its preference is written, before the login URL
        // is built from the installed files.
        Thread.sleep(500);
        ResourceManager.preloadAll(app, false, false);
        String url = ResourceManager.buildLoginUrl(app, "zm", "", "", "", 0, false, false);
        assertTrue(url, url.startsWith(app.getFilesDir().getPath()) || url.contains(app.getFilesDir().getPath()));
        assertTrue(new File(url.replace("file://", "")).exists());
        server.stop();
    }

    @Test
    public void packageWithWrongSignatureIsDeletedAndNotUsed() throws Exception {
        AccountServerStub server = AccountServerStub.start("13300000000");
        server.addPackage("0", "v9", Collections.singletonMap("auto_login.html", "<html>v9</html>"), true);
        MyApplication app = start();
        assertEquals("v3.8.0:0", waitFor(app, "k_s_t"));
        // A rejection writes no preference the test could wait for, so it waits a fixed two
        // seconds before checking that nothing was installed.
        Thread.sleep(2000);
        assertFalse(SharedPrefs.getString(app, "key_u_ctres_info_380", "").contains("v9"));
        File zipDir = new File(app.getFilesDir(), "eAccount/zip");
        String[] left = zipDir.list();
        // A missing folder, for which list() returns null, counts the same as an empty one.
        assertTrue(left == null || left.length == 0);
        server.stop();
    }

    @Test
    public void initRejectsNullArguments() {
        try {
            // Each null argument is rejected with its own IllegalArgumentException message, and
            // the messages are compared exactly.
            CtAuth.getInstance().init(null, "id", "secret");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("context must not be null!", expected.getMessage());
        }
        try {
            CtAuth.getInstance().init(RuntimeEnvironment.getApplication(), "id", null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("appSecret must not be null!", expected.getMessage());
        }
    }
}
