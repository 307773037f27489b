/*
 * Static slot for the current login screen's listener. onResult takes the listener out and sends
 * it at most one result.
 */
package cn.com.chinatelecom.account.lib.app.helper.callback;

import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;

/**
 * Holds the listener of the login screen that is open and delivers its one result.
 */
public class ResultCallbacks {

    private static AuthResultListener authResultListener;

    public static void setAuthResultListener(AuthResultListener listener) {
        authResultListener = listener;
    }

    public static AuthResultListener getAuthResultListener() {
        return authResultListener;
    }

    /**
     * Result 0 goes to onSuccess, any other to onFail; with customDeal set, the model's result
     * and msg go to onCustomDeal instead. The listener is released after one result.
     */
    public static void onResult(AuthResultModel model, boolean customDeal) {
        AuthResultListener listener = authResultListener;
        // Cleared before dispatch, so a second result is dropped, and a listener that opens
        // another screen can register again without being wiped.
        authResultListener = null;
        // A null model still clears the listener, so that screen's result never reaches it.
        if (listener == null || model == null) {
            return;
        }
        if (customDeal) {
            listener.onCustomDeal(model.result, model.msg);
        } else if (model.result == 0) {
            listener.onSuccess(model);
        } else {
            listener.onFail(model);
        }
    }

    public static void onResult(AuthResultModel model) {
        onResult(model, false);
    }
}
