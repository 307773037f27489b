/*
 * Base for serializable results that carry a result code and message, both preset to -7999;
 * subclasses supply the JSON conversion, and these helpers read or write the two shared fields.
 */
package cn.com.chinatelecom.account.lib.base.entities;

import cn.com.chinatelecom.account.lib.app.utils.ErrorMessageUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseResultSerializable implements Serializable {

    public int result=-7999;
    public String msg = ErrorMessageUtil.getMessage(-7999);

    public abstract JSONObject toJSONObject();
    public abstract <T> T parse(JSONObject jsonObj);

    @Override
    public String toString() {
        // Relies on the subclass's toJSONObject, so a null return there throws here.
        return toJSONObject().toString();
    }

    /**
     * 将JSON字符串解析成公共结果和返回失败信息。
     * @param jsonObj 待解析的JSON串
     */
    public void setBaseResult(JSONObject jsonObj) {
        if (jsonObj != null) {
            // optInt and optString fall back to defaults for missing keys, so the preset is
            // overwritten even when the JSON lacks them; a null object leaves both fields
            // unchanged.
            this.result = jsonObj.optInt("result");
            this.msg = jsonObj.optString("msg");
        }
    }

    /**
     * 将公共请求结果返回失败信息转成JSONObject传输。
     * @return  转成的JSONObject
     */
    public JSONObject getBaseResult() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("result", result);
            jsonObject.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
