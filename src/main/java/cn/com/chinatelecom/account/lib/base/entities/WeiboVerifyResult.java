/*
 * Holds the weiboVerify result as public fields on BaseResModel. The two expiry fields pair with
 * accessToken and refreshToken.
 */
package cn.com.chinatelecom.account.lib.base.entities;

/**
 * The server's check of a social-login token, with the account's tokens when it passed.
 */
public class WeiboVerifyResult extends BaseResModel {
    public String accessToken;
    public long atExpiresIn;
    public String refreshToken;
    public long rfExpiresIn;
    public String mobile;
    public String userId;
}
