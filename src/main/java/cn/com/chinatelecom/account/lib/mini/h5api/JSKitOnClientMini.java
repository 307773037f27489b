/*
 * Bridges the mini login web page to the native side: the page calls these methods to read device
 * data, fetch a phone-number access code, encrypt request parameters, decrypt the server's answer,
 * and finally hand a login result or error to MiniHost. Answers go back either as returned strings
 * or as "javascript:" URLs passed with callbackView and 200L to AuthActivityUtils.jsCallBack.
 * Calls share instance state: encryptParams replaces sessionKey, which decryptResult then uses,
 * and decryptResult leaves authResult and mobileNumber for autoLoginSuccess. So the page must call
 * encryptParams before decryptResult, and decryptResult before autoLoginSuccess.
 */
package cn.com.chinatelecom.account.lib.mini.h5api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import cn.com.chinatelecom.account.android.util.XorDecoder;
import cn.com.chinatelecom.account.lib.validation.ParamValidator;
import cn.com.chinatelecom.account.lib.app.crypto.AppKeyProvider;
import cn.com.chinatelecom.account.lib.app.helper.AuthConfig;
import cn.com.chinatelecom.account.lib.app.helper.callback.ResultCallbacks;
import cn.com.chinatelecom.account.lib.app.utils.AppConfig;
import cn.com.chinatelecom.account.lib.app.utils.AuthActivityUtils;
import cn.com.chinatelecom.account.lib.app.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.app.utils.DeviceStateUtil;
import cn.com.chinatelecom.account.lib.app.utils.ErrorMessageUtil;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;
import cn.com.chinatelecom.account.lib.app.utils.SdkPrefs;
import cn.com.chinatelecom.account.lib.app.utils.ToastUtil;
import cn.com.chinatelecom.account.lib.report.EventReporter;
import cn.com.chinatelecom.account.lib.base.model.AuthResponse;
import cn.com.chinatelecom.account.lib.base.model.CarrierInfo;
import cn.com.chinatelecom.account.lib.base.model.CodeInfo;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.base.entities.UBInfo;
import cn.com.chinatelecom.account.lib.base.h5api.JSKitBase;
import cn.com.chinatelecom.account.lib.base.manager.AccessCodeManager;
import cn.com.chinatelecom.account.lib.base.manager.ClientInfoProvider;
import cn.com.chinatelecom.account.lib.base.manager.LoginSessionStore;
import cn.com.chinatelecom.account.lib.base.request.RequestBuilder;
import cn.com.chinatelecom.account.lib.base.request.ResponseParser;
import cn.com.chinatelecom.account.lib.base.utils.Helper;
import cn.com.chinatelecom.account.lib.base.webview.WebViewHost;
import cn.com.chinatelecom.account.lib.mini.host.MiniHost;
import cn.com.chinatelecom.account.lib.mini.ui.MiniAuthActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 供迷你版本页面JS调用的方法
 */
public class JSKitOnClientMini extends JSKitBase {
	
	/**
	 * Key that decryptResult uses to parse the server response; it starts as a key derived from
	 * the app secret and is replaced by the "k" value of every successful encryptParams call, so
	 * decryption always uses the key returned with the latest encrypted request.
	 */
	private String sessionKey;
	private MiniHost miniHost;
	private Context context;
	private WebViewHost callbackView;
	
	/**
	 * Static, so a value stored by loginWay through one bridge instance is seen by every other
	 * instance in the process.
	 */
	private static String loginWayValue="";
	/**
	 * Pending successful result written by decryptResult and consumed by autoLoginSuccess; null
	 * means nothing is pending, which makes autoLoginSuccess answer the page with -8102.
	 */
	private AuthResultModel authResult=null;
	
	/**
	 * Keeps the context, host and web view for later callbacks, and derives an initial sessionKey
	 * from the app secret so decryptResult has a key even if encryptParams has not run yet.
	 */
	public JSKitOnClientMini(Context context, MiniHost host, WebViewHost view) {
		super(context);
		this.context = context;
		this.miniHost=host;
		this.callbackView=view;
		sessionKey=AppKeyProvider.getKey(AuthConfig.getAppSecret());
	}
	
	/**
	 * Four byte arrays that encryptParams decodes with XorDecoder.xorDecode and appends, in this
	 * index order, before the top class, reqId, deviceId and guid values; reordering them changes
	 * the built parameter string.
	 */
	byte[][] paramLabelBytes = new byte[][]{
			{44,126,101,122,73,102,107,121,121,55},
			{44,120,111,123,67,110,55},
			{44,110,111,124,99,105,111,67,110,55},
			{44,109,127,99,110,55}};
	
	/**
	 * Desensitized phone number from the last successful decryptResult; autoLoginSuccess records
	 * it as the number that has logged in first. Starts empty.
	 */
	private String mobileNumber="";

	@Override
	@JavascriptInterface
	public String getClassName() {
		return "JSKitOnClient";
	}
	

	@Override
	@JavascriptInterface
	public String getUserGUID() {
		return DeviceInfoUtil.getUserGUID(context);
	}

	@Override
	@JavascriptInterface
	public void hideClientKeyBoard() {
		AppConfig.hideKeyboard(context);
	}

	@Override
	@JavascriptInterface
	public String isNetworkAvailable(String useMobileNetwork) {
		// The argument is not read; the answer depends only on DeviceStateUtil connectivity and is
		// the string "true" or "false", not a boolean.
		return (DeviceStateUtil.isNetworkConnected(context) ? "true" : "false");
	}
	

	@Override
	@JavascriptInterface
	public String getDeviceData() {
		return RequestBuilder.buildDeviceInfoJson(context);
	}

	@Override
	@JavascriptInterface
	public String getCurrTimeStamp() {
		return Long.toString(System.currentTimeMillis());
	}

	@JavascriptInterface
	public void redirectJs(String params) {
		try {
			JSONObject jsonObject = new JSONObject(params);
			String toUrl = jsonObject.getString("toUrl");
			String pageUrl = miniHost.getUrl();
			if (null != toUrl && !toUrl.startsWith("http")) {
				if (!TextUtils.isEmpty(pageUrl)) {
					try {
						// With no '/' in the page URL the index is -1 and substring(0, 0) is
						// empty, so toUrl stays as given.
						int index = pageUrl.lastIndexOf('/');
						pageUrl = pageUrl.substring(0, index + 1)
						+ toUrl;
						toUrl = pageUrl;
					} catch (Exception e) {
					}
				}
			}
			// The final URL, absolute or relative, is loaded into callbackView through the same
			// jsCallBack path used for script callbacks.
			AuthActivityUtils.jsCallBack(context, toUrl, callbackView, 200L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void callClientKeyBoard(String x) {
		// Focus moves to the web view first so the input method has a focused view to attach to.
		callbackView.requestFocus(View.FOCUS_DOWN);
		try {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// toggleSoftInput shows the keyboard when hidden and hides it when shown, so two quick
			// calls leave it closed.
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			imm.isActive();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void loginSuccess(String data) {
		JSONObject json=null;
		if(!TextUtils.isEmpty(data)){
			json=AuthActivityUtils.parseDataString(data,AuthConfig.getAppSecret());
		}
		if(json!=null){
			boolean hasOpenId=false;
			AuthResponse rst=AuthActivityUtils.parse(json);
			if(rst!=null){
				if(rst.result==0){
					String openId=rst.openId;
					if(AuthActivityUtils.existToken(AuthConfig.getTokenList(), openId)){
						AuthActivityUtils.jsCallBack(context, "javascript:checkUserLogin('true')",callbackView, 200L);
						hasOpenId=true;
					}
				}
			}
			if(hasOpenId){
				return;
			}
			// The host receives the parsed result unless the response has result 0, a non-empty
			// app secret and an empty accessToken; that case, empty data, or data that does not
			// decode all end in the -7005 error below.
			if(!(rst!=null&&!TextUtils.isEmpty(AuthConfig.getAppSecret())&&rst.result==0&&TextUtils.isEmpty(rst.accessToken))){
				if(rst!=null) SdkPrefs.saveApmInfo(context, rst.openId, AuthConfig.getAppId());
				miniHost.onLoginResult(AuthResponse.toAuthResultModel(rst));
				return;
			}
		}
		// 回调一个-7005错误
		miniHost.onLoginError(-7005);
	}
	
	@Override
	@JavascriptInterface
	public void delAccessCodeData() {
		// Dropping the cached code makes getAccessCodeData return "{}" until preGetMobile stores a
		// new one.
		AccessCodeManager.setCodeInfo(null);
	}

	@JavascriptInterface
	public void autoLoginSuccess() {
		AccessCodeManager.setCodeInfo(null);
		if (authResult != null) {
			SdkPrefs.saveApmInfo(context, authResult.openId, AuthConfig.getAppId());
			miniHost.onLoginResult(authResult);
			AuthActivityUtils.setFirstLogin(context);
			//设置首次登录过的手机号码
			AuthActivityUtils.setMobileFirstLogin(context,mobileNumber);
		} else {
			// 回调一个-8102错误
			JSONObject json = new JSONObject();
			try {
				json.put("result", -8102);
				json.put("msg",
						ErrorMessageUtil.getMessage(-8102));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The failure goes to the same page function that preGetMobile answers, so the page
			// handles it like a pre-fetch error.
			String url = "javascript:preGetMobileUtil.callBackGetMobile('"
					+ json.toString() + "')";
			AuthActivityUtils.jsCallBack(context, url, callbackView, 200L);
		}
		// Cleared after use, so a second call without a new decryptResult reports -8102.
		authResult = null;
	}

	@JavascriptInterface
	public String decryptResult(String data) {
		JSONObject jsonObject=null;
		if(TextUtils.isEmpty(data)){
			data="";
		}
		AuthResponse rst = ResponseParser.parseAuthResponse(data,sessionKey);
		if(rst!=null&&rst.result==0&&!TextUtils.isEmpty(rst.accessToken)&&!TextUtils.isEmpty(rst.openId)){
			String tokenOpenId=AuthConfig.getExpiredToken();
			String authOpenId=AuthConfig.getExpiredOpenId();
			String openId=rst.openId;
			//登录账号与授权账号不一致
			if(!TextUtils.isEmpty(tokenOpenId)&&!TextUtils.isEmpty(authOpenId)&&!authOpenId.equals(openId)){
					authResult = null;
					jsonObject=AuthActivityUtils.getJsCallbackObject(-710002, "","", "token失效的账号的openid与免密认证的不一致",
							DeviceStateUtil.getDeviceState(context), false, NetworkUtil.getNetworkInfo(context),"false");
					return jsonObject.toString();
			}
			authResult = AuthResponse.toAuthResultModel(rst);
			mobileNumber=rst.desenPhone;
			jsonObject = AuthActivityUtils.getJsCallbackObject(0,
					rst.status,
					AuthActivityUtils.stringDesensitization(rst.desenPhone), ErrorMessageUtil.getMessage(0),
					DeviceStateUtil.getDeviceState(context),
					AuthActivityUtils.existToken(AuthConfig.getTokenList(), openId),
					NetworkUtil.getNetworkInfo(context),"");
			// Stores the successful response so the access-code data can be reused for this app id
			// and secret.
			AccessCodeManager.saveAuthResponse(context, AuthConfig.getAppId(), AuthConfig.getAppSecret(), rst);
		}else{
			// Every failed or undecodable response is saved raw before the error JSON is built.
			LoginSessionStore.saveResponse(context, data);
			int result=-710001;
			String msg="";
			if(rst!=null){
				// Result 0 without token or openId becomes -710001 with its standard message; a
				// non-zero server code is kept with the server's msg, e.g. -30001 stays -30001. A
				// null parse gives -710001 with an empty msg.
				result=rst.result==0?-710001:rst.result;
				msg=rst.result==0?ErrorMessageUtil.getMessage(-710001):rst.msg;
			}
			authResult = null;
			jsonObject = AuthActivityUtils.getJsCallbackObject(result, "","", msg,
					DeviceStateUtil.getDeviceState(context), false, NetworkUtil.getNetworkInfo(context),"");
		}
		return jsonObject.toString();
	}
	
	@JavascriptInterface
	public String encryptParams(String data){
		try{
			if(TextUtils.isEmpty(data)){
				data= "";
			}
			JSONObject json = new JSONObject(data);
			String reqId = json.optString("reqId");
			String deviceId=json.optString("deviceId");
			String guid=json.optString("guid");
			String accessCode=json.optString("accessCode");
			String networkAuthParams=json.optString("networkAuthParams");
			// Builds the plain parameter string: encoded device parameters, then each decoded
			// separator followed by the top class, reqId, deviceId and guid.
			StringBuffer sb=new StringBuffer();
			String deviceParams=RequestBuilder.encodeDeviceParams(context, networkAuthParams);
			sb.append(deviceParams).append(XorDecoder.xorDecode(paramLabelBytes[0]))
			.append(UBInfo.getTopClass(context))
			.append(XorDecoder.xorDecode(paramLabelBytes[1])).append(reqId).append(XorDecoder.xorDecode(paramLabelBytes[2]))
			.append(deviceId)
			.append(XorDecoder.xorDecode(paramLabelBytes[3])).append(guid);
			String randomKey = AccessCodeManager.deriveRandomKey(accessCode);
			// nextLoginCount is taken on every call, including calls whose result is later
			// discarded. The returned JSON must contain an object "p", given to the page, and a
			// key "k".
			String rstTemp=Helper.cinetw(context, AuthConfig.getAppId(), AuthConfig.getAppSecret()
					, accessCode, randomKey, 2, LoginSessionStore.nextLoginCount(context), sb.toString());
			JSONObject rstObj= new JSONObject(rstTemp);
			// If "p" is absent optJSONObject returns null and toString throws, so the method
			// returns "" before the key is replaced.
			String rstData=rstObj.optJSONObject("p").toString();
			sessionKey=rstObj.optString("k");
			return rstData;
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}

	@JavascriptInterface
	public String getAccessCodeData() {
		CodeInfo info = AccessCodeManager.getCodeInfo();
		JSONObject json = new JSONObject();
		if (info != null) {
			try {
				json.put("accessCode",
						info.accessCode);
				json.put("accessCodeVaildTime", info.expiredTime);
				json.put("encryptMobile", info.number);
				json.put("accessOperator", info.operatorType);
				json.put("accessCodeCreateTime", info.saveTime);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json.toString();
	}
	
	@JavascriptInterface
	public void methodWithJsonPara(String msgJSON) {
		try {
			JSONObject json = new JSONObject(msgJSON);
			int code = json.optInt("result");
			if (-5000 == code) {
				if (!TextUtils.isEmpty(json.optString("msg"))) {
					ToastUtil.show(context, json.optString("msg"));
				}
				return;
			} else {
				miniHost.onJsResult(json.optInt("result"), json.optString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public String getClientInitData() {
		String encryptInfo=RequestBuilder.buildEncryptedDeviceInfo(context,AuthConfig.getAppSecret());
		CodeInfo info = AccessCodeManager.getCodeInfo();
		String currentUrl=miniHost.getUrl();
		String loginType="";
		if(currentUrl.contains("/mini_auto_login.html")){
			loginType="autoLogin";
		}else if(currentUrl.contains("/mini_sms_login.html")){
			loginType="smsLogin";
		}else if(currentUrl.contains("/mini_login.html")){
			loginType="accountLogin";
		}else{
			loginType="autoLogin";
		}
		return AuthActivityUtils.initDataJsonObject(context, AuthConfig.getAppId(), 
				AuthConfig.getHasTokens(), encryptInfo, 
				AuthConfig.getLoginMode(), 
				Boolean.toString(AuthConfig.getModifyAccount()), 
				AuthConfig.getExpiredToken(), info, loginType, 
				ClientInfoProvider.isCellularAvailable(), 
				AuthConfig.getShowQa(),
				AuthConfig.getShowOtherLogin(),
				MiniAuthActivity.class.getName());
	}
    
	@JavascriptInterface
	public void basicLoginCallBack(String para){
		AuthResultModel authResultModel=new AuthResultModel();
		int result=0;
		if(!TextUtils.isEmpty(para)&&para.equals("triggerByClick")){
			result=-8994014;
			authResultModel.result=result;
			authResultModel.msg=ErrorMessageUtil.getMessage(result);
		}else if(!TextUtils.isEmpty(para)&&para.equals("triggerByAuto")){
			result=-899405;
			authResultModel.result=result;
			authResultModel.msg=ErrorMessageUtil.getMessage(result);
		}
		((Activity)context).finish();
		ResultCallbacks.onResult(authResultModel,true);
	}
	 
	@JavascriptInterface
	public void loginWay(String loginWay){
		try{
			JSONObject jsonObject = new JSONObject(loginWay);
			loginWayValue  = jsonObject.optString("loginWay");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**获取是否第一次使用本机号码登录
	 * @param phone
	 * @return
	 */
	@JavascriptInterface
	public boolean getFirstLoginByMobile(String phone){
		// Without a phone number or a context the answer is true, treating the number as a first
		// login.
		if(!TextUtils.isEmpty(phone)&&context!=null)
			return AuthActivityUtils.getMobileFirstLogin(context, phone);
		return true;
	}
	
	/**
	 * 供JS调用，获取免密组件的高度，JS根据高度以适配各网页显示
	 * @return 返回迷你页面的高度
	 */
	@JavascriptInterface
	public int getMiniScreenHeight(){
		 // Returns the host window height in dp; when the host gives no size, 400 px is converted
		 // instead.
		 Point point = miniHost.getWindowSize();
		 return (int) (point!=null?AppConfig.pxToDp(context, point.y):AppConfig.pxToDp(context, 400));
	}
	
	/**
	 * 迷你首屏预取号接口
	 * 
	 * @param jsonParams
	 */
	@JavascriptInterface
	public void preGetMobile(final String jsonParams) {
		final String verifyCode= miniHost.getVerifyData();
		final String requestId=DeviceInfoUtil.getRequestId();
		EventReporter.getEvent(requestId).setEventType("js_mini_preGetMobile").setNetState(NetworkUtil.getNetState(context)).setDeviceId(DeviceInfoUtil.getLogDeviceId(context));
		if (!ParamValidator.isValid(verifyCode)) {
			// 回调一个-730001错误
			JSONObject json = new JSONObject();
			try {
				json.put("result", -730001);
				json.put("msg",
						ErrorMessageUtil.getMessage(-730001));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String url = "javascript:preGetMobileUtil.callBackGetMobile('"
					+ json.toString() + "')";
			AuthActivityUtils.jsCallBack(context, url, callbackView, 200L);
			EventReporter.getEvent(requestId).setResult(-730001).setExtra("verify error "+verifyCode).setMessage(ErrorMessageUtil.getMessage(-730001));
			EventReporter.report(context, requestId);
			return;
		}
		// The access-code request runs on a new thread, and every outcome answers the page through
		// preGetMobileUtil.callBackGetMobile.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(jsonParams);
					String bizContent = json.getString("preGetMobileParams");
					// Requires both a connection and enabled mobile data; otherwise the page gets
					// -8100 without a request.
					if (DeviceStateUtil.isNetworkConnected(context) && NetworkUtil.isMobileDataEnabled(context)) {
						new AccessCodeManager().requestAccessCode(context, AuthConfig.getAppId(), AuthConfig.getAppSecret(), bizContent,
								requestId,
								new AccessCodeManager.AccessCodeCallback() {
									@Override
									public void onFailure(int failCode,
											String failMsg,int statusCode,String responseMsg) {
										// 返回错误码并回调JS
										JSONObject json = new JSONObject();
										try {
											json.put("result", failCode);
											json.put("msg", failMsg);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										String url = "javascript:preGetMobileUtil.callBackGetMobile('"
												+ json.toString() + "')";
										AuthActivityUtils.jsCallBack(
												context, url,
												callbackView,
												200L);
										EventReporter.getEvent(requestId).setResult(failCode)
										.setMessage(failMsg).setExtra("AuthManager onFail code: "+statusCode+" msg:"+responseMsg);
										EventReporter.report(context, requestId);
									}
				
									@Override
									public void onSuccess(
											CarrierInfo carrierInfo,CodeInfo info) {
										// Success needs result 0, a non-empty token and non-null
										// code info; the page then gets the same fields that
										// getAccessCodeData returns plus result 0.
										if (carrierInfo != null
												&& carrierInfo.result == 0 && !TextUtils.isEmpty(carrierInfo.token)
												&&info!=null) {
											// 回调成功
											JSONObject json = new JSONObject();
											if (info != null) {
												try {
													json.put("result", 0);
													json.put(
															"accessCode",
															info.accessCode);
													json.put("accessCodeVaildTime",
															info.expiredTime);
													json.put("encryptMobile",
															info.number);
													json.put("accessOperator",
															info.operatorType);
													json.put("accessCodeCreateTime",
															info.saveTime);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
											String url = "javascript:preGetMobileUtil.callBackGetMobile('"
													+ json.toString() + "')";
											AuthActivityUtils
													.jsCallBack(
															context,
															url,
															callbackView,
															200L);
											EventReporter.getEvent(requestId).setResult(0).setRequestParam("");
										} else {
											// 错误回调
											int result=-710001;
											String msg="";
											if(carrierInfo!=null){
												result=carrierInfo.result;
												msg=carrierInfo.msg;
											}
											JSONObject json = new JSONObject();
											try {
												json.put("result", result);
												json.put("msg", msg);
											} catch (JSONException e) {
												e.printStackTrace();
											}
											String url = "javascript:preGetMobileUtil.callBackGetMobile('"
													+ json.toString() + "')";
											AuthActivityUtils
													.jsCallBack(context, url, callbackView, 200L);
											EventReporter.getEvent(requestId).setResult(-8000).setExtra("js onSuccess failCode:"+result);
										}
										EventReporter.report(context, requestId);
									}

								});
					} else {
						// 回调一个-8100错误
						JSONObject errorJson = new JSONObject();
						try {
							errorJson.put("result", -8100);
							errorJson.put("msg",
									ErrorMessageUtil
											.getMessage(-8100));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String url = "javascript:preGetMobileUtil.callBackGetMobile('"
								+ errorJson.toString() + "')";
						AuthActivityUtils.jsCallBack(context, url,
								callbackView, 200L);
					}
				} catch (Exception e) {
					// Invalid JSON or a missing "preGetMobileParams" key lands here, and the page
					// gets -710001.
					e.printStackTrace();
					String url = "javascript:preGetMobileUtil.callBackGetMobile('"
							+ ErrorMessageUtil.build(-710001, "") + "')";
					AuthActivityUtils.jsCallBack(context, url, callbackView, 200L);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * 迷你免密日志上报接口
	 * @param params
	 */
	@JavascriptInterface
	public void reportLog(String params){
		try{
			JSONObject json=new JSONObject(params);
			String requestId = json.optString("ri");
			String api= json.optString("api");
			String requestParam=json.optString("p");
			String extra=json.optString("ep");
			String msg=json.optString("msg");
			int result=-1;
			int time=-1;
			try {
				result=json.getInt("rt");
				time=json.getInt("tt");
			} catch (Exception e) {
				e.printStackTrace();
			}
			EventReporter.getEvent(requestId).setResult(result).setMessage(msg).setApi(api).setTime(time).setRequestParam(requestParam).setExtra(extra)
			.setDeviceId(DeviceInfoUtil.getLogDeviceId(context)).setNetState(NetworkUtil.getNetState(context));
			EventReporter.report(context,requestId);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
