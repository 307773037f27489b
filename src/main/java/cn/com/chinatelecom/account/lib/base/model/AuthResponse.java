/*
 * Server response for an authentication, carrying tokens with their expiries, risk ratings and
 * account fields, plus a static converter into AuthResultModel.
 */
package cn.com.chinatelecom.account.lib.base.model;

import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.base.entities.BaseResModel;

public class AuthResponse extends BaseResModel {

    public String accessToken;
    public String status;
    public String confirmCode;
    public Long atExpiresIn;
    public String refreshToken;
    public String userRiskRating;
    public String ipRiskRating;
    public Long rfExpiresIn;
    public String desenPhone;
    public String openId;
    public String loginMode;
    /**
     * Primitive, so it is 0 when not set, unlike the boxed expiry fields.
     */
    public long timeStamp;

    /**
     * Copies the response into an AuthResultModel. A null response gives an empty model, never
     * null. confirmCode is not carried over. atExpiresIn and rfExpiresIn are boxed Long and may be
     * null.
     */
    public static AuthResultModel toAuthResultModel(AuthResponse response){
        AuthResultModel model = new AuthResultModel();
        if(response!=null){
            // result and msg are inherited from BaseResModel.
            model.result = response.result;
            model.msg = response.msg;
            model.accessToken = response.accessToken;
            model.atExpiresIn = response.atExpiresIn;
            model.refreshToken= response.refreshToken;
            model.rfExpiresIn = response.rfExpiresIn;
            model.desenPhone = response.desenPhone;
            model.status = response.status;
            model.openId = response.openId;
            model.loginMode = response.loginMode;
            model.timeStamp = response.timeStamp;
            model.userRiskRating = response.userRiskRating;
            model.ipRiskRating = response.ipRiskRating;
        }
        return model;
    }

}
