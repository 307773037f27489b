/*
 * Opens the CtAuth authorization screen as soon as it is created, with its own layout shown
 * beneath. The AuthResultListener stores each outcome in the static authResult. On success it also
 * saves the token and its expiry in TokenStore, adds the account and broadcasts a login action.
 * Every outcome, whether success, failure or custom, reveals the success layout. The activity is
 * left either by the login button or by an "EAccount.ACTION_NEXT_BUTTON" broadcast. Both send the
 * PendingIntent from the launching intent and then finish.
 */
package cn.com.chinatelecom.account.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.com.chinatelecom.account.android.util.AccountUtils;
import cn.com.chinatelecom.account.android.util.TokenStore;
import cn.com.chinatelecom.account.android.util.WindowUtils;
import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.app.utils.AuthActivityUtils;
import cn.com.chinatelecom.account.lib.auth.CtAuth;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;

public class StartTransitActivity extends Activity {

    private Button loginButton;
    private LinearLayout successLayout;
    /**
     * Static, so the last result outlives this activity; it is overwritten only by a non-null
     * model.
     */
    public static AuthResultModel authResult;
    private TokenStore tokenStore = new TokenStore();
    /**
     * Registered in initViews and unregistered in onDestroy, so the same instance must be used for
     * both.
     */
    NextButtonReceiver nextButtonReceiver = new NextButtonReceiver();

    /**
     * It registers the receiver, so it must run only once per instance to stay paired with
     * onDestroy.
     */
    private void initViews() {
        WindowUtils.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        WindowUtils.setTranslucent(this, true);
        loginButton = findViewById(R.id.bt_login_sure);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPendingIntent();
                finish();
            }
        });

        successLayout = findViewById(R.id.ll_start_guide_login_success);
        successLayout.setVisibility(View.GONE);

        registerNextReceiver();
    }

    private void registerNextReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EAccount.ACTION_NEXT_BUTTON");
        registerReceiver(nextButtonReceiver, intentFilter);
    }

    private void sendPendingIntent() {
        // Without the extra nothing is sent, but callers still finish the activity.
        PendingIntent pi = getIntent().getParcelableExtra("EACCOUNT_GUIDE_PENDING_INTENT");
        if (pi != null) {
            try {
                pi.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent is only logged, and the activity still finishes.
                e.printStackTrace();
            }
        }
    }

    /**
     * UI changes are posted with runOnUiThread, so these callbacks may arrive on any thread.
     */
    AuthResultListener authListener = new AuthResultListener() {
        @Override
        public void onSuccess(AuthResultModel authResultModel) {
            if (authResultModel != null) {
                authResult = authResultModel;
                // 保存token 和 timeout
                tokenStore.saveAccessToken(getApplicationContext(), authResultModel.accessToken);
                // atExpiresIn is scaled by 1000 in long arithmetic: timeStamp 1,000,000 and
                // atExpiresIn 7200 give 8,200,000. EAccountHomeActivity compares this value with
                // System.currentTimeMillis().
                tokenStore.saveTokenTimeOut(getApplicationContext(), authResultModel.timeStamp + authResultModel.atExpiresIn * 1000L);
                // 添加登录信息
                AccountUtils.addAccount(StartTransitActivity.this, authResultModel.desenPhone);
                AccountUtils.sendSettingsLoginAction(StartTransitActivity.this);
            }
            // The layout is shown even when the model is null and nothing was saved.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    successLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onFail(AuthResultModel authResultModel) {
            // A null model keeps the previous authResult.
            if (authResultModel != null) {
                authResult = authResultModel;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    successLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onCustomDeal(int resultCode, String desc) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    successLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The setup state is reset before the authorization screen opens.
        AuthActivityUtils.setSetupState(0);

        CtAuth.getInstance().openAuthActivity(getBaseContext(), authListener);
        // Arguments 0, 0 remove the transition animation.
        overridePendingTransition(0, 0);

        setContentView(R.layout.activity_hisense_login);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(nextButtonReceiver);
    }

    public class NextButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter only admits this action, so a match sends the PendingIntent and closes
            // the activity.
            if (action.equals("EAccount.ACTION_NEXT_BUTTON")) {
                sendPendingIntent();
                finish();
            }
        }
    }
}
