/*
 * One-method callback that gets the reply as raw, unparsed text.
 */
package cn.com.chinatelecom.account.lib.app.helper.listener;

/**
 * Receives the server's reply to CtAuth.getPreCode, as JSON text.
 */
public interface PreCodeListener {

    void onResult(String result);
}
