/*
 * Holds a weChatCodeVerify or weChatTokenVerify result. Besides the account's tokens and their
 * expiries it carries weChatOpenId and weChatToken.
 */
package cn.com.chinatelecom.account.lib.base.entities;

/**
 * The server's check of a WeChat code or token, with the account's tokens when it passed.
 */
public class WeChatVerifyResult extends BaseResModel {
    public String accessToken;
    public long atExpiresIn;
    public String refreshToken;
    public long rfExpiresIn;
    public String mobile;
    public String userId;
    public String weChatOpenId;
    public String weChatToken;
}
