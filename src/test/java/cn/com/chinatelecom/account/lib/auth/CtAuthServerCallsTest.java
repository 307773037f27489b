/*
 * Calls the CtAuth singleton's server methods against a fresh stub server that is started before
 * each test and stopped after it. State changed by one test, such as deleted devices or the
 * switch, therefore never carries into the next. Most tests chain calls whose later answers depend
 * on earlier ones, such as deleting a device and then listing again. The error test stops the
 * server partway through to check the failure code.
 */
package cn.com.chinatelecom.account.lib.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.com.chinatelecom.account.lib.app.crypto.AppKeyProvider;
import cn.com.chinatelecom.account.lib.base.entities.GetTokenResponseInfo;
import cn.com.chinatelecom.account.lib.base.entities.QQVerifyResult;
import cn.com.chinatelecom.account.lib.base.entities.UserDeviceInfoResModel;
import cn.com.chinatelecom.account.stubs.AccountServerStub;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CtAuth's server calls (cookies, tokens, codes, devices, switch, social checks) against the account-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CtAuthServerCallsTest {
    /**
     * The number the stub server is started with. As the pre-code test shows, a request for a
     * different number is refused.
     */
    private static final String PHONE = "13300000000";
    private AccountServerStub server;
    private final CtAuth auth = CtAuth.getInstance();
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = AccountServerStub.start(PHONE);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void devicesListDeleteOneAndList() {
        String token = server.issueToken();
        // A fresh stub lists two devices for a new token. After dev-1 is deleted, only dev-2
        // remains.
        assertEquals(2, auth.getAllUserDeviceInfo(context, token).detail.size());
        UserDeviceInfoResModel deleted = auth.deleteUserDeviceInfo(context, PHONE, "dev-1");
        assertEquals(0, deleted.result);
        UserDeviceInfoResModel again = auth.getAllUserDeviceInfo(context, token);
        assertEquals(1, again.detail.size());
        assertEquals("dev-2", again.detail.get(0).deviceId);
        // Deleting all devices with the token returns an empty detail list in that same reply.
        assertEquals(0, auth.deleteAllUserDeviceInfo(context, token).detail.size());
    }

    @Test
    public void switchSetThenQueried() {
        // The switch starts at "0". Setting "1" and then querying shows the stub keeps the value
        // between calls.
        assertEquals("0", auth.querySwitchStatus(context, PHONE).status);
        assertEquals(0, auth.setUserSwitchStatus(context, PHONE, "1").result);
        assertEquals("1", auth.querySwitchStatus(context, PHONE).status);
    }

    @Test
    public void preCodeForTheStartedNumberOnly() throws Exception {
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        // getPreCode answers through a callback, so each reply is put into a queue and polled for
        // up to ten seconds.
        auth.getPreCode(context, PHONE, replies::add);
        JSONObject ok = new JSONObject(replies.poll(10, TimeUnit.SECONDS));
        assertEquals(0, ok.getInt("result"));
        assertTrue(ok.getString("preCode").startsWith("PC"));
        auth.getPreCode(context, "13399999999", replies::add);
        assertNotEquals(0, new JSONObject(replies.poll(10, TimeUnit.SECONDS)).getInt("result"));
    }

    @Test
    public void tokenCodeDecryptsWithItsRandomKey() throws Exception {
        String token = server.issueToken();
        // The data field is encrypted with randomKey. Decrypting it with that key gives a code
        // starting with TC, while any other key gives the empty string.
        GetTokenResponseInfo info = auth.getTokenCodeByToken(context, "YOUR_APP_ID", "YOUR_APP_SECRET", token, "{}");
        assertEquals(200, info.responseCode);
        String data = new JSONObject(info.respnseInfo).getString("data");
        assertTrue(AppKeyProvider.decrypt(data, info.randomKey).startsWith("TC"));
        assertEquals("", AppKeyProvider.decrypt(data, "another key"));
    }

    @Test
    public void tokenCallsCarryTheServersAnswer() throws Exception {
        String token = server.issueToken();
        // Each call returns the server's JSON as text in respnseInfo, which is parsed here to read
        // its fields.
        assertEquals(0, new JSONObject(auth.getTokenByToken(context, "YOUR_APP_ID", "YOUR_APP_SECRET", token, "app").respnseInfo).getInt("result"));
        JSONObject info = new JSONObject(auth.getUserInfoByToken(context, "YOUR_APP_ID", "YOUR_APP_SECRET", token, "").respnseInfo);
        assertEquals("133****0000", info.getString("mobile"));
        // unifyLessLoginSafe returns a JSONObject directly rather than a response object.
        assertEquals(0, auth.unifyLessLoginSafe(context, token).getInt("result"));
        assertTrue(auth.getCookieForH5(context, "YOUR_APP_ID", "YOUR_APP_SECRET", token).contains("\"data\""));
    }

    @Test
    public void unknownTokenWrongSecretAndStoppedServerAreErrors() throws Exception {
        GetTokenResponseInfo unknown = auth.getUserInfoByToken(context, "YOUR_APP_ID", "YOUR_APP_SECRET", "never-issued", "");
        // A token the stub never issued gives -20001, and a wrong secret gives a non-zero result.
        // Once the server is stopped, both the device list and the token call give -8000.
        assertEquals(-20001, new JSONObject(unknown.respnseInfo).getInt("result"));
        GetTokenResponseInfo badSign = auth.getTokenByToken(context, "YOUR_APP_ID", "WRONG", server.issueToken(), "");
        assertNotEquals(0, new JSONObject(badSign.respnseInfo).getInt("result"));
        server.stop();
        assertEquals(-8000, auth.getAllUserDeviceInfo(context, "t").result);
        assertEquals(-8000, new JSONObject(auth.getTokenByToken(context, "YOUR_APP_ID", "YOUR_APP_SECRET", "t", "").respnseInfo).getInt("result"));
    }

    @Test
    public void socialChecksIssueTokensAndRejectEmptyOnes() {
        QQVerifyResult qq = auth.qqTokenVerify(context, "qq-token");
        assertEquals(0, qq.result);
        assertTrue(qq.accessToken.startsWith("AT"));
        assertEquals(0, auth.weChatCodeVerify(context, "code", "state").result);
        assertEquals("wx-token", auth.weChatTokenVerify(context, "openid", "unionid", "wx-token").weChatToken);
        // An empty Weibo token must be rejected with a non-zero result.
        assertNotEquals(0, auth.weiboVerify(context, "").result);
    }
}
