package cn.com.chinatelecom.account.lib.base.entities;

import java.io.Serializable;

/**
 * The type Auth result model.
 */
public class AuthResultModel implements Serializable {

    /**
     * The Access token.
     */
    public String accessToken;
    /**
     * The Status.
     */
    public String status;
    /**
     * The At expires in.
     */
    public Long atExpiresIn;
    /**
     * The Refresh token.
     */
    public String refreshToken;
    /**
     * The Rf expires in.
     */
    public Long rfExpiresIn;
    /**
     * The Time stamp.
     */
    public long timeStamp;
    /**
     * The Desen phone.
     */
    public String desenPhone;
    /**
     * The Open id.
     */
    public String openId;
    /**
     * The User risk rating.
     */
    public String userRiskRating;
    /**
     * The Ip risk rating.
     */
    public String ipRiskRating;
    /**
     * The Login mode.
     */
    public String loginMode;
    /**
     * The Result.
     */
    public int result;
    /**
     * The Msg.
     */
    public String msg;


    /**
     * Prints every field by name, with the token values as stored. The boxed expiry fields print
     * "null" when unset. timeStamp and result print 0 by default.
     */
    @Override
    public String toString() {
        return "AuthResultModel{" +
                "accessToken='" + accessToken + '\'' +
                ", status='" + status + '\'' +
                ", atExpiresIn=" + atExpiresIn +
                ", refreshToken='" + refreshToken + '\'' +
                ", rfExpiresIn=" + rfExpiresIn +
                ", timeStamp=" + timeStamp +
                ", desenPhone='" + desenPhone + '\'' +
                ", openId='" + openId + '\'' +
                ", userRiskRating='" + userRiskRating + '\'' +
                ", ipRiskRating='" + ipRiskRating + '\'' +
                ", loginMode='" + loginMode + '\'' +
                ", result=" + result +
                ", msg='" + msg + '\'' +
                '}';
    }
}
