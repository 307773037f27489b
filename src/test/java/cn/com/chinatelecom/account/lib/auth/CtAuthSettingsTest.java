/*
 * Checks two global switches on the CtAuth singleton under Robolectric: with debug mode off,
 * ErrorUtil.log leaves nothing in the captured log, and with it on the message appears under its
 * tag; the biometric switch comes back as the isBiometryEnabled value in the JSON that
 * AuthActivityUtils.initDataJsonObject builds for the login page.
 */
package cn.com.chinatelecom.account.lib.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.com.chinatelecom.account.lib.app.utils.AuthActivityUtils;
import cn.com.chinatelecom.account.lib.app.utils.ErrorUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * setDebugMode turns the SDK's debug log on and off; setBiometricEnnabled reaches the
 * init data the login page reads.
 */
@RunWith(RobolectricTestRunner.class)
public class CtAuthSettingsTest {

    @After
    public void reset() {
        // CtAuth is a single instance shared by every test, so both switches are set back to off
        // after each test; otherwise a switch turned on here would carry into the next test.
        CtAuth.getInstance().setDebugMode(false);
        CtAuth.getInstance().setBiometricEnnabled(false);
    }

    private static boolean logged(String tag) {
        // ShadowLog records every Log call made during the test, so a non-empty list for the tag
        // means the message was written.
        return !ShadowLog.getLogsForTag(tag).isEmpty();
    }

    @Test
    public void debugModeSwitchesLogging() {
        CtAuth.getInstance().setDebugMode(false);
        // Each half logs under its own tag, so the entry written with debug on cannot be mistaken
        // for output from the off case.
        ErrorUtil.log("ctaTestOff", "hidden");
        assertFalse(logged("ctaTestOff"));

        CtAuth.getInstance().setDebugMode(true);
        ErrorUtil.log("ctaTestOn", "shown");
        assertTrue(logged("ctaTestOn"));
        assertEquals("shown", ShadowLog.getLogsForTag("ctaTestOn").get(0).msg);
    }

    @Test
    public void biometricSwitchReachesLoginInitData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CtAuth.getInstance().setBiometricEnnabled(true);
        JSONObject on = new JSONObject(AuthActivityUtils.initDataJsonObject(context, "YOUR_APP_ID", "",
                "", "", "", "", null, "", false));
        // The page data carries the flag as the text "true" or "false", so the check compares
        // strings.
        assertEquals("true", on.getString("isBiometryEnabled"));

        CtAuth.getInstance().setBiometricEnnabled(false);
        JSONObject off = new JSONObject(AuthActivityUtils.initDataJsonObject(context, "YOUR_APP_ID", "",
                "", "", "", "", null, "", false));
        assertEquals("false", off.getString("isBiometryEnabled"));
    }
}
