/*
 * Turns replies from the account service into model objects. Most parsers share one shape: a null
 * input returns a freshly built model, and a status other than 200 sets result -8000 with
 * ErrorMessageUtil's message for that code. Otherwise fields are copied from the JSON body with
 * opt getters, so missing keys become "" or 0. parseAuthResponse and parseDataResponse first
 * decrypt a nested payload with appSecret, while parse and parseRedirect read connection headers
 * instead of a body. The body parsers catch and print their exceptions, so they return a possibly
 * partly filled model rather than throwing.
 */
package cn.com.chinatelecom.account.lib.base.request;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.crypto.DateParser;
import cn.com.chinatelecom.account.lib.app.http.HttpResult;
import cn.com.chinatelecom.account.lib.app.http.PostResult;
import cn.com.chinatelecom.account.lib.app.utils.ErrorMessageUtil;
import cn.com.chinatelecom.account.lib.base.model.AuthResponse;
import cn.com.chinatelecom.account.lib.base.model.CarrierInfo;
import cn.com.chinatelecom.account.lib.base.model.ListResponse;
import cn.com.chinatelecom.account.lib.base.model.PhoneItem;
import cn.com.chinatelecom.account.lib.base.model.ResponseInfo;
import cn.com.chinatelecom.account.lib.base.entities.BaseResModel;
import cn.com.chinatelecom.account.lib.base.entities.QQVerifyResult;
import cn.com.chinatelecom.account.lib.base.entities.SwitchStatusResModel;
import cn.com.chinatelecom.account.lib.base.entities.UserDeviceInfo;
import cn.com.chinatelecom.account.lib.base.entities.UserDeviceInfoResModel;
import cn.com.chinatelecom.account.lib.base.entities.WeChatVerifyResult;
import cn.com.chinatelecom.account.lib.base.entities.WeiboVerifyResult;
import cn.com.chinatelecom.account.lib.base.utils.Helper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseParser {

  /**
   * Reads result and msg from the outer JSON. When responseData is non-empty, it passes that value
   * through DateParser.decode and then Helper.dnenwret with appSecret, and reads the token fields
   * from the JSON that results. A null json returns a fresh AuthResponse. A failure while decoding
   * leaves result and msg set but the token fields as the model created them.
   */
  public static AuthResponse parseAuthResponse(String json, String appSecret) {
    AuthResponse authResponse = new AuthResponse();
    if (json == null) {
      return authResponse;
    }
    try {
      JSONObject object = new JSONObject(json);
      // optInt gives 0 when result is missing or not numeric, the same value that a body holding
      // result 0 produces.
      authResponse.result = object.optInt("result");
      authResponse.msg = object.optString("msg");
      String data = object.optString("responseData");
      if(!TextUtils.isEmpty(data)){
        byte[] decrypted = Helper.dnenwret(DateParser.decode(data), appSecret);
        // The decrypted bytes become text with the platform default charset before being parsed as
        // JSON.
        String authData = new String(decrypted);
        JSONObject authObject = new JSONObject(authData);
        authResponse.confirmCode = authObject.optString("confirmCode");
        authResponse.accessToken = authObject.optString("accessToken");
        // Expiry fields and timeStamp are read as longs and are 0 when absent.
        authResponse.atExpiresIn = authObject.optLong("atExpiresIn");
        authResponse.refreshToken = authObject.optString("refreshToken");
        authResponse.rfExpiresIn = authObject.optLong("rfExpiresIn");
        authResponse.desenPhone = authObject.optString("desenPhone");
        authResponse.status = authObject.optString("status");
        authResponse.openId = authObject.optString("openId");
        authResponse.loginMode = authObject.optString("loginMode");
        authResponse.timeStamp = authObject.optLong("timeStamp");
        authResponse.userRiskRating = authObject.optString("userRiskRating");
        authResponse.ipRiskRating = authObject.optString("ipRiskRating");
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return authResponse;
  }

  /**
   * Copies the HTTP code first, then result and msg from the body, and stops there when status is
   * -1. The data field is decrypted with Helper.dnepmret only for result 0 or 30002. Result 0
   * fills token, operatorType, expiresIn and phone, while 30002 fills numbers. Any Throwable,
   * including a body that is not JSON, sets result to 80001 and msg to a fixed text, while code
   * keeps the value already copied.
   */
  public static CarrierInfo parseDataResponse(HttpResult httpResult, String appSecret) {
    CarrierInfo carrierInfo = new CarrierInfo();
    if (null == httpResult) {
      return carrierInfo;
    }

    try {
      carrierInfo.code = httpResult.code;
      JSONObject baseObj = new JSONObject(httpResult.body);
      carrierInfo.result = baseObj.optInt("result");
      carrierInfo.msg = baseObj.optString("msg");
      // The early return keeps result and msg from the body but skips the data field entirely.
      if (httpResult.status == -1) {
        return carrierInfo;
      }
      String data = baseObj.optString("data");
      String responseData = "";
      if (carrierInfo.result == 0 || carrierInfo.result == 30002) {
        if (!TextUtils.isEmpty(data)) {
          byte[] decrypted = Helper.dnepmret(DateParser.decode(data), appSecret);
          responseData = new String(decrypted);
        }
      }
      JSONObject responseDataObj = null;
      // responseDataObj stays null when data was empty or result was neither 0 nor 30002. In that
      // case only code, result and msg are filled.
      if (!TextUtils.isEmpty(responseData)) {
        responseDataObj = new JSONObject(responseData);
      }
      if (responseDataObj != null) {
        if (carrierInfo.result == 0) {
          carrierInfo.token = responseDataObj.optString("accessCode");
          // expiredTime is stored in expiresIn.
          carrierInfo.operatorType = responseDataObj.optString("operatorType");
          carrierInfo.expiresIn = responseDataObj.optLong("expiredTime");
          carrierInfo.phone = responseDataObj.optString("number");
        } else if (carrierInfo.result == 30002) {
          // For example, urls ["a","b"] gives numbers [a, b]; a missing urls array still yields an
          // empty list rather than null.
          List<String> numbers = new ArrayList<>();
          JSONArray urls = responseDataObj.optJSONArray("urls");
          if (urls != null) {
            for (int i = 0; i < urls.length(); i++) {
              numbers.add(urls.getString(i));
            }
          }
          carrierInfo.numbers = numbers;
        }
      }
    } catch (Throwable t) {
      t.printStackTrace();
      // Overwrites any result already read, so a decrypt or JSON failure after a body with result
      // 0 still reports 80001.
      carrierInfo.result = 80001;
      carrierInfo.msg = "请求网络异常";
    }
    return carrierInfo;
  }

  /**
   * Maps both a non-200 status and an empty body to -8000 before parsing. result is then read with
   * getInt, so a body without a numeric result throws, and the model comes back without result or
   * msg set. items is built only when result is 0.
   */
  public static ListResponse parseResourceList(PostResult result) {
    ListResponse response = new ListResponse();
    if (result == null) {
      return response;
    }
    try {
      if (result.responseCode != HttpURLConnection.HTTP_OK) {
        response.result = -8000;
        response.msg = ErrorMessageUtil.getMessage(-8000);
        return response;
      }
      if (TextUtils.isEmpty(result.body)) {
        response.result = -8000;
        response.msg = ErrorMessageUtil.getMessage(-8000);
        return response;
      }
      JSONObject object = new JSONObject(result.body);
      response.result = object.getInt("result");
      response.msg = object.optString("msg");
      response.intervalTime = object.optLong("intervalTime");
      if (object.getInt("result") == 0) {
        // optString returns the text of detailData whether the body holds a JSON array or a string
        // containing one, and new JSONArray parses either. A missing detailData gives "", which
        // fails to parse and leaves items as the model created it.
        String detailData = object.optString("detailData");
        JSONArray array = new JSONArray(detailData);
        int len = array.length();
        response.items = new ArrayList<>();
        for (int i = 0; i < len; i++) {
          PhoneItem item = new PhoneItem();
          JSONObject itemObject = array.getJSONObject(i);
          if (itemObject == null) {
            continue;
          }
          // An element that is not an object throws and ends the loop, keeping the items already
          // added.
          item.version = itemObject.optString("version", "");
          item.resourceUrl = itemObject.optString("resourceUrl", "");
          item.resourceType = itemObject.optString("resourceType", "");
          item.md5 = itemObject.optString("md5", "");
          response.items.add(item);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return response;
  }

  /**
   * parseWeChatVerify always returns an object, so the caller's token and open id always replace
   * the values read from the body, even for a null result or a non-200 reply.
   */
  public static WeChatVerifyResult parseWeChatVerifyWithToken(PostResult result, String weChatToken, String openId) {
    WeChatVerifyResult weChatVerifyResult = parseWeChatVerify(result);
    if (weChatVerifyResult != null) {
      weChatVerifyResult.weChatToken = weChatToken;
      weChatVerifyResult.weChatOpenId = openId;
    }
    return weChatVerifyResult;
  }

  /**
   * Reads only result and msg. There is no separate empty-body check here: an empty or non-JSON
   * body throws inside the try, and the model keeps its initial result and msg.
   */
  public static BaseResModel parseBaseResult(PostResult result) {
    BaseResModel verifyResult = new BaseResModel();
    if (result == null) {
      return verifyResult;
    }

    try {
      if (result.responseCode != HttpURLConnection.HTTP_OK) {
        verifyResult.result = -8000;
        verifyResult.msg = ErrorMessageUtil.getMessage(-8000);
        return verifyResult;
      }

      JSONObject object = new JSONObject(result.body);
      verifyResult.result = object.optInt("result");
      verifyResult.msg = object.optString("msg");
    } catch (Exception e) {
      e.printStackTrace();
    }

    return verifyResult;
  }

  /**
   * Reads userId, mobile and status as strings in addition to result and msg.
   */
  public static SwitchStatusResModel parseSwitchStatus(PostResult result) {
    SwitchStatusResModel statusResModel = new SwitchStatusResModel();
    if (result == null) {
      return statusResModel;
    }

    try {
      if (result.responseCode != HttpURLConnection.HTTP_OK) {
        statusResModel.result = -8000;
        statusResModel.msg = ErrorMessageUtil.getMessage(-8000);
        return statusResModel;
      }

      JSONObject object = new JSONObject(result.body);
      statusResModel.result = object.optInt("result");
      statusResModel.msg = object.optString("msg");
      statusResModel.userId = object.optString("userId");
      statusResModel.mobile = object.optString("mobile");
      statusResModel.status = object.optString("status");
    } catch (Exception e) {
      e.printStackTrace();
    }

    return statusResModel;
  }

  /**
   * Reads exactly the same fields, in the same way, as parseSwitchStatus, so both return equal
   * models for the same reply.
   */
  public static SwitchStatusResModel parseSwitchStatusV2(PostResult result) {
    SwitchStatusResModel statusResModel = new SwitchStatusResModel();
    if (result == null) {
      return statusResModel;
    }

    try {
      if (result.responseCode != HttpURLConnection.HTTP_OK) {
        statusResModel.result = -8000;
        statusResModel.msg = ErrorMessageUtil.getMessage(-8000);
        return statusResModel;
      }

      JSONObject object = new JSONObject(result.body);
      statusResModel.result = object.optInt("result");
      statusResModel.msg = object.optString("msg");
      statusResModel.userId = object.optString("userId");
      statusResModel.mobile = object.optString("mobile");
      statusResModel.status = object.optString("status");
    } catch (Exception e) {
      e.printStackTrace();
    }

    return statusResModel;
  }

  /**
   * Builds one UserDeviceInfo per element of the detail array; a missing detail array leaves the
   * list as the model created it.
   */
  public static UserDeviceInfoResModel parseUserDeviceInfo(PostResult result) {
    UserDeviceInfoResModel userDeviceInfoResModel = new UserDeviceInfoResModel();
    if (result == null) {
      return userDeviceInfoResModel;
    }

    try {
      if (result.responseCode != HttpURLConnection.HTTP_OK) {
        userDeviceInfoResModel.result = -8000;
        userDeviceInfoResModel.msg = ErrorMessageUtil.getMessage(-8000);
        return userDeviceInfoResModel;
      }

      JSONObject object = new JSONObject(result.body);
      userDeviceInfoResModel.result = object.optInt("result");
      userDeviceInfoResModel.msg = object.optString("msg");

      JSONArray deviceInfoArray = object.optJSONArray("detail");
      if (deviceInfoArray != null) {
        for (int i = 0; i < deviceInfoArray.length(); i++) {
          UserDeviceInfo userDeviceInfo = new UserDeviceInfo();
          // getJSONObject throws when an element is not an object, which ends the loop and keeps
          // the entries already added.
          JSONObject deviceInfoObject = deviceInfoArray.getJSONObject(i);
          if (deviceInfoObject != null) {
            userDeviceInfo.brower = deviceInfoObject.optString("brower");
            userDeviceInfo.createTime = deviceInfoObject.optString("createTime");
            userDeviceInfo.deviceId = deviceInfoObject.optString("deviceId");
            userDeviceInfo.imei = deviceInfoObject.optString("imei");
            userDeviceInfo.mobileBrand = deviceInfoObject.optString("mobileBrand");
            userDeviceInfo.mobileModel = deviceInfoObject.optString("mobileModel");
            userDeviceInfo.operateSystem = deviceInfoObject.optString("operateSystem");
            // userId is read as a long, while every other field here is a string; a missing value
            // gives 0.
            userDeviceInfo.userId = deviceInfoObject.optLong("userId");
            userDeviceInfo.deviceSrc = deviceInfoObject.optString("deviceSrc");
          }
          // The entry is added even when deviceInfoObject is null, and then it has no fields set.
          userDeviceInfoResModel.detail.add(userDeviceInfo);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return userDeviceInfoResModel;
  }

  /**
   * Copies the tokens, the expiries as longs, mobile and userId from the top level of the body,
   * with no decryption step, unlike parseAuthResponse.
   */
  public static WeChatVerifyResult parseWeChatVerify(PostResult result) {
    WeChatVerifyResult verifyResult = new WeChatVerifyResult();
    if (result == null) {
      return verifyResult;
    }

    try {
      if (result.responseCode != HttpURLConnection.HTTP_OK) {
        verifyResult.result = -8000;
        verifyResult.msg = ErrorMessageUtil.getMessage(-8000);
        return verifyResult;
      }

      JSONObject object = new JSONObject(result.body);
      verifyResult.result = object.optInt("result");
      verifyResult.msg = object.optString("msg");
      verifyResult.weChatToken = object.optString("weChatToken");
      verifyResult.weChatOpenId = object.optString("weChatOpenId");
      verifyResult.accessToken = object.optString("accessToken");
      verifyResult.atExpiresIn = object.optLong("atExpiresIn");
      verifyResult.refreshToken = object.optString("refreshToken");
      verifyResult.rfExpiresIn = object.optLong("rfExpiresIn");
      verifyResult.mobile = object.optString("mobile");
      verifyResult.userId = object.optString("userId");
    } catch (Exception e) {
      e.printStackTrace();
    }

    return verifyResult;
  }

  /**
   * Reads the same fields as parseWeChatVerify, except for the WeChat token and open id.
   */
  public static QQVerifyResult parseQqVerify(PostResult result) {
    QQVerifyResult result1 = new QQVerifyResult();
    if (result == null) {
      return result1;
    }

    try {
      if (result.responseCode != HttpURLConnection.HTTP_OK) {
        result1.result = -8000;
        result1.msg = ErrorMessageUtil.getMessage(-8000);
        return result1;
      }

      JSONObject jsonObject = new JSONObject(result.body);
      result1.result = jsonObject.optInt("result");
      result1.msg = jsonObject.optString("msg");
      result1.accessToken = jsonObject.optString("accessToken");
      result1.atExpiresIn = jsonObject.optLong("atExpiresIn");
      result1.refreshToken = jsonObject.optString("refreshToken");
      result1.rfExpiresIn = jsonObject.optLong("rfExpiresIn");
      result1.mobile = jsonObject.optString("mobile");
      result1.userId = jsonObject.optString("userId");
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result1;
  }


  /**
   * Reads the same fields, in the same way, as parseQqVerify.
   */
  public static WeiboVerifyResult parseWeiboVerify(PostResult result) {
    WeiboVerifyResult result1 = new WeiboVerifyResult();

    if (result == null) {
      return result1;
    }

    try {
      if (result.responseCode != HttpURLConnection.HTTP_OK) {
        result1.result = -8000;
        result1.msg = ErrorMessageUtil.getMessage(-8000);
        return result1;
      }

      JSONObject jsonObject = new JSONObject(result.body);
      result1.result = jsonObject.optInt("result");
      result1.msg = jsonObject.optString("msg");
      result1.accessToken = jsonObject.optString("accessToken");
      result1.atExpiresIn = jsonObject.optLong("atExpiresIn");
      result1.refreshToken = jsonObject.optString("refreshToken");
      result1.rfExpiresIn = jsonObject.optLong("rfExpiresIn");
      result1.mobile = jsonObject.optString("mobile");
      result1.userId = jsonObject.optString("userId");
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result1;
  }


  /**
   * Reads the headers of a 200 response: the authorization code, the retry flag and the trace id.
   */
  public static ResponseInfo parse(Context context, HttpURLConnection connection) {
    // Also reads the token header, and reads all four headers whatever the status code is.
    // getHeaderField gives null for an absent header, so authCode, token and traceInfo may be
    // null.
    ResponseInfo info = new ResponseInfo();
    info.authCode = connection.getHeaderField("authorizationCode");
    info.token = connection.getHeaderField("token");
    // Comparing from the literal side keeps a missing header from throwing; only the exact text 1
    // gives true, so an absent header, 0 or a padded " 1" all give false.
    info.needRetry = "1".equals(connection.getHeaderField("needRetry"));
    info.traceInfo = connection.getHeaderField("traceId");
    return info;
  }

  /**
   * Reads the headers of a 302: the redirect flag that makes the next hop a POST, and the trace id.
   */
  public static ResponseInfo parseRedirect(HttpURLConnection connection) {
    // redirectFlag is kept as the raw header text and is null when the header is absent; nothing
    // here is caught, so a null connection throws to the caller.
    ResponseInfo info = new ResponseInfo();
    info.redirectFlag = connection.getHeaderField("redirectFlag");
    info.traceInfo = connection.getHeaderField("traceId");
    return info;
  }
}
