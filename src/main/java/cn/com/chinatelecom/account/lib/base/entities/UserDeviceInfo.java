/*
 * Plain public-field record, one per bound device. userId is numeric while createTime stays as the
 * server's string.
 */
package cn.com.chinatelecom.account.lib.base.entities;

/**
 * One device bound to a user.
 */
public class UserDeviceInfo {
    public long userId;
    public String deviceId;
    public String deviceSrc;
    public String imei;
    public String mobileBrand;
    public String mobileModel;
    public String operateSystem;
    public String brower;
    public String createTime;
}
