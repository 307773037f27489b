/*
 * Asks the user to confirm or cancel another app's login request, showing the appId extra. Confirm
 * calls onConfirm on the AuthCallback held by AuthManager, while cancel and back call onCancel.
 * That callback is cleared before it is called, so each request is answered at most once, and then
 * the activity closes.
 */
package cn.com.chinatelecom.account.android.auth;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.chinatelecom.account.android.R;

/**
 * 其他应用请求登录授权时，由用户确认或取消
 */
public class AuthLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_login);

        String appId = getIntent().getStringExtra("appId");
        TextView messageView = findViewById(R.id.tv_auth_login_message);
        // A missing appId extra shows as an empty name rather than the text "null".
        messageView.setText(getString(R.string.auth_login_message, appId == null ? "" : appId));

        findViewById(R.id.bt_auth_login_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(true);
            }
        });
        findViewById(R.id.bt_auth_login_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back counts as cancel, so a waiting caller always gets an answer.
        finishWith(false);
    }

    private void finishWith(boolean confirmed) {
        AuthCallback callback = AuthManager.getInstance().getAuthCallback();
        // Cleared before the call, so a callback that starts a new request can set its own
        // callback without it being wiped here.
        AuthManager.getInstance().setAuthCallback(null);
        if (callback != null) {
            if (confirmed) {
                callback.onConfirm();
            } else {
                callback.onCancel();
            }
        }
        finish();
    }
}
