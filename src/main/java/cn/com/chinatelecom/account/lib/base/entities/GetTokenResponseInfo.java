package cn.com.chinatelecom.account.lib.base.entities;

/**
 * The type Get token response info.
 */
public class GetTokenResponseInfo {

    /**
     * 请求返回结果
     */
     public int responseCode = -1;

     /**
      * 返回的数据json String
      */
     public String respnseInfo;

     /**
      * 返回码
      */
     public int result = -1;
     /**
      * 返回信息
      */
     public String msg;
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
      * The Phone num.
      */
     public String phoneNum;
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
      * The App name.
      */
     public String appName;
     /**
      * The Token code.
      */
     public String tokenCode;
     /**
      * The Data.
      */
     public String data;
     /**
      * The random key.
      */
     public String randomKey;
     /**
      * The User Info.
      */
     public String userInfo;

}
