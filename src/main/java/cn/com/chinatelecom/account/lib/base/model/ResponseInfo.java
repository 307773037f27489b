/*
 * A plain holder with public fields for ResponseParser to fill. needRetry starts as false and the
 * strings start as null.
 */
package cn.com.chinatelecom.account.lib.base.model;

/**
 * What ResponseParser reads from a response's headers.
 */
public class ResponseInfo {
    public String authCode;
    public String token;
    public boolean needRetry;
    public String redirectFlag;
    public String traceInfo;
}
