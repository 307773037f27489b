package cn.com.chinatelecom.account.lib.base.model;

/**
 * A resource package entry of the server's list. All four fields start null.
 */
public class PhoneItem {

    public String resourceUrl;
    public String version;
    public String md5;
    public String resourceType;

}
