/*
 * Extends a WebView's default user agent with the parameters from ResourceApi, each written as a
 * space-prefixed key/value token.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;

import cn.com.chinatelecom.account.lib.base.request.ResourceApi;

import java.util.Map;

public class UserAgentUtils {
	/**
	 * 获取UserAgent
	 */
	public static String getUserAgent(Context context, WebSettings settings) {
		Map<String, String> params = ResourceApi.getParams(context);
		// For example, the map {a:"1"} turns "UA" into "UA a/1"; a null or empty map leaves the
		// user agent unchanged.
		return settings.getUserAgentString() + buildParamString(params, "/");
	}


	/**
	 * 将参数拼接为“ key/value”形式的字符串，split为空时默认为“/”
	 */
	public static String buildParamString(Map<String, String> map, String split) {
		StringBuilder buffer = new StringBuilder();
		if (map != null && !map.isEmpty()) {
			if (TextUtils.isEmpty(split)) {
				split = "/";
			}
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// Entries appear in the map's own iteration order, and a null value prints as
				// "null".
				buffer.append(" ").append(entry.getKey()).append(split).append(entry.getValue());
			}
		}
		return buffer.toString();
	}
}
