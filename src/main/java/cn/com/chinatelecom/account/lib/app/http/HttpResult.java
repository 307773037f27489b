/*
 * Plain mutable result; code starts at -1, so a result that was never filled in doesn't read as
 * success (0).
 */
package cn.com.chinatelecom.account.lib.app.http;

/**
 * The result of HttpHelper.performRequest: code 0 on a 200, the body (or an error JSON), the
 * authorization header and whether the caller should retry.
 */
public class HttpResult {
    public int code = -1;
    public int status;
    public String body;
    public String authCode;
    public boolean needRetry;
}
