/*
 * Static reflection helpers that catch every exception, print its stack trace and return null or a
 * caller-supplied default, so callers test the result for null instead of catching anything.
 */
package cn.com.chinatelecom.account.lib.base.ui;

import android.text.TextUtils;

import java.lang.reflect.Method;

public final class ReflectUtils {

	public static Class<?> loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns defaultValue when method is null or the call throws; serviceObj is the receiver,
	 * which invoke ignores for a static method.
	 */
	public static Object invokeMethod(Object serviceObj, Object defaultValue,Method method, Object... args) {
		if (null == method) {
			return defaultValue;
		}
		try {
			return method.invoke(serviceObj, args);
		} catch (Exception e) {
			e.printStackTrace();
			return defaultValue;
		}
	}

	public static Method findMethod(Class<?> serviceCls, String methodName,Class<?>... args) {
		try {
			if(null == serviceCls || TextUtils.isEmpty( methodName)){
				return null;
			}
			return serviceCls.getMethod(methodName, args);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
