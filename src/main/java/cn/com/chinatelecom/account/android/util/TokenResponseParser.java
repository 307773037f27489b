package cn.com.chinatelecom.account.android.util;

import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.base.entities.GetTokenResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponseParser {

    public static GetTokenResponseInfo parseTokenResponse(GetTokenResponseInfo responseInfo, String respnseInfo)
    {
        JSONObject jsonObject = null;
        try {
            if (!TextUtils.isEmpty(respnseInfo)) {
                jsonObject = new JSONObject(respnseInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            responseInfo.result = jsonObject.optInt("result");
            responseInfo.accessToken = jsonObject.optString("accessToken");
            responseInfo.msg = jsonObject.optString("msg");
            responseInfo.data = jsonObject.optString("data");
        }

        return responseInfo;
    }
}
