/*
 * Holds a result code and message, preset to -7999 and its message.
 */
package cn.com.chinatelecom.account.lib.base.entities;

import cn.com.chinatelecom.account.lib.app.utils.ErrorMessageUtil;

public class BaseResModel {
    public int result = -7999;
    public String msg = ErrorMessageUtil.getMessage(-7999);
}
