/*
 * Response model with a PhoneItem list, initialised empty, and an interval time.
 */
package cn.com.chinatelecom.account.lib.base.model;

import cn.com.chinatelecom.account.lib.base.entities.BaseResModel;

import java.util.ArrayList;

public class ListResponse extends BaseResModel {

    public ArrayList<PhoneItem> items = new ArrayList<PhoneItem>();
    public long intervalTime;

}
