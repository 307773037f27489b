/*
 * Plain mutable holder whose fields start at Java defaults, so a responseCode of 0 means no
 * response was recorded.
 */
package cn.com.chinatelecom.account.lib.app.http;

/**
 * The result of HttpHelper.doPost: the HTTP response code, the body, the gw_auth cookie value
 * (read only for zhengwuSetCookie), a token field, and the error text of a failed request.
 */
public class PostResult {
    public int responseCode;
    public String body;
    public String authCode;
    public String token;
    public String error;
}
