/*
 * Builds the request payloads for the account service. Each builder fills a string map, or a JSON
 * object, with the values for its own call plus a timeStamp from LoginSessionStore, and then hands
 * it to AppKeyProvider, which returns the final string. Device values come from getDeviceValue,
 * which maps a key name to a reading from DeviceInfoUtil, NetworkUtil, android.os.Build or the
 * Context. Because of that mapping, buildDeviceInfoJson and encodeDeviceParams can take their key
 * lists as pipe-separated text. All members are static and the key list is the only field, so
 * every call queries its sources again.
 */
package cn.com.chinatelecom.account.lib.base.request;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.crypto.AppKeyProvider;
import cn.com.chinatelecom.account.lib.app.utils.AppSignUtil;
import cn.com.chinatelecom.account.lib.app.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;
import cn.com.chinatelecom.account.lib.base.manager.LoginSessionStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RequestBuilder {

  /**
   * Pipe-separated names of the 18 keys that buildDeviceInfoJson reports. Each of them has a
   * matching case in getDeviceValue, so none reaches the empty default. The text is split with a
   * regex on a single pipe, so a space beside a pipe would become part of a key name; that key
   * would then match no case and yield "".
   */
  private static final String DEVICE_KEYS = "imsi|imei|macAddress|deviceType|phoneModels|sysVersion|networkType|mobileModel|timeStamp|system|sdkVersion|onlineType|mobileBrand|deviceId|operatorType|appSign|appName|appVersion";

  /**
   * Returns JSON text with one entry per DEVICE_KEYS name, each value taken from getDeviceValue.
   * With a null context every value is "". An exception stops the filling, and the JSON built so
   * far is still returned, so the result is at least "{}".
   */
  public static String buildDeviceInfoJson(Context context) {
    JSONObject json = new JSONObject();
    try {
      if (!TextUtils.isEmpty(DEVICE_KEYS)) {
        // split takes a regex, hence the escaped pipe; a bare | matches the empty string and would
        // split the text between every character.
        String[] keyArray = DEVICE_KEYS.split("\\|");
        for (int i = 0; i < keyArray.length; i++) {
          // Skips the empty segments that a leading pipe ("|a" gives "" and "a") or a doubled pipe
          // ("a||b") produces.
          if (!TextUtils.isEmpty(keyArray[i])) {
            json.put(keyArray[i], getDeviceValue(context, keyArray[i]));
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return json.toString();
  }

  /**
   * Looks up each name in the caller's pipe-separated list and returns AppKeyProvider.encodeParams
   * of the resulting map. A null or empty keyParams returns "" without calling AppKeyProvider.
   * Unlike buildDeviceInfoJson, any alias that getDeviceValue knows may be asked for, and unknown
   * names map to "". For example, "model|appName" gives model set to Build.MODEL and appName set
   * to the package name.
   */
  public static String encodeDeviceParams(Context context, String keyParams) {
    String deviceReq = "";
    if (!TextUtils.isEmpty(keyParams)) {
      Map<String, String> keyMap = new HashMap<String, String>();
      String[] keyArray = keyParams.split("\\|");
      for (int i = 0; i < keyArray.length; i++) {
        if (!TextUtils.isEmpty(keyArray[i])) {
          // A key named twice is looked up twice, and the later lookup replaces the earlier one in
          // the map.
          keyMap.put(keyArray[i], getDeviceValue(context, keyArray[i]));
        }
      }
      // The HashMap does not keep the order of keyParams, so entries reach encodeParams in hash
      // order.
      deviceReq = AppKeyProvider.encodeParams(keyMap);
    }
    return deviceReq;
  }

  /**
   * Maps one key to its string value; several aliases share a case, so model, devicemodel,
   * terminalInfo and mobileModel all yield Build.MODEL. Unknown keys and a null context both give
   * "". The key is never null here, because both callers pass only segments produced by split.
   */
  private static String getDeviceValue(Context context, String key) {
    String value = "";
    // Checked before the switch, so even keys that need no Context, such as system or mobileBrand,
    // return "" when it is null.
    if (context == null) {
      return value;
    }

    switch (key) {
      case "imsi":
        value = DeviceInfoUtil.getIMSI(context);
        break;
      case "imei":
        value = DeviceInfoUtil.getIMEI(context);
        break;
      case "macAddress":
        value = DeviceInfoUtil.getMac();
        break;
      case "deviceType":
      // Both keys get the fixed text mobile rather than a reading from the device.
      case "phoneModels":
        value = "mobile";
        break;
      case "sysVersion":
      case "deviceSystemType":
        value = DeviceInfoUtil.getSysVersion();
        break;
      case "networkType":
        value = NetworkUtil.getNetworkType(context);
        break;
      case "mobileModel":
      case "terminalInfo":
      case "model":
      case "devicemodel":
        value = Build.MODEL;
        break;
      case "timeStamp":
        // Every request built here takes timeStamp from LoginSessionStore.getTimestamp.
        value = Long.toString(LoginSessionStore.getTimestamp(context));
        break;
      case "system":
        // Prefixed with A:, so release 13 gives A:13; the os and osInfo keys further down use the
        // longer Android: prefix and give Android:13.
        value = "A:" + Build.VERSION.RELEASE;
        break;
      case "version":
      case "versionSdk":
      case "sdkVersion":
        // A fixed string shared by three aliases, not read from the device.
        value = "SDK-v3.8.0";
        break;
      case "onlineType":
        value = NetworkUtil.getOnlineType(context);
        break;
      case "guid":
        value = DeviceInfoUtil.getUserGUID(context);
        break;
      case "brand":
      case "deviceBrand":
      case "mobileBrand":
        value = Build.BRAND;
        break;
      case "operatorType":
      case "operator":
        value = DeviceInfoUtil.getOperatorType(context);
        break;
      case "deviceId":
        value = DeviceInfoUtil.getDeviceId(context);
        break;
      case "appSign":
        // The signature is looked up for this app's own package name.
        value = AppSignUtil.getAppSign(context, context.getPackageName());
        break;
      case "appName":
        // Concatenating with "" turns a null package name into the text null instead of a null
        // value.
        value = context.getPackageName() + "";
        break;
      case "appVersion":
        value = DeviceInfoUtil.getAppSelfVersion(context);
        break;
      case "os":
      case "osInfo":
        // No break follows, so control runs into default, which only breaks; the value set here is
        // the one returned.
        value = "Android:" + Build.VERSION.RELEASE;
      default:
        break;
    }
    return value;
  }

  /**
   * Builds the confirm-code request. Unlike the other builders, it adds device fields read
   * straight from DeviceInfoUtil and Build rather than through getDeviceValue, and it ends in
   * AppKeyProvider.buildConfirmCodeParams instead of buildRequestParams. Every map-based builder
   * in this class passes the same leading arguments 30020, json and v1.5.
   */
  public static String buildConfirmCodeRequest(
          Context context, String appID, String appSecret, String confirmCode) {
    Map<String, String> paramsMap = new HashMap<>();
    paramsMap.put("confirmCode", confirmCode);
    paramsMap.put("deviceId", DeviceInfoUtil.getDeviceId(context));
    paramsMap.put("userAgent", DeviceInfoUtil.getUserAgentInstance(context));
    paramsMap.put("deviceType", "mobile");
    paramsMap.put("deviceSrc", Integer.toString(4));
    paramsMap.put("thirdAppId", appID);
    paramsMap.put("imei", DeviceInfoUtil.getIMEI(context));
    paramsMap.put("imsi", DeviceInfoUtil.getIMSI(context));
    // terminalInfo and mobileModel both carry Build.MODEL, the same pairing that getDeviceValue
    // treats as aliases.
    paramsMap.put("terminalInfo", Build.MODEL);
    paramsMap.put("timeStamp", Long.toString(LoginSessionStore.getTimestamp(context)));
    paramsMap.put("osInfo", "Android:" + Build.VERSION.RELEASE);
    paramsMap.put("mobileBrand", Build.BRAND);
    paramsMap.put("mobileModel", Build.MODEL);
    return AppKeyProvider.buildConfirmCodeParams("30020",
            "json", "v1.5",
            appID, appSecret, paramsMap);
  }

  /**
   * 修改隐号模式请求参数
   */
  public static String buildSwitchStatusRequest(
          Context context, String appID, String appSecret, String token, String statusState) {
    // Besides the token and the requested status, userIp is sent as an empty string rather than
    // left out.
    Map<String, String> paramsMap = new HashMap<>();
    paramsMap.put("accessToken", token);
    paramsMap.put("status", statusState);
    paramsMap.put("userIp", "");
    paramsMap.put("timeStamp", Long.toString(LoginSessionStore.getTimestamp(context)));
    return AppKeyProvider.buildRequestParams("30020",
            "json", "v1.5",
            appID, appSecret, paramsMap);
  }

  /**
   * Sends the caller's WeChat token, app id and open id under weChat-prefixed keys; no device
   * field is included.
   */
  public static String buildWeChatLoginRequest(
          Context context, String appID, String appSecret, String weChatToken, String weChatAppId, String openId) {
    Map<String, String> paramsMap = new HashMap<>();
    paramsMap.put("weChatToken", weChatToken);
    paramsMap.put("weChatAppId", weChatAppId);
    paramsMap.put("weChatOpenId", openId);
    paramsMap.put("timeStamp", Long.toString(LoginSessionStore.getTimestamp(context)));
    return AppKeyProvider.buildRequestParams("30020",
            "json", "v1.5",
            appID, appSecret, paramsMap);
  }

  /**
   * Collects device details as JSON and passes them, with key, to AppKeyProvider.encrypt. A
   * failed put still encrypts whatever was added before it.
   */
  public static String buildEncryptedDeviceInfo(Context context, String key) {
    JSONObject json = new JSONObject();
    try {
      json.put("imei", DeviceInfoUtil.getIMEI(context));
      json.put("imsi", DeviceInfoUtil.getIMSI(context));
      json.put("deviceId", DeviceInfoUtil.getDeviceId(context));
      json.put("terminalInfo", Build.MODEL);
      json.put("osInfo", "Android:" + Build.VERSION.RELEASE);
      json.put("mobileBrand", Build.BRAND);
      json.put("mobileModel", Build.MODEL);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return AppKeyProvider.encrypt(json.toString(), key);
  }

  /**
   * Produces a map with the same keys as buildTokenCheckRequest and buildTokenRefreshRequest:
   * accessToken, an empty userIp and timeStamp. For equal arguments the three fill equal maps.
   */
  public static String buildTokenQueryRequest(
          Context context, String appID, String appSecret, String token) {
    Map<String, String> paramsMap = new HashMap<>();
    paramsMap.put("accessToken", token);
    paramsMap.put("userIp", "");
    paramsMap.put("timeStamp", Long.toString(LoginSessionStore.getTimestamp(context)));
    return AppKeyProvider.buildRequestParams("30020",
            "json", "v1.5",
            appID, appSecret, paramsMap);
  }

  /**
   * Same map as buildTokenQueryRequest plus deviceId, which is taken from the caller, not from
   * DeviceInfoUtil.
   */
  public static String buildDeviceTokenRequest(
          Context context, String appID, String appSecret, String token, String deviceId) {
    Map<String, String> paramsMap = new HashMap<>();
    paramsMap.put("accessToken", token);
    paramsMap.put("userIp", "");
    paramsMap.put("deviceId", deviceId);
    paramsMap.put("timeStamp", Long.toString(LoginSessionStore.getTimestamp(context)));
    return AppKeyProvider.buildRequestParams("30020",
            "json", "v1.5",
            appID, appSecret, paramsMap);
  }

  /**
   * Same keys and values as buildTokenQueryRequest.
   */
  public static String buildTokenCheckRequest(
          Context context, String appID, String appSecret, String token) {
    Map<String, String> paramsMap = new HashMap<>();
    paramsMap.put("accessToken", token);
    paramsMap.put("userIp", "");
    paramsMap.put("timeStamp", Long.toString(LoginSessionStore.getTimestamp(context)));
    return AppKeyProvider.buildRequestParams("30020",
            "json", "v1.5",
            appID, appSecret, paramsMap);
  }

  /**
   * uuid校验请求参数
   */
  public static String buildUuidRequest(
          Context context, String appID, String appSecret, String token, String uuid) {
    // clientIp and clientAgent are sent as empty strings, and unlike the token builders there is
    // no userIp key.
    Map<String, String> paramsMap = new HashMap<>();
    paramsMap.put("uuid", uuid);
    paramsMap.put("accessToken", token);
    paramsMap.put("timeStamp", Long.toString(LoginSessionStore.getTimestamp(context)));
    paramsMap.put("clientIp", "");
    paramsMap.put("clientAgent", "");
    return AppKeyProvider.buildRequestParams("30020",
            "json", "v1.5",
            appID, appSecret, paramsMap);
  }

  /**
   * Same keys and values as buildTokenQueryRequest and buildTokenCheckRequest.
   */
  public static String buildTokenRefreshRequest(
          Context context, String appID, String appSecret, String token) {
    Map<String, String> paramsMap = new HashMap<>();
    paramsMap.put("accessToken", token);
    paramsMap.put("userIp", "");
    paramsMap.put("timeStamp", Long.toString(LoginSessionStore.getTimestamp(context)));
    return AppKeyProvider.buildRequestParams("30020",
            "json", "v1.5",
            appID, appSecret, paramsMap);
  }


  /**
   * 微信code校验请求参数
   */
  public static String buildWeChatCodeRequest(
          Context context, String appID, String appSecret, String code, String weChatAppId) {
    // Carries the caller's code and WeChat app id; no access token is included.
    Map<String, String> paramsMap = new HashMap<>();
    paramsMap.put("weChatCode", code);
    paramsMap.put("weChatAppId", weChatAppId);
    paramsMap.put("timeStamp", Long.toString(LoginSessionStore.getTimestamp(context)));
    return AppKeyProvider.buildRequestParams("30020",
            "json", "v1.5",
            appID, appSecret, paramsMap);
  }

  /**
   * Only accessToken and timeStamp, without the empty userIp that the other token builders add.
   */
  public static String buildAccessTokenOnlyRequest(
          Context context, String appID, String appSecret, String token) {
    Map<String, String> paramsMap = new HashMap<>();
    paramsMap.put("accessToken", token);
    paramsMap.put("timeStamp", Long.toString(LoginSessionStore.getTimestamp(context)));
    return AppKeyProvider.buildRequestParams("30020",
            "json", "v1.5",
            appID, appSecret, paramsMap);
  }


  /**
   * QQ token 校验请求参数
   */
  public static String buildQqTokenRequest(
          Context context, String appID, String appSecret, String token) {
    // The token goes under qqToken; buildWeiboTokenRequest has the same shape with its own key.
    Map<String, String> paramsMap = new HashMap<>();
    paramsMap.put("qqToken", token);
    paramsMap.put("timeStamp", Long.toString(LoginSessionStore.getTimestamp(context)));
    return AppKeyProvider.buildRequestParams("30020",
            "json", "v1.5",
            appID, appSecret, paramsMap);
  }


  /**
   * 微博 token 校验请求参数
   */
  public static String buildWeiboTokenRequest(
          Context context, String appID, String appSecret, String token) {
    Map<String, String> paramsMap = new HashMap<>();
    // The key is spelled weiBoToken with a capital B, and that spelling is sent as is.
    paramsMap.put("weiBoToken", token);
    paramsMap.put("timeStamp", Long.toString(LoginSessionStore.getTimestamp(context)));
    return AppKeyProvider.buildRequestParams("30020",
            "json", "v1.5",
            appID, appSecret, paramsMap);
  }


}
