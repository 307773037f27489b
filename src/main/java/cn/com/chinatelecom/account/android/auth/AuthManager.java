/*
 * Process-wide singleton holding at most one pending AuthCallback. A new set replaces any earlier
 * callback, and AuthLoginActivity takes the callback and clears the slot.
 */
package cn.com.chinatelecom.account.android.auth;

/**
 * 保存授权页面的回调
 */
public class AuthManager {
    private static final AuthManager instance = new AuthManager();
    private AuthCallback authCallback;

    private AuthManager() {
    }

    public static AuthManager getInstance() {
        return instance;
    }

    public AuthCallback getAuthCallback() {
        return authCallback;
    }

    public void setAuthCallback(AuthCallback authCallback) {
        this.authCallback = authCallback;
    }
}
