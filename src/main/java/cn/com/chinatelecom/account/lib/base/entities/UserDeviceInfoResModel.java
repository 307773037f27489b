/*
 * detail starts as an empty list, not null.
 */
package cn.com.chinatelecom.account.lib.base.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices bound to a user.
 */
public class UserDeviceInfoResModel extends BaseResModel {
    public List<UserDeviceInfo> detail = new ArrayList<>();
}
