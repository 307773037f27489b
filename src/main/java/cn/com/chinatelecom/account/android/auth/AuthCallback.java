/*
 * Two-way answer from the login confirmation screen.
 */
package cn.com.chinatelecom.account.android.auth;

/**
 * 用户在授权页面的选择
 */
public interface AuthCallback {
    void onConfirm();

    void onCancel();
}
