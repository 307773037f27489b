/*
 * Bound service that hands other apps a code derived from the locally stored access token, through
 * an AIDL binder. requestGetCode saves appId, mode and the caller's callback in fields, then
 * branches. With no token it reports 80403, and in mode 1 it also opens the CtAuth authorization
 * screen. With an expired token it opens authorization. With a valid token it either launches
 * AuthLoginActivity for confirmation (mode 2) or exchanges the token on a background thread.
 * authListener handles the authorization outcome and authStateListener handles the confirmation
 * outcome; every reply goes through the single callback field, so a newer request redirects
 * replies meant for an earlier one.
 */
package cn.com.chinatelecom.account.android.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.com.chinatelecom.account.android.CallbackAidlInterface;
import cn.com.chinatelecom.account.android.GetCodeInterface;
import cn.com.chinatelecom.account.android.auth.AuthCallback;
import cn.com.chinatelecom.account.android.auth.AuthLoginActivity;
import cn.com.chinatelecom.account.android.auth.AuthManager;
import cn.com.chinatelecom.account.android.util.AccountUtils;
import cn.com.chinatelecom.account.android.util.CryptoUtil;
import cn.com.chinatelecom.account.android.util.TokenResponseParser;
import cn.com.chinatelecom.account.android.util.TokenStore;
import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.auth.CtAuth;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.base.entities.GetTokenResponseInfo;

import java.net.HttpURLConnection;

/**
 * 通过AIDL向其他应用提供授权码
 */

public class AIDLCodeService extends Service {
    /**
     * Set by requestGetCode and read later by authListener.onSuccess, so they always hold the most
     * recent request's values rather than those of the request that started the authorization.
     */
    private String appId;
    private int authMode;
    /**
     * Compared with the mode argument: in mode 1 a missing token opens the authorization screen,
     * and in mode 2 a valid token goes through the confirmation activity.
     */
    public final int MODE_OPEN_AUTH = 1;
    public final int MODE_LOGIN = 2;

    /**
     * Every callback passed in is registered here, but replies are sent straight to the callback
     * field, not by iterating this list.
     */
    RemoteCallbackList<CallbackAidlInterface> callbacks = new RemoteCallbackList<>();

    private TokenStore tokenStore = new TokenStore();

    /**
     * Static, so it is shared by all instances; it keeps the last non-null result, which onFail
     * reports when it is handed null.
     */
    public static AuthResultModel lastAuthResult;

    /**
     * Receives the result of CtAuth.openAuthActivity; every branch ends by broadcasting the close
     * request.
     */
    AuthResultListener authListener = new AuthResultListener() {

        @Override
        public void onCustomDeal(int resultCode, String msg) {

            try {
                // Forwards the library's code and message to the caller as a small JSON object
                // with the code quoted as a string.
                callback.onTokenResult("{\"result\":\"" + resultCode + "\",\"msg\":\"" + msg + "\"}");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            AccountUtils.sendFinishCloseAppBroadcast(getBaseContext());
        }

        @Override
        public void onFail(AuthResultModel infos) {
            // A null infos keeps the earlier lastAuthResult, so the reply repeats the previous
            // result and message.
            if (infos != null) {
                lastAuthResult = infos;
            }

            try {
                callbacks.register(callback);
                callback.onTokenResult("{\"result\":\"" + lastAuthResult.result + "\",\"msg\":\"" + lastAuthResult.msg + "\"}");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            AccountUtils.sendFinishCloseAppBroadcast(getBaseContext());
        }

        @Override
        public void onSuccess(AuthResultModel authInfos) {

            if (authInfos != null) {
                lastAuthResult = authInfos;
                tokenStore.saveAccessToken(getApplicationContext(), authInfos.accessToken);
                // The expiry is an absolute millisecond time: a timeStamp of 1,000,000 with
                // atExpiresIn 3600 gives 1,000,000 + 3,600,000 = 4,600,000, which requestGetCode
                // compares with System.currentTimeMillis.
                tokenStore.saveTokenTimeOut(getApplicationContext(), authInfos.timeStamp + authInfos.atExpiresIn * 1000);
                AccountUtils.addAccount(getApplicationContext(), authInfos.desenPhone);
                AccountUtils.sendSettingsLoginAction(getApplicationContext());
            }
            callbacks.register(callback);
            // A fresh token still needs user confirmation in mode 2, so the exchange is deferred
            // to authStateListener.onConfirm.
            if (authMode == MODE_LOGIN) {
                Intent intent = new Intent(getBaseContext(), AuthLoginActivity.class);
                intent.putExtra("appId", appId);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Routes the activity's confirm and cancel outcomes back to authStateListener
                // through the AuthManager singleton.
                AuthManager.getInstance().setAuthCallback(authStateListener);
            } else {
                // Unlike the other exchange paths, this one runs on the thread that delivered
                // onSuccess rather than on a new thread.
                try {
                    //将accessToken获取authorCode
                    GetTokenResponseInfo authorResult = CtAuth.getInstance().getTokenCodeByToken(getApplicationContext(), "YOUR_APP_ID",
                        "YOUR_APP_SECRET", tokenStore.getAccessToken(getApplicationContext()), "YOUR_APP_ID");

                    // The parser overwrites result, accessToken, msg and data from the response
                    // JSON; responseCode and randomKey keep the values returned by the call.
                    authorResult = TokenResponseParser.parseTokenResponse(authorResult, authorResult.respnseInfo);
                    try {
                        // A decryption failure is only logged, so tokenCode keeps its previous
                        // value and the emptiness check below decides the reply.
                        authorResult.tokenCode = CryptoUtil.decrypt(authorResult.data, authorResult.randomKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reply order: a non-200 HTTP status gives 80401, a non-zero result forwards
                    // the raw response, an empty code gives 80406, and otherwise onAuthCallback
                    // receives the response JSON with the decrypted code appended directly after
                    // it.
                    if (authorResult.responseCode != HttpURLConnection.HTTP_OK) {
                        callback.onTokenResult("{\"result\":\"80401\",\"msg\":\"Network request error\"}");
                    } else {

                        if (authorResult.result != 0) {
                            callback.onTokenResult(authorResult.respnseInfo);
                        } else {
                            if (!TextUtils.isEmpty(authorResult.tokenCode)) {
                                callback.onAuthCallback(authorResult.respnseInfo + authorResult.tokenCode);
                            } else {
                                callback.onTokenResult("{\"result\":\"80406\",\"msg\":\"Failed to parse code\"}");
                            }
                        }
                    }
                } catch (Exception authorErrorException) {
                    // Any exception here, including a null response, is reported to the caller as
                    // 80406.
                    authorErrorException.printStackTrace();
                    try {
                        callback.onTokenResult("{\"result\":\"80406\",\"msg\":\"Failed to parse code\"}");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Both broadcasts are sent in either mode, after the confirmation activity has been
            // started or the exchange has finished.
            AccountUtils.sendSettingsLoginAction(getBaseContext());
            AccountUtils.sendFinishCloseAppBroadcast(getBaseContext());
        }
    };

    /**
     * Receives the outcome of AuthLoginActivity, registered in mode 2.
     */
    AuthCallback authStateListener = new AuthCallback() {
        @Override
        public void onConfirm() {
            // The exchange runs on a new thread, so onConfirm returns at once and the reply
            // arrives later.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        //将accessToken获取authorCode
                        GetTokenResponseInfo authorResult = CtAuth.getInstance().getTokenCodeByToken(getApplicationContext(), "YOUR_APP_ID", "YOUR_APP_SECRET", tokenStore.getAccessToken(getApplicationContext()), "YOUR_APP_ID");
                        authorResult = TokenResponseParser.parseTokenResponse(authorResult, authorResult.respnseInfo);
                        try {
                            authorResult.tokenCode = CryptoUtil.decrypt(authorResult.data, authorResult.randomKey);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (authorResult.responseCode != HttpURLConnection.HTTP_OK) {
                            callback.onTokenResult("{\"result\":\"80401\",\"msg\":\"Network request error\"}");
                        } else {
                            if (authorResult.result != 0) {
                                // The caller gets the error immediately, while the reopened
                                // authorization later drives authListener.onSuccess, which in mode
                                // 2 shows the confirmation activity again.
                                if (authorResult.result == -67) {
                                    //表示需要授权，再走一遍授权流程
                                    CtAuth.getInstance().openAuthActivity(getBaseContext(), authListener);
                                    callback.onErrorResult(authorResult.respnseInfo);
                                } else {
                                    callback.onTokenResult(authorResult.respnseInfo);
                                }
                            } else {
                                if (!TextUtils.isEmpty(authorResult.tokenCode)) {
                                    // Success here is delivered through onPhoneResult, whereas the
                                    // direct exchange in authListener uses onAuthCallback.
                                    callback.onPhoneResult(authorResult.respnseInfo+authorResult.tokenCode);
                                } else {
                                    callback.onTokenResult("{\"result\":\"80406\",\"msg\":\"Failed to parse code\"}");
                                }
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        public void onCancel() {
            try {
                // Cancelling confirmation reports 80405 through onErrorResult and does not touch
                // the stored token.
                callback.onErrorResult("{\"result\":\"80405\",\"msg\":\"Failed to authorize\"}");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The one stub returned to every client, so all bound clients share the fields above.
     */
    private final GetCodeInterface.GetCodeStub binder = new GetCodeInterface.GetCodeStub() {

        @Override
        public void registerCallback(CallbackAidlInterface registCallback) {
            // Only adds the callback to the list; it does not replace the callback field, so it
            // gets no replies.
            callbacks.register(registCallback);
        }

        @Override
        public void requestGetCode(String appId, String appKey, int mode, CallbackAidlInterface callback) {
            AIDLCodeService.this.appId = appId;
            AIDLCodeService.this.authMode = mode;
            // Replaces the shared target of every reply, including replies for requests still in
            // flight.
            AIDLCodeService.this.callback = callback;

            AIDLCodeService.this.callbacks.register(AIDLCodeService.this.callback);

            String accessToken = tokenStore.getAccessToken(getApplicationContext());
            //判断token是否存在
            if (TextUtils.isEmpty(accessToken)) {
                try {
                    if (mode == MODE_OPEN_AUTH) {
                        //跳转授权界面
                        CtAuth.getInstance().openAuthActivity(getBaseContext(), authListener);
                    }

                    // 80403 is sent even when the authorization screen was opened; the real
                    // outcome arrives later through authListener.
                    callback.onErrorResult("{\"result\":\"80403\",\"msg\":\"No token information\"}");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            } else {
                //判读token是否有效
                long tokenTimeout = tokenStore.getTokenTimeOut(getApplicationContext());
                // tokenTimeOut defaults to -1 when it was never saved, so -1 < now and such a
                // token counts as expired.
                if (tokenTimeout < System.currentTimeMillis()) {
                    //跳转授权页面
                    CtAuth.getInstance().openAuthActivity(getBaseContext(), authListener);
                } else {
                    if (mode == MODE_LOGIN) {
                        Intent intent = new Intent(getBaseContext(), AuthLoginActivity.class);
                        intent.putExtra("appId", appId);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        AuthManager.getInstance().setAuthCallback(authStateListener);
                    } else {
                        // Every mode other than 2 ends up here, including values other than 1 and
                        // 2.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    //将accessToken获取authorCode
                                    GetTokenResponseInfo authorResult = CtAuth.getInstance().getTokenCodeByToken(getApplicationContext(), "YOUR_APP_ID", "YOUR_APP_SECRET", tokenStore.getAccessToken(getApplicationContext()), "YOUR_APP_ID");
                                    authorResult = TokenResponseParser.parseTokenResponse(authorResult, authorResult.respnseInfo);
                                    try {
                                        authorResult.tokenCode = CryptoUtil.decrypt(authorResult.data, authorResult.randomKey);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (authorResult.responseCode != HttpURLConnection.HTTP_OK) {
                                        callback.onTokenResult("{\"result\":\"80401\",\"msg\":\"Network request error\"}");
                                    } else {

                                        if (authorResult.result != 0) {
                                            if (authorResult.result == -67) {
                                                // Only mode 1 reopens authorization; any other mode
                                                // just receives the -67 response through
                                                // onErrorResult.
                                                if (mode == MODE_OPEN_AUTH) {
                                                    //表示需要授权，再走一遍授权流程
                                                    CtAuth.getInstance().openAuthActivity(getBaseContext(), authListener);
                                                }
                                                callback.onErrorResult(authorResult.respnseInfo);
                                            } else {
                                                callback.onTokenResult(authorResult.respnseInfo);
                                            }
                                        } else {
                                            if (!TextUtils.isEmpty(authorResult.tokenCode)) {
                                                callback.onPhoneResult(authorResult.respnseInfo+authorResult.tokenCode);
                                            } else {
                                                callback.onTokenResult("{\"result\":\"80406\",\"msg\":\"Failed to parse code\"}");
                                            }
                                        }
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same binder for every bind, so clients share the appId, mode and callback
        // state.
        return binder;
    }

    CallbackAidlInterface callback;
}
