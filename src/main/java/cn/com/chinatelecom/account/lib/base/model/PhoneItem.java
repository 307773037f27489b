package cn.com.chinatelecom.account.lib.base.model;

/**
 * Plain data holder. All four fields start null.
 */
public class PhoneItem {

    public String name;
    public String value;
    public String key;
    public String extra;

}
