/*
 * Copies the fields of a token response's JSON text into the GetTokenResponseInfo it came with,
 * changing that object in place and returning it so callers can reassign.
 */
package cn.com.chinatelecom.account.android.util;

import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.base.entities.GetTokenResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponseParser {

    public static GetTokenResponseInfo parseTokenResponse(GetTokenResponseInfo responseInfo, String responseJson)
    {
        JSONObject jsonObject = null;
        try {
            // Null, empty or malformed JSON leaves jsonObject null, so the object is returned
            // unchanged.
            if (!TextUtils.isEmpty(responseJson)) {
                jsonObject = new JSONObject(responseJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            // optInt gives 0 when "result" is missing, which the services treat as success; the
            // optString calls give "" for missing keys.
            responseInfo.result = jsonObject.optInt("result");
            responseInfo.accessToken = jsonObject.optString("accessToken");
            responseInfo.msg = jsonObject.optString("msg");
            responseInfo.data = jsonObject.optString("data");
        }

        return responseInfo;
    }
}
