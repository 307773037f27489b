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

	public static Object invokeMethod(Object serviceObj, Object defultValue,Method method, Object... args) {
		if (null == method) {
			return defultValue;
		}
		try {
			Object obj = method.invoke(serviceObj, args);
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			return defultValue;
		}
	}

	public static Method findMethod(Class<?> serviceCls, String methodName,Class<?>... args) {
		try {
			if(null == serviceCls || TextUtils.isEmpty( methodName)){
				return null;
			}
			Method method = serviceCls.getMethod(methodName, args);
			return method;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
