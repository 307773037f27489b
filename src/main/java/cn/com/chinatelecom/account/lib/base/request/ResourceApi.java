/*
 * Builds bodies for the resource endpoints and posts them on the calling thread to the host
 * NetworkUtil gives. requestResources parses the reply into a ListResponse, while requestResource
 * returns the raw body. getParams stands apart and supplies the user agent pairs.
 */
package cn.com.chinatelecom.account.lib.base.request;

import android.content.Context;

import cn.com.chinatelecom.account.lib.app.crypto.AppKeyProvider;
import cn.com.chinatelecom.account.lib.app.helper.AuthConfig;
import cn.com.chinatelecom.account.lib.app.http.HttpHelper;
import cn.com.chinatelecom.account.lib.app.http.PostResult;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;
import cn.com.chinatelecom.account.lib.base.manager.LoginSessionStore;
import cn.com.chinatelecom.account.lib.base.model.ListResponse;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The account server's H5 resource calls: the package list and the user centre's login body.
 */
public class ResourceApi {

    public static final String PATH_RESOURCES = "/api/resources";
    public static final String PATH_CENTER = "/api/userCenter";

    /** What the SDK adds to a WebView's user agent. */
    public static Map<String, String> getParams(Context context) {
        // LinkedHashMap keeps insertion order, so iteration gives CtaSDK first and then CtaAppId.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("CtaSDK", "v3.8.0");
        // A missing app id becomes an empty value rather than null.
        params.put("CtaAppId", AuthConfig.getAppId() == null ? "" : AuthConfig.getAppId());
        return params;
    }

    /** The resource packages the server offers; appId and appSecret come as the first two. */
    public static ListResponse requestResources(Context context, String appId, String appSecret, String resourceVersions,
                                                String resourceTypes, String updateInterval) {
        Map<String, String> params = new HashMap<>();
        // Null arguments become empty strings, so all four keys are always in the map.
        params.put("phoneNum", resourceVersions == null ? "" : resourceVersions);
        params.put("resourceTypes", resourceTypes == null ? "" : resourceTypes);
        params.put("updateInterval", updateInterval == null ? "" : updateInterval);
        // Current clock time in milliseconds, written as a decimal string.
        params.put("timeStamp", Long.toString(LoginSessionStore.getTimestamp(context)));
        // The fixed strings are passed as they stand, together with the app credentials and the
        // parameter map.
        String payload = AppKeyProvider.buildRequestParams("30020", "json", "v1.5", appId, appSecret, params);
        PostResult result = HttpHelper.postForm(context, NetworkUtil.getHost(context) + PATH_RESOURCES, null, payload, null);
        return ResponseParser.parseResourceList(result);
    }

    /** The body of the user centre's login post for a token, as the server's JSON text. */
    public static String requestResource(Context context, String appId, String appSecret, Map<String, String> headers,
                                         String accessToken) {
        String payload = RequestBuilder.buildAccessTokenOnlyRequest(context, appId, appSecret, accessToken);
        PostResult result = HttpHelper.postForm(context, NetworkUtil.getHost(context) + PATH_CENTER, headers, payload, null);
        // Any status other than 200 gives null, so callers must treat null as failure. A 200 reply
        // is returned even when its body is empty.
        return result.responseCode == HttpURLConnection.HTTP_OK ? result.body : null;
    }
}
