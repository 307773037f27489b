/*
 * Response model extending BaseResModel with phone, operator type, code, a number list, token and
 * expiry.
 */
package cn.com.chinatelecom.account.lib.base.model;

import cn.com.chinatelecom.account.lib.base.entities.BaseResModel;

import java.util.List;

public class CarrierInfo extends BaseResModel {

    public String phone;
    public String operatorType;
    public int code;
    public List<String> numbers;
    public String token;
    public long expiresIn;
    
}
