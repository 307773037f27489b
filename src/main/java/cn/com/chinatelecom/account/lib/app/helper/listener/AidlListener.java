/*
 * Callback contract that hands a GetTokenResponseInfo to one method on success and another on
 * failure.
 */
package cn.com.chinatelecom.account.lib.app.helper.listener;

import cn.com.chinatelecom.account.lib.base.entities.GetTokenResponseInfo;

public interface AidlListener {

    void onSuccess(GetTokenResponseInfo response);

    void onFail(GetTokenResponseInfo res);

}
