/*
 * Tests the three AIDL services the way a client app would reach them. Each service is built with
 * Robolectric, and the binder from onBind receives a raw transaction 1 carrying the app id,
 * secret, mode and a callback binder. The answer arrives later on that callback. The Recorder
 * turns each callback into a queued string, which the tests read back with a timeout. Token state
 * is set through TokenStore before each request, the stub server address is passed in a system
 * property, and a started login screen is seen through the shadow application.
 */
package cn.com.chinatelecom.account.android.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import cn.com.chinatelecom.account.android.CallbackAidlInterface;
import cn.com.chinatelecom.account.android.R;
import cn.com.chinatelecom.account.android.auth.AuthLoginActivity;
import cn.com.chinatelecom.account.android.util.TokenStore;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.stubs.AccountServerStub;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The AIDL services, bound and called through their binders with a callback of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class AidlServicesTest {
    /**
     * Class name of the SDK's login screen. It is compared with the component of the next started
     * activity.
     */
    private static final String AUTH_ACTIVITY = "cn.com.chinatelecom.account.lib.base.ui.AuthActivity";
    private static AccountServerStub server;
    private Application app;
    private final TokenStore store = new TokenStore();
    /**
     * A single Recorder per test instance, shared by every request made through request().
     */
    private final Recorder recorder = new Recorder();

    /** Records each callback as "method:argument". */
    static class Recorder extends CallbackAidlInterface.CallbackStub {
        /**
         * Unbounded and thread-safe, so a callback on a service thread can add a result while the
         * test thread is polling.
         */
        final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();

        /**
         * Returns this object as the binder that send() writes into the request parcel.
         */
        public IBinder asBinder() { return this; }

        public void onPhoneResult(String phone) { results.add("phone:" + phone); }

        public void onTokenResult(String token) { results.add("token:" + token); }

        public void onErrorResult(String error) { results.add("error:" + error); }

        public void onAuthCallback(String result) { results.add("auth:" + result); }

        /**
         * Waits up to ten seconds for the next callback and fails if none came. A missing answer
         * thus becomes an assertion error rather than a hang.
         */
        String next() throws InterruptedException {
            String result = results.poll(10, TimeUnit.SECONDS);
            assertNotNull("no callback", result);
            return result;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = AccountServerStub.start("13300000000");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Points the SDK at the stub server through the ctauth.server property before any request
        // is sent.
        System.setProperty("ctauth.server", server.baseUrl());
    }

    private void saveToken(String token, long timeout) {
        store.saveAccessToken(app, token);
        store.saveTokenTimeOut(app, timeout);
    }

    /** Binds the service and sends request (transaction 1) through its binder, as another app would. */
    private <T extends Service> T request(Class<T> serviceClass, int mode) throws Exception {
        // create() runs the service's onCreate. onBind with an empty Intent then hands back the
        // binder a client would get.
        T service = Robolectric.buildService(serviceClass).create().get();
        send(service.onBind(new Intent()), mode, recorder);
        return service;
    }

    private static void send(IBinder binder, int mode, Recorder recorder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The parcel must be written in the order transaction 1 reads it: interface token, app id,
        // secret, mode, and then the callback binder.
        data.writeInterfaceToken(binder.getInterfaceDescriptor());
        data.writeString("YOUR_APP_ID");
        data.writeString("YOUR_APP_SECRET");
        data.writeInt(mode);
        data.writeStrongBinder(recorder);
        // Flag 0 makes this a two-way call. readException rethrows an exception the service wrote
        // into the reply, so a failure inside the transaction fails the test.
        binder.transact(1, data, reply, 0);
        reply.readException();
        // Both parcels came from Parcel's pool and are returned to it once the call is over.
        data.recycle();
        reply.recycle();
    }

    /** The server issues codes as "TC" + 16 hex digits; the app appends the decrypted code to the reply. */
    private static void assertDecryptedCode(String answer, String method) {
        // (?s) lets .* span newlines. The answer must end with the JSON's closing brace followed
        // by TC and exactly 16 lowercase hex digits, for example ...}TC0123456789abcdef.
        assertTrue(answer, answer.startsWith(method + ":") && answer.matches("(?s).*\\}TC[0-9a-f]{16}$"));
    }

    private static int result(String json) throws Exception {
        // Drops everything up to the first colon and reads result from the JSON that follows. For
        // error:{"result":80403} this gives 80403.
        return new JSONObject(json.substring(json.indexOf(':') + 1)).getInt("result");
    }

    private String nextStartedActivity() {
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        // Returns null when nothing was started. Each call consumes one entry from the shadow's
        // list of started activities.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static AuthResultModel login(String token) {
        AuthResultModel model = new AuthResultModel();
        model.accessToken = token;
        // A current timestamp with a one-hour lifetime keeps the login token valid for the rest of
        // the test.
        model.timeStamp = System.currentTimeMillis();
        model.atExpiresIn = 3600L;
        model.desenPhone = "133****0000";
        return model;
    }

    @Test
    public void codeServiceWithoutTokenAnswers80403AndOpensLogin() throws Exception {
        // An empty token with an expiry of -1 is the stored state that means no login.
        saveToken("", -1L);
        AIDLCodeService service = request(AIDLCodeService.class, 1);
        String answer = recorder.next();
        assertTrue(answer, answer.startsWith("error:"));
        assertEquals(80403, result(answer));
        assertEquals(AUTH_ACTIVITY, nextStartedActivity());

        // Completing the login through the same service's listener must deliver the code on
        // onAuthCallback, not on onPhoneResult.
        service.authListener.onSuccess(login(server.issueToken()));
        assertDecryptedCode(recorder.next(), "auth");
    }

    @Test
    public void codeServiceWithValidTokenReturnsDecryptedCode() throws Exception {
        // An expiry one hour ahead makes the issued token count as valid.
        saveToken(server.issueToken(), System.currentTimeMillis() + 3600000L);
        request(AIDLCodeService.class, 1);
        assertDecryptedCode(recorder.next(), "phone");
    }

    @Test
    public void codeServiceLoginModeConfirmDeliversCodeAndCancelAnswers80405() throws Exception {
        saveToken(server.issueToken(), System.currentTimeMillis() + 3600000L);
        request(AIDLCodeService.class, 2);
        // Mode 2 opens a confirm screen instead of answering at once. The test then builds that
        // screen from the started Intent and presses its buttons.
        Intent confirmScreen = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AuthLoginActivity.class.getName(), confirmScreen.getComponent().getClassName());
        AuthLoginActivity activity = Robolectric.buildActivity(AuthLoginActivity.class, confirmScreen).setup().get();
        activity.findViewById(R.id.bt_auth_login_confirm).performClick();
        assertTrue(activity.isFinishing());
        assertDecryptedCode(recorder.next(), "phone");

        // A second request on a new service instance. Cancelling on its screen must answer 80405
        // on the same shared recorder.
        request(AIDLCodeService.class, 2);
        confirmScreen = Shadows.shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(AuthLoginActivity.class, confirmScreen).setup().get();
        activity.findViewById(R.id.bt_auth_login_cancel).performClick();
        String answer = recorder.next();
        assertTrue(answer, answer.startsWith("error:"));
        assertEquals(80405, result(answer));
    }

    @Test
    public void twoClientsAtOnceEachGetTheirOwnAnswer() throws Exception {
        saveToken(server.issueToken(), System.currentTimeMillis() + 3600000L);
        // Each service gets one binder and two recorders, and both requests are sent before either
        // answer is read.
        for (Class<? extends Service> type : Arrays.asList(AIDLCodeService.class, AIDLLoginCodeService.class, AIDLTokenService.class)) {
            IBinder binder = Robolectric.buildService(type).create().get().onBind(new Intent());
            Recorder first = new Recorder();
            Recorder second = new Recorder();
            send(binder, 1, first);
            send(binder, 1, second);
            assertEquals(type.getSimpleName(), 0, result(first.next()));
            assertEquals(type.getSimpleName(), 0, result(second.next()));
            // No further answer on the second recorder within half a second shows that the first
            // client's answer did not reach it as well.
            assertNull(second.results.poll(500, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    public void codeServiceWithExpiredTokenOpensLogin() throws Exception {
        // An expiry of 1 lies in the past, so the token counts as expired even though the server
        // issued it.
        saveToken(server.issueToken(), 1L);
        request(AIDLCodeService.class, 1);
        assertEquals(AUTH_ACTIVITY, nextStartedActivity());
    }

    @Test
    public void loginCodeServiceWithoutTokenAnswers80403() throws Exception {
        saveToken("", -1L);
        request(AIDLLoginCodeService.class, 2);
        String answer = recorder.next();
        assertEquals(80403, result(answer));
        // Unlike the other two services, the login-code service answers 80403 without starting the
        // login screen.
        assertEquals(null, nextStartedActivity());
    }

    @Test
    public void loginCodeServiceWithValidTokenReturnsDecryptedCode() throws Exception {
        saveToken(server.issueToken(), System.currentTimeMillis() + 3600000L);
        request(AIDLLoginCodeService.class, 1);
        assertDecryptedCode(recorder.next(), "phone");
    }

    @Test
    public void tokenServiceWithoutTokenAnswers80403ThenDeliversTokenAfterLogin() throws Exception {
        saveToken("", -1L);
        AIDLTokenService service = request(AIDLTokenService.class, 1);
        String answer = recorder.next();
        assertTrue(answer, answer.startsWith("error:"));
        assertEquals(80403, result(answer));
        assertEquals(AUTH_ACTIVITY, nextStartedActivity());

        // Once the login completes, the service sends the token on onTokenResult with result 0.
        service.authListener.onSuccess(login(server.issueToken()));
        answer = recorder.next();
        assertTrue(answer, answer.startsWith("token:"));
        assertEquals(0, result(answer));
    }

    @Test
    public void tokenServiceWithValidTokenReturnsToken() throws Exception {
        String token = server.issueToken();
        saveToken(token, System.currentTimeMillis() + 3600000L);
        request(AIDLTokenService.class, 1);
        String answer = recorder.next();
        assertTrue(answer, answer.startsWith("token:"));
        JSONObject reply = new JSONObject(answer.substring("token:".length()));
        assertEquals(0, reply.getInt("result"));
        assertEquals(token, reply.getString("accessToken"));
        // The scope in the reply equals the app id that was written into the request parcel.
        assertEquals("YOUR_APP_ID", reply.getString("scope"));
    }

    @Test
    public void tokenServiceWithExpiredTokenOpensLogin() throws Exception {
        saveToken(server.issueToken(), 1L);
        request(AIDLTokenService.class, 1);
        assertEquals(AUTH_ACTIVITY, nextStartedActivity());
    }

    @Test
    public void tokenServiceWithServerStoppedAnswers80401() throws Exception {
        saveToken(server.issueToken(), System.currentTimeMillis() + 3600000L);
        // A second stub server is started and stopped at once before the request. The token
        // service must then answer 80401 instead of a token.
        AccountServerStub.start("13300000000").stop();
        request(AIDLTokenService.class, 1);
        assertEquals(80401, result(recorder.next()));
    }
}
