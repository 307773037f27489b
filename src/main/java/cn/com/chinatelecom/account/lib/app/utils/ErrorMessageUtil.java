/*
 * Maps both negative and positive result codes to fixed messages held in a static SparseArray that
 * is filled once when the class loads. It also serializes a code and a message into the small JSON
 * error body that a request without a response gets.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.util.SparseArray;

import org.json.JSONObject;

/**
 * Messages for the SDK's result codes, and the JSON error body HttpHelper stores.
 */
public class ErrorMessageUtil {

    /**
     * Keyed by a plain int without boxing. The static block fills it and nothing writes to it
     * afterwards.
     */
    private static final SparseArray<String> MESSAGES = new SparseArray<>();

    static {
        MESSAGES.put(0, "成功");
        MESSAGES.put(-7002, "用户取消登录");
        MESSAGES.put(-7005, "登录失败");
        MESSAGES.put(-7999, "未知错误");
        MESSAGES.put(-7999001, "资源校验失败");
        MESSAGES.put(-8000, "请求网络异常");
        MESSAGES.put(-8100, "无网络连接");
        MESSAGES.put(-8102, "登录结果解析失败");
        MESSAGES.put(-710001, "登录结果解密失败");
        MESSAGES.put(-730001, "参数校验失败");
        MESSAGES.put(80001, "请求网络异常");
        MESSAGES.put(80002, "响应码错误");
        MESSAGES.put(80003, "无网络连接");
        MESSAGES.put(80005, "Socket超时异常");
        MESSAGES.put(80006, "域名解析异常");
        MESSAGES.put(80007, "IO异常");
    }

    public static String getMessage(int code) {
        String msg = MESSAGES.get(code);
        // A code with no entry, such as 12345, gets the -7999 message, so the result is never
        // null.
        return msg == null ? MESSAGES.get(-7999) : msg;
    }

    /** {"result":code,"msg":msg} as text. */
    public static String build(int code, String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("result", code);
            json.put("msg", msg);
            return json.toString();
        } catch (Exception e) {
            // When the JSON can't be built the body is "", never null.
            return "";
        }
    }
}
