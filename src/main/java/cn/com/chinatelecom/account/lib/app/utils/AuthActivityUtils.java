/*
 * Static helpers for the auth login screens, built around a WebView page. initDataJsonObject
 * builds the JSON config string for that page from manifest metadata, device info, an optional
 * cached access code and the static biometry and start flags; those flags are read at call time,
 * so their setters must run first to be reflected. Server replies pass through parseDataString,
 * then parseRedirectUrl, then parseUrlParams, which together turn a "returnParas" query string,
 * possibly with an encrypted "paras" part, into a JSONObject. jsCallBack sends results back to the
 * page on the main thread. First-login state lives in SharedPrefs under one global key plus
 * per-number keys.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.com.chinatelecom.account.lib.app.crypto.AppKeyProvider;
import cn.com.chinatelecom.account.lib.app.crypto.DateParser;
import cn.com.chinatelecom.account.lib.app.security.XXTea;
import cn.com.chinatelecom.account.lib.app.storage.SharedPrefs;
import cn.com.chinatelecom.account.lib.base.model.AuthResponse;
import cn.com.chinatelecom.account.lib.base.model.CodeInfo;
import cn.com.chinatelecom.account.lib.base.ui.AuthActivity;
import cn.com.chinatelecom.account.lib.mini.ui.MiniAuthActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivityUtils {
	private static final String TAG = "AuthActivityUtils";
	/**
	 * Created lazily by jsCallBack on the main looper and shared by every later call.
	 */
	private static Handler mHandler;
	/**
	 * Holds the last value read by getLoginWay; if a read fails, the previous value, initially "",
	 * is returned.
	 */
	private static String mLoginWay = "";
	private static String miniLoginWay = "";
	/**
	 * These Boolean fields are unboxed by their getters, so the setters must not be given null or
	 * the getters will throw.
	 */
	private static Boolean mIsBiometrySupported = false;
	private static Boolean mIsBiometryEnabled = false;
	private static Boolean mIsInStart = false;
	private static int mIsSetup = 1;

	/**
	 * Derives the key by passing skey through DateParser.parse and then toKey, and decodes the
	 * text as UTF-8. Any failure returns null, so callers must check for it.
	 */
	public static String decryptXXTea(String base64, String skey) {
		try {
			return XXTea.decrypt(base64, "UTF-8", DateParser.toKey(
					DateParser.parse(skey)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only the query number is trimmed, so a list entry " 123" does not match "123", while the
	 * list ["123"] with the number " 123 " returns true. An empty number or a null list gives
	 * false.
	 */
	public static boolean existMobile(ArrayList<String> mobiles, String number) {
		if (TextUtils.isEmpty(number) || mobiles == null) {
			return false;
		}
		int size = mobiles.size();
		for (int index = 0; index < size; index++) {
			if (TextUtils.equals(mobiles.get(index), number.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches exactly, with no trimming, unlike existMobile.
	 */
	public static boolean existToken(ArrayList<String> tokens, String token) {
		if (TextUtils.isEmpty(token) || tokens == null) {
			return false;
		}
		int size = tokens.size();
		for (int index = 0; index < size; index++) {
			if (TextUtils.equals(tokens.get(index), token)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The global flag is true until setFirstLogin writes false. A null context gives false here,
	 * while getMobileFirstLogin gives true.
	 */
	private static Boolean getFirstLogin(Context context) {
		if (context == null) {
			return false;
		}
		return SharedPrefs.getBoolean(context, "key_sp_u_p_c",
				true);

	}

	public static boolean getIsBiometrySupported() {
		return mIsBiometrySupported;
	}


	public static int getIsSetup() {
		return mIsSetup;
	}

	/**
	 * Builds the reply object for the page; islogin is stored as the string "true" or "false".
	 * Android's JSONObject.put drops a key whose value is null, so a null mobile or msg leaves
	 * that key out.
	 */
	public static JSONObject getJsCallbackObject(int result, String status, String mobile, String msg, String networkType,
			boolean isLogin, String onlineType, String isTokenAccount) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("result", result);
			jsonObject.put("status", status);
			jsonObject.put("mobile", mobile);
			jsonObject.put("msg", msg);
			jsonObject.put("networktype", networkType);
			jsonObject.put("onlinetype", onlineType);
			jsonObject.put("islogin", Boolean.toString(isLogin));
			jsonObject.put("isTokenAccount", isTokenAccount);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Reads CTA_AUTH_LOGIN_WAY for the AuthActivity component and caches it. A missing component
	 * or a non-String value is caught, and the previously cached value is returned.
	 */
	public static String getLoginWay(Context context) {
		try {
			mLoginWay = (String) AppConfig.getMetaData(context,
					AuthActivity.class.getName(), "CTA_AUTH_LOGIN_WAY");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mLoginWay;
	}

	/**
	 * Same as getLoginWay, but for MiniAuthActivity, with its own separate cache.
	 */
	public static String getMiniLoginWay(Context context) {
		try {
			miniLoginWay = (String) AppConfig
					.getMetaData(context,
							MiniAuthActivity.class.getName(),
							"CTA_AUTH_LOGIN_WAY");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return miniLoginWay;
	}

	/**
	 * The per-number key appends the suffix that DateParser.toSuffix derives from the mobile. An
	 * empty mobile, a null context or an empty suffix all count as a first login.
	 */
	public static Boolean getMobileFirstLogin(Context context, String mobile) {
		if (TextUtils.isEmpty(mobile) || context == null) {
			return true;
		}
		String suffix = DateParser.toSuffix(mobile);
		if (TextUtils.isEmpty(suffix)) {
			return true;
		}
		return SharedPrefs.getBoolean(context, "key_sp_u_p_c" + suffix,
				true);
	}

	/**
	 * Uses "" for isShowQa and isShowOtherLogin, and reads metadata from the AuthActivity
	 * component.
	 */
	public static String initDataJsonObject(Context context, String appKey, String hasTokens,
			String deviceId, String loginMode, String modifyAccount, String tokenAccount, CodeInfo cacheCodeInfo,
			String firstLoginMode, boolean isOpenCache) {
		return initDataJsonObject(context, appKey, hasTokens, deviceId, loginMode, modifyAccount, tokenAccount, cacheCodeInfo, firstLoginMode, isOpenCache, "", "",
				AuthActivity.class.getName());
	}

	/**
	 * cName names the component whose manifest metadata is read. The context must be non-null,
	 * because getPackageName is called on it before any try block.
	 */
	public static String initDataJsonObject(Context context, String appKey, String hasTokens,
			String deviceId, String loginMode, String modifyAccount, String tokenAccount, CodeInfo cacheCodeInfo,
			String firstLoginMode, boolean isOpenCache, String isShowQa, String isShowOtherLogin,
			String cName) {
		String appName = AppConfig.getAppName(context, context.getPackageName());
		String onlineType = NetworkUtil.getOnlineType(context, isOpenCache);
		String showThirdLogin = "";
		String hideTop = "";
		String basicApp = "";
		String basicLoginTxt = "";
		String loginWay = "";
		String accountType = "";
		String simple = "";
		// The reads run in order inside one try block, so the first failure leaves every later
		// field at "". For example, a missing CTA_AUTH_BASIC_APP throws on unboxing, leaving
		// basicLoginTxt "" so the default label is used.
		try {
			loginWay = (String) AppConfig.getMetaData(context, cName, "CTA_AUTH_LOGIN_WAY");
			// simple and hidetop both mirror isInStart(), so they are always "true" or "false".
			simple = String.valueOf(isInStart());
			hideTop = String.valueOf(isInStart());
			accountType = (String) AppConfig.getMetaData(context, cName, "CTA_AUTH_ACCOUNT_TYPE");
			showThirdLogin = (String) AppConfig.getMetaData(context, cName, "CTA_AUTH_SHOW_THIRD_LOGIN");
			boolean isBasicApp = (boolean) AppConfig.getMetaData(context, cName, "CTA_AUTH_BASIC_APP");
			basicApp = isBasicApp ? "true" : "false";
			basicLoginTxt = (String) AppConfig.getMetaData(context, cName, "CTA_AUTH_BASIC_LOGIN_TXT");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Anything other than these four values, including the "" left when the metadata read
		// fails, becomes "2"; for example "zm|dm" becomes "1|2". A missing CTA_AUTH_LOGIN_WAY leaves
		// null, which throws here.
		switch (loginWay) {
			case "zm":
				loginWay = "1";
				break;
			case "dm":
				loginWay = "2";
				break;
			case "zm|dm":
				loginWay = "1|2";
				break;
			case "dm|zm":
				loginWay = "2|1";
				break;
			default:
				loginWay = "2";
				break;
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("loginway", TextUtils.isEmpty(loginWay) ? "2" : loginWay);
			// Empty metadata falls back to defaults: accounttype becomes "mobile", hidetop and
			// basicapp become "false", and basiclogintxt gets the built-in label.
			jsonObject.put("accounttype", TextUtils.isEmpty(accountType) ? "mobile" : accountType);
			jsonObject.put("networktype", DeviceStateUtil.getNetworkType(context));
			jsonObject.put("logincache", false);
			jsonObject.put("deviceid", TextUtils.isEmpty(deviceId) ? "" : deviceId);
			jsonObject.put("appkey", appKey);
			jsonObject.put("appname", appName);
			jsonObject.put("showthirdlogin", TextUtils.isEmpty(showThirdLogin) ? "" : showThirdLogin);
			jsonObject.put("hidetop", TextUtils.isEmpty(hideTop) ? "false" : hideTop);
			jsonObject.put("hasat", hasTokens);
			jsonObject.put("onlinetype", onlineType);
			jsonObject.put("basicapp", TextUtils.isEmpty(basicApp) ? "false" : basicApp);
			jsonObject.put("basiclogintxt", TextUtils.isEmpty(basicLoginTxt) ? "其他登录方式" : basicLoginTxt);
			jsonObject.put("jointway", "Android SDK");
			jsonObject.put("jointversion", "v3.8.0");
			jsonObject.put("operator", DeviceInfoUtil.getOperatorType(context));
			jsonObject.put("isShowQa", TextUtils.isEmpty(isShowQa) ? "" : isShowQa);
			jsonObject.put("isShowOtherLogin", TextUtils.isEmpty(isShowOtherLogin) ? "" : isShowOtherLogin);
			jsonObject.put("modifyAccount", modifyAccount);
			jsonObject.put("tokenAccount", tokenAccount);
			jsonObject.put("loginMode", loginMode);
			jsonObject.put("simple", simple);
			// When there is no cached code, every access-code key is still written as "", so the
			// page always finds them.
			if (cacheCodeInfo != null) {
				try {
					jsonObject.put("accessCode", cacheCodeInfo.accessCode);
					jsonObject.put("accessCodeCreateTime", cacheCodeInfo.saveTime);
					jsonObject.put("accessCodeVaildTime", cacheCodeInfo.expiredTime);
					jsonObject.put("encryptMobile", cacheCodeInfo.number);
					jsonObject.put("accessOperator", cacheCodeInfo.operatorType);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				jsonObject.put("accessCode", "");
				jsonObject.put("accessCodeCreateTime", "");
				jsonObject.put("accessCodeVaildTime", "");
				jsonObject.put("encryptMobile", "");
				jsonObject.put("accessOperator", "");
			}
			jsonObject.put("firstLoginMode", firstLoginMode);
			// Reflects the global flag; it changes only after setFirstLogin has run.
			jsonObject.put("firstLogin", getFirstLogin(context));
			jsonObject.put("isNeedCheck", true);
			jsonObject.put("sdktype", "Android_v3.8.0");
			jsonObject.put("logDeviceId", DeviceInfoUtil.getLogDeviceId(context));
			jsonObject.put("clientType", "Android");
			jsonObject.put("mobileBrand", Build.BRAND);
			jsonObject.put("mobileModel", Build.MODEL);
			jsonObject.put("osVer", Build.VERSION.RELEASE);
			// Sent as strings taken from the static flags at this moment.
			jsonObject.put("isBiometryEnabled", String.valueOf(mIsBiometryEnabled));
			jsonObject.put("isBiometrySupported", String.valueOf(mIsBiometrySupported));
			jsonObject.put("biometryDelayTime", "200");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exceptions are swallowed, so if a put fails, the keys after it are missing from the
		// returned string.
		return jsonObject.toString();
	}

	public static boolean isBiometryEnabled() {
		return mIsBiometryEnabled;
	}

	public static boolean isInStart() {
		return mIsInStart;
	}

	/**
	 * The post runs loadUrl on the main looper, the thread WebView calls must use, after delay
	 * milliseconds. The handler is created on first use and then reused.
	 */
	public static void jsCallBack(final Context activity, final String url, final WebView loginWebView, long delay) {
		// The context is only checked here; the WebView does the real work.
		if (activity == null) {
			return;
		}
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());
		}
		if (mHandler != null) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (activity != null && loginWebView != null) {
							loginWebView.loadUrl(url);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, delay);
		}
	}

	/**
	 * Never returns null. Absent fields stay 0 or "" through the opt getters.
	 */
	public static AuthResponse parse(JSONObject json) {
		AuthResponse authResponse = new AuthResponse();
		if (json != null) {
			try {
				authResponse.result = json.optInt("result");
				authResponse.msg = json.optString("msg");
				authResponse.accessToken = json.optString("accessToken");
				authResponse.atExpiresIn = json.optLong("atExpiresIn");
				authResponse.refreshToken = json.optString("refreshToken");
				authResponse.rfExpiresIn = json.optLong("rfExpiresIn");
				authResponse.timeStamp = json.optLong("timeStamp");
				authResponse.desenPhone = json.optString("desenPhone");
				authResponse.status = json.optString("status");
				authResponse.openId = json.optString("openId");
				authResponse.loginMode = json.optString("loginMode");
				authResponse.confirmCode = json.optString("confirmCode");
				authResponse.ipRiskRating = json.optString("ipRiskRating");
				authResponse.userRiskRating = json.optString("userRiskRating");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return authResponse;
	}

	/**
	 * Returns null if data is not JSON, returnParas is empty or decoding fails. If decoding
	 * succeeds but "result" is missing or not an int, getInt throws after result was assigned, so
	 * the decoded params come back without result or msg.
	 */
	public static JSONObject parseDataString(String data, String key) {
		JSONObject result = null;
		try {
			JSONObject response = new JSONObject(data);
			String returnParas = response.optString("returnParas");
			if (!TextUtils.isEmpty(returnParas)) {
				result = parseRedirectUrl(returnParas, key);
				if (result != null) {
					result.put("result", response.getInt("result"));
					result.put("msg", response.optString("msg"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * If "paras" decrypts to non-empty text, that text is parsed and wholly replaces the outer
	 * params, so outer keys are lost. Otherwise the outer params are kept. "mailp" is removed in
	 * either case.
	 */
	public static JSONObject parseRedirectUrl(String url, String key) {
		JSONObject params = parseUrlParams(url);
		if (params != null) {
			String paras = AppKeyProvider.decrypt(params.optString("paras"), key);
			if (!TextUtils.isEmpty(paras)) {
				params = parseUrlParams(paras);
			}
			if (params != null) {
				params.remove("mailp");
			}
		}
		return params;
	}

	/**
	 * Values are not URL-decoded. A pair with no value is skipped, because split drops trailing
	 * empty strings: "a=&b=2" gives {b:"2"}, and "a=b=" gives {a:"b"}. Later duplicates overwrite
	 * earlier ones.
	 */
	public static JSONObject parseUrlParams(String str) {
		if (!TextUtils.isEmpty(str)) {
			JSONObject params = new JSONObject();
			// An http URL without a query makes getEncodedQuery return null, and the split below
			// then throws, so the method returns null.
			if (str.startsWith("http")) {
				try {
					str = Uri.parse(str).getEncodedQuery();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				for (String pair : str.split("&")) {
					String[] parts = pair.split("=");
					if (2 == parts.length) {
						params.put(parts[0], parts[1]);
					}
					if (2 < parts.length) {
						// 值中含有“=”时，取第一个“=”之后的全部内容
						params.put(parts[0], pair.substring(parts[0].length() + 1));
					}
				}
				return params;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	public static void setBiometricEnnabled(Boolean biometry) {
		mIsBiometryEnabled = biometry;
	}

	public static void setBiometrySupported(Boolean isSupported) {
		mIsBiometrySupported = isSupported;
	}

	/**
	 * Once this runs, getFirstLogin returns false for the app as a whole.
	 */
	public static void setFirstLogin(Context context) {
		if (context == null) {
			return;
		}
		SharedPrefs.putBoolean(context, "key_sp_u_p_c",
				false);
	}

	public static void setInStart(Boolean isInStart) {
		mIsInStart = isInStart;
	}

	/**
	 * Skipped silently when no suffix can be derived, so getMobileFirstLogin keeps reporting true
	 * for that number.
	 */
	public static void setMobileFirstLogin(Context context, String mobile) {
		if (TextUtils.isEmpty(mobile) || context == null) {
			return;
		}
		String suffix = DateParser.toSuffix(mobile);
		if (TextUtils.isEmpty(suffix)) {
			return;
		}
		SharedPrefs.putBoolean(context, "key_sp_u_p_c" + suffix,
				false);

	}

	public static void setSetupState(int state) {
		mIsSetup = state;
	}

	/**
	 * Only an exact 11-character string is masked at indices 3 to 6, so "12345678901" becomes
	 * "123****8901". Other lengths are returned unchanged, and null or empty gives "".
	 */
	public static String stringDesensitization(String mobile) {
		if (TextUtils.isEmpty(mobile)) {
			return "";
		}
		StringBuffer stringBuffer = new StringBuffer(mobile);
		if (!TextUtils.isEmpty(mobile) && mobile.length() == 11) {
			stringBuffer.replace(3, 7, "****");
		}
		return stringBuffer.toString();
	}
}
