/*
 * Exposes JavaScript-callable methods to a WebView page. Each method either answers a page query
 * (device data, current time, network state, user GUID, usable screen height) or performs a small
 * client action (hide the keyboard, clear the cached access code). Every method delegates to a
 * utility class using the stored Context. Values go back as Strings or ints because the bridge
 * hands them straight to the page's script.
 */
package cn.com.chinatelecom.account.lib.base.h5api;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import cn.com.chinatelecom.account.lib.app.utils.AppConfig;
import cn.com.chinatelecom.account.lib.app.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.app.utils.DeviceStateUtil;
import cn.com.chinatelecom.account.lib.base.manager.AccessCodeManager;
import cn.com.chinatelecom.account.lib.base.request.RequestBuilder;

public abstract class JSKitBase {
    /**
     * Kept private, so subclasses that need the Context keep their own reference to the same
     * object passed to this constructor.
     */
    private Context context;

    public JSKitBase(Context context) {
        this.context = context;
    }

    /**
     * 获得设备信息
     */
    @JavascriptInterface
    public String getDeviceData() {
        return RequestBuilder.buildDeviceInfoJson(context);
    }

    /**
     * 获得当前时间戳
     */
    @JavascriptInterface
    public String getCurrTimeStamp() {
        return Long.toString(System.currentTimeMillis());
    }

    /**
     * 检测当前是否有网络链接
     */
    @JavascriptInterface
    public String isNetworkAvailable(String connectedNW) {
        // Answers with the text "true" or "false" rather than a boolean, so page scripts must
        // compare strings.
        return DeviceStateUtil.isNetworkConnected(context) ? "true" : "false";
    }

    /**
     * 获取设备唯一标识
     */
    @JavascriptInterface
    public String getUserGUID() {
        return DeviceInfoUtil.getUserGUID(context);
    }

    /**
     * 隐藏软键盘
     */
    @JavascriptInterface
    public void hideClientKeyBoard() {
        AppConfig.hideKeyboard(context);
    }

    @JavascriptInterface
    public void delAccessCodeData() {
        // Passing null to setCodeInfo is the same call autoLoginSuccess makes when it consumes an
        // access code.
        AccessCodeManager.setCodeInfo(null);
    }

    /**
     * 获得Webview视图高度
     */
    @JavascriptInterface
    public int getScreenHeight() {
        // The Context must be an Activity here; any other Context makes this cast throw
        // ClassCastException back through the bridge.
        Activity activity = (Activity) context;
        // The pixel height left after removing both bars is converted to dp and then truncated by
        // the int cast. For example, 2000 - 80 - 120 gives 1800 px before conversion.
        return (int) (AppConfig.pxToDp(context, AppConfig.getScreenHeight(activity)
                - AppConfig.getTopBarHeight(activity) - AppConfig.getBottomBarHeight()));
    }

    /**
     * 获得H5js类名称
     */
    @JavascriptInterface
    public String getClassName() {
        return "JSKitOnClient";
    }
}
