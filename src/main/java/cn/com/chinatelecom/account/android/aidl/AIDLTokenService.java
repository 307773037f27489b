/*
 * Hands tokens to other apps through a bound AIDL interface. requestToken records the caller's
 * callback and appId in fields, then branches on the stored access token. With no token it reports
 * an error, first opening the auth screen in MODE_OPEN_AUTH. An expired token opens the auth
 * screen, and a valid one fetches a token on a worker thread. When auth succeeds, authListener
 * stores the new token and its expiry, then reuses the recorded callback and scope to fetch. Those
 * fields hold only the most recent requester, so overlapping requests from two clients share them.
 */
package cn.com.chinatelecom.account.android.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.com.chinatelecom.account.android.CallbackAidlInterface;
import cn.com.chinatelecom.account.android.GetTokenInterface;
import cn.com.chinatelecom.account.android.util.AccountUtils;
import cn.com.chinatelecom.account.android.util.TokenResponseParser;
import cn.com.chinatelecom.account.android.util.TokenStore;
import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.auth.CtAuth;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.base.entities.GetTokenResponseInfo;

import java.net.HttpURLConnection;

/**
 * 通过AIDL向其他应用提供token
 */

public class AIDLTokenService extends Service {

    /**
     * Values of requestToken's mode argument; only MODE_OPEN_AUTH is tested there.
     */
    public final int MODE_OPEN_AUTH = 1;
    public final int MODE_LOGIN = 2;

    /**
     * Every requesting callback is registered here, so a repeat request registers the same binder
     * again, and RemoteCallbackList ignores the duplicate.
     */
    RemoteCallbackList<CallbackAidlInterface> callbacks = new RemoteCallbackList<>();

    private TokenStore tokenStore = new TokenStore();
    private String scope;
    /**
     * Static, so the latest auth result outlives the service instance; onSuccess and onFail write
     * it only when they get a non-null model.
     */
    public static AuthResultModel lastAuthResult;

    AuthResultListener authListener = new AuthResultListener() {

        // Neither this nor onFail notifies the waiting client; only onSuccess goes on to fetch a
        // token.
        @Override
        public void onCustomDeal(int resultCode, String msg) {
            AccountUtils.sendFinishCloseAppBroadcast(getBaseContext());
        }

        @Override
        public void onFail(AuthResultModel infos) {
            if (infos != null) {
                lastAuthResult = infos;
            }
            AccountUtils.sendFinishCloseAppBroadcast(getBaseContext());
        }

        @Override
        public void onSuccess(AuthResultModel authInfos) {
            if (authInfos != null) {
                lastAuthResult = authInfos;
                tokenStore.saveAccessToken(getApplicationContext(), authInfos.accessToken);
                // Expiry is timeStamp plus atExpiresIn times 1000, so 3600 adds 3,600,000;
                // requestToken compares it with System.currentTimeMillis, so timeStamp is taken as
                // milliseconds.
                tokenStore.saveTokenTimeOut(getApplicationContext(), authInfos.timeStamp + authInfos.atExpiresIn * 1000);
                AccountUtils.addAccount(getApplicationContext(), authInfos.desenPhone);
                AccountUtils.sendSettingsLoginAction(getApplicationContext());
            }
            // Uses the callback and scope fields recorded by the request that opened the auth
            // screen; a null model still triggers the fetch with whatever token is stored.
            callbacks.register(callback);
            requestTokenByToken(callback, scope);
            AccountUtils.sendFinishCloseAppBroadcast(getBaseContext());
        }
    };

    /**
     * 在工作线程用已保存的accessToken获取token，结果通过onTokenResult返回给发起请求的client
     */
    private void requestTokenByToken(final CallbackAidlInterface callback, final String scope) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This is a network call, hence the worker thread; the client gets the result
                    // through its callback, not a return value.
                    GetTokenResponseInfo tokenResult = CtAuth.getInstance().getTokenByToken(getApplicationContext(), "YOUR_APP_ID", "YOUR_APP_SECRET", tokenStore.getAccessToken(getApplicationContext()), scope);
                    tokenResult = TokenResponseParser.parseTokenResponse(tokenResult, tokenResult.respnseInfo);
                    // Any non-200 response reaches the client as the fixed 80401 error JSON
                    // instead of the server's body.
                    if (tokenResult.responseCode != HttpURLConnection.HTTP_OK) {
                        callback.onTokenResult("{\"result\":\"80401\",\"msg\":\"Network request error\"}");
                    } else {
                        callback.onTokenResult(tokenResult.respnseInfo);
                    }
                } catch (RemoteException e) {
                    // Only RemoteException is caught, which is thrown when the client's process
                    // has gone; the result is then dropped.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private final GetTokenInterface.GetTokenStub binder = new GetTokenInterface.GetTokenStub() {

        @Override
        public void registerCallback(CallbackAidlInterface registCallback) {
            callbacks.register(registCallback);
        }

        @Override
        public void requestToken(String appId, String appKey, int mode, CallbackAidlInterface callback) {
            // Recorded for authListener, which has no other way to reach this client once the auth
            // screen finishes.
            AIDLTokenService.this.callback = callback;
            AIDLTokenService.this.scope = appId;
            AIDLTokenService.this.callbacks.register(AIDLTokenService.this.callback);

            // Three cases follow: an empty token, a stored timeout earlier than now, or a valid
            // token, which goes straight to requestTokenByToken with appId as the scope.
            String accessToken = tokenStore.getAccessToken(getApplicationContext());
            //判断token是否存在
            if (TextUtils.isEmpty(accessToken)) {
                try {
                    if (mode == MODE_OPEN_AUTH) {
                        //跳转授权界面
                        CtAuth.getInstance().openAuthActivity(getBaseContext(), authListener);
                    }
                    // Sent in both modes, so in MODE_OPEN_AUTH the client gets 80403 at once while
                    // the auth screen is open, and later gets a token through onTokenResult if
                    // auth succeeds.
                    callback.onErrorResult("{\"result\":\"80403\",\"msg\":\"No token information\"}");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if (tokenStore.getTokenTimeOut(getApplicationContext()) < System.currentTimeMillis()) {
                //token过期，跳转授权页面
                CtAuth.getInstance().openAuthActivity(getBaseContext(), authListener);
            } else {
                requestTokenByToken(callback, appId);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The last requester's callback; requestToken writes it on a binder thread and authListener
     * reads it.
     */
    CallbackAidlInterface callback;
}
