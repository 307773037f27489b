/*
 * Public-field response model on BaseResModel, with the switch kept as the server's status string.
 */
package cn.com.chinatelecom.account.lib.base.entities;

/**
 * A user's multi-device login switch.
 */
public class SwitchStatusResModel extends BaseResModel {
    public String status;
    public String mobile;
    public String userId;
}
