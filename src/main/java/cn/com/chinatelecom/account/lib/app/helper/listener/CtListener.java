/*
 * One-method callback that gets its result as a parsed org.json object.
 */
package cn.com.chinatelecom.account.lib.app.helper.listener;

import org.json.JSONObject;

/**
 * Receives the result of the user centre and QR-code screens.
 */
public interface CtListener {

    void onCallBack(JSONObject result);
}
