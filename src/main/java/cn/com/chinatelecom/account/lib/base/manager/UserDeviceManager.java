/*
 * Each public call builds a form body through RequestBuilder and posts it on the calling thread to
 * the server host plus a fixed path. The reply is then parsed by ResponseParser into a result
 * model. The device calls and the switch calls differ only in body builder and parser.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.content.Context;

import cn.com.chinatelecom.account.lib.app.http.HttpHelper;
import cn.com.chinatelecom.account.lib.app.http.PostResult;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;
import cn.com.chinatelecom.account.lib.base.entities.SwitchStatusResModel;
import cn.com.chinatelecom.account.lib.base.entities.UserDeviceInfoResModel;
import cn.com.chinatelecom.account.lib.base.request.RequestBuilder;
import cn.com.chinatelecom.account.lib.base.request.ResponseParser;

/**
 * The account server's calls for a user's bound devices and multi-device switch.
 */
public class UserDeviceManager {

    public static final String PATH_DEVICES = "/api/devices";
    public static final String PATH_DELETE_DEVICE = "/api/deleteDevice";
    public static final String PATH_DELETE_ALL = "/api/deleteAllDevices";
    public static final String PATH_QUERY_SWITCH = "/api/querySwitch";
    public static final String PATH_SET_SWITCH = "/api/setSwitch";

    /**
     * The host is looked up from NetworkUtil on every call, so a host change applies to the next
     * request. The headers and the last argument are passed as null.
     */
    private static PostResult post(Context context, String path, String payload) {
        return HttpHelper.postForm(context, NetworkUtil.getHost(context) + path, null, payload, null);
    }

    /**
     * The body carries the access token, and the reply lists the devices tied to it.
     */
    public static UserDeviceInfoResModel getAllUserDeviceInfo(Context context, String appId, String appSecret, String accessToken) {
        return ResponseParser.parseUserDeviceInfo(post(context, PATH_DEVICES,
                RequestBuilder.buildTokenQueryRequest(context, appId, appSecret, accessToken)));
    }

    /**
     * Removes one device chosen by phoneId and deviceId. The reply is parsed the same way as the
     * listing.
     */
    public static UserDeviceInfoResModel deleteUserDeviceInfo(Context context, String appId, String appSecret, String phoneId, String deviceId) {
        return ResponseParser.parseUserDeviceInfo(post(context, PATH_DELETE_DEVICE,
                RequestBuilder.buildDeviceTokenRequest(context, appId, appSecret, phoneId, deviceId)));
    }

    /**
     * Uses the access-token-only body, the same one ResourceApi sends to the user centre.
     */
    public static UserDeviceInfoResModel deleteAllUserDeviceInfo(Context context, String appId, String appSecret, String accessToken) {
        return ResponseParser.parseUserDeviceInfo(post(context, PATH_DELETE_ALL,
                RequestBuilder.buildAccessTokenOnlyRequest(context, appId, appSecret, accessToken)));
    }

    /**
     * The switch query reuses the token refresh body, keyed by phoneId.
     */
    public static SwitchStatusResModel querySwitchStatus(Context context, String appId, String appSecret, String phoneId) {
        return ResponseParser.parseSwitchStatus(post(context, PATH_QUERY_SWITCH,
                RequestBuilder.buildTokenRefreshRequest(context, appId, appSecret, phoneId)));
    }

    public static SwitchStatusResModel setUserSwitchStatus(Context context, String appId, String appSecret, String phoneId, String status) {
        // The set call parses with the V2 switch parser, unlike querySwitchStatus.
        return ResponseParser.parseSwitchStatusV2(post(context, PATH_SET_SWITCH,
                RequestBuilder.buildSwitchStatusRequest(context, appId, appSecret, phoneId, status)));
    }
}
