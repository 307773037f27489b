/*
 * Contract for a login screen's outcome: ResultCallbacks calls exactly one method per result,
 * chosen by customDeal and the result code.
 */
package cn.com.chinatelecom.account.lib.app.helper.listener;

import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;

/**
 * Receives the result of a login screen opened through CtAuth.
 */
public interface AuthResultListener {

    void onSuccess(AuthResultModel authResultModel);

    void onFail(AuthResultModel authResultModel);

    void onCustomDeal(int resultCode, String msg);
}
