/*
 * Holds a cookie request's response code, raw JSON reply, result code and message; both codes
 * start at -1.
 */
package cn.com.chinatelecom.account.lib.base.entities;

public class GetCookieResponseInfo {
    /**
     * 请求返回结果
     */
     public int responseCode = -1;

     /**
      * 返回的数据json String
      */
     public String respnseInfo;

     /**
      * 返回码
      */
     public int result = -1;
     /**
      * 返回信息
      */
     public String msg;

}
