/*
 * Hosts the account authentication page in a WebView and reports the outcome through
 * LoginCallback. onCreate runs in a fixed order: fingerprint setup, creation of LoginCallback and
 * AuthViewHolder, view binding, the first page load, then receiver registration. Binding has to
 * come before loading because authWebView is only assigned during binding. The initial URL sets
 * loginType, and onBackPressed uses it to choose between reloading the initial page, stepping back
 * in history, or ending with result -7002. In the first-run setup state the activity also shows
 * guide buttons and listens for SMS codes, which it displays in a dialog; onDestroy undoes every
 * registration and clears the shared auth parameters.
 */
package cn.com.chinatelecom.account.lib.base.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.chinatelecom.account.lib.app.helper.AuthConfig;
import cn.com.chinatelecom.account.lib.app.utils.AuthActivityUtils;
import cn.com.chinatelecom.account.lib.app.utils.ErrorUtil;
import cn.com.chinatelecom.account.lib.app.utils.StatusBarUtils;
import cn.com.chinatelecom.account.lib.base.fingerprint.FingerprintHelper;
import cn.com.chinatelecom.account.lib.base.manager.CanGetmobileReceiver;
import cn.com.chinatelecom.account.lib.base.manager.ClientInfoProvider;
import cn.com.chinatelecom.account.lib.base.manager.LoginCallback;
import cn.com.chinatelecom.account.lib.base.manager.NetWorkStateReceiver;
import cn.com.chinatelecom.account.lib.base.utils.DensityUtil;
import cn.com.chinatelecom.account.lib.base.webview.AuthViewHolder;
import cn.com.chinatelecom.account.lib.base.webview.WebViewHost;

/**
 * 用户认证页面。
 */
public class AuthActivity extends Activity {
    private static final String TAG = "AuthActivity";
    /**
     * Assigned from the view holder in registerReceivers and cleared in onDestroy. bindViews runs
     * earlier and passes the field to authView.init while it is still null on a fresh instance.
     */
    public String bridgeName;
    public final static String MSG_KEY_AUTH_CODE = "regauthcode";
    /**
     * Never assigned in this class, so it keeps the int default of 0 unless set elsewhere.
     * authCodeHandler only accepts messages whose what equals this value.
     */
    public static int MSG_WHAT_AUTH_CODE;

    //WebView和登录回调管理类
    private AuthViewHolder authView = null;
    private WebViewHost authWebView = null;
    private LoginCallback authManager;
    private Context context;
    private ClientInfoProvider clientInfoProvider = null;
    private NetWorkStateReceiver networkReceiver = null;
    // JSSDK可用标记
    private boolean sdkReady = true;
    /**
     * Stays "autoLogin" when the initial URL matches none of the page names checked in
     * loadInitialUrl.
     */
    private String loginType = "autoLogin";
    private SmsCodeDialog smsCodeDialog;
    /**
     * Created and registered on the application context only in the first-run setup state;
     * onDestroy unregisters it through the same context.
     */
    private SMSReceiver smsReceiver = null;

    private TextView previousText;
    private TextView nextText;
    private TextView guideTitleText;
    private RelativeLayout buttonLayout;

    private CanGetmobileReceiver canGetMobileReceiver;

    private ImageView smsCodeImage;
    private String initialUrl;

    public static final int STATUS_BAR_TRANSPARENT = 0x8;
    public static final int NAVIGATION_BAR_TRANSPARENT = 0x8000;
    /**
     * Combines the two flags above: 0x8 | 0x8000 = 0x8008.
     */
    public static final int SYSTEM_UI_TRANSPARENT = STATUS_BAR_TRANSPARENT | NAVIGATION_BAR_TRANSPARENT;
    /**
     * Most recent code delivered through authCodeHandler. The SMS-code icon reopens a dialog with
     * this value and does nothing while it is empty.
     */
    private String authCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        //指纹
        initAuth();
        authManager = new LoginCallback(this);
        authView = new AuthViewHolder(this);
        setContentView(authView);
        // Assigns authWebView and the guide views; loadInitialUrl and registerReceivers both
        // dereference authWebView afterwards.
        bindViews();
        loadInitialUrl();
        registerReceivers();

    }


    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Cancels any fingerprint prompt in progress when the user leaves with Home or a similar
        // action. authHelper is assigned in initAuth whether or not authentication is possible, so
        // it is never null here.
        authHelper.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarUtils.clearTranslucent(this);
            StatusBarUtils.setLightStatusBar(this, true);
        }

    }

    private FingerprintHelper.ResultCallback authCallback;
    private FingerprintHelper authHelper;

    private void initAuth() {
        // The helper is kept even when it cannot authenticate. In that case the method returns
        // early, authCallback stays null and the biometry flag is left unset.
        authHelper = FingerprintHelper.of(this);
        if (!authHelper.canAuthenticate()) return;
        AuthActivityUtils.setBiometrySupported(true);
        authCallback = new FingerprintHelper.ResultCallback() {
            @Override
            public void onResult() {
                // The reload goes through runOnUiThread because WebView methods have to be called
                // on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A successful fingerprint result reloads the current login URL.
                        // Re-setting the same value keeps LoginCallback's record in step with the
                        // page being loaded.
                        String url = authManager.getLoginUrl();
                        authManager.setLoginUrl(url);
                        authWebView.loadUrl(url);
                    }
                });
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Exceptions from the chrome client are printed and not rethrown, so a bad result
            // cannot crash the activity.
            dispatchActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10000 goes to receiveData and 10001 to receiveDataFor5. A cancelled result
        // or missing intent still delivers null, so the chrome client always gets an answer.
        if (requestCode == 10000) {
            Uri uri = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                uri = data.getData();
            }
            authView.getAuthWebChromeClient().receiveData(uri);
        } else if (requestCode == 10001) {
            Uri uri = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                uri = data.getData();
            }
            authView.getAuthWebChromeClient().receiveDataFor5(uri);
        }
    }

    @Override
    public void onBackPressed() {
        // 根据当前URL决定重新加载初始页面、后退或直接回调 -7002
        if (authWebView != null && authWebView.canGoBack()) {
            String url = authWebView.getUrl();
            // While history exists but the URL is unknown, Back is ignored completely.
            if (url == null)
                return;
            // When an auth type other than "mm" and auth info are both set, these rules replace
            // the loginType rules. The error page reloads the initial page, the initial or
            // auto-login page reports -7002, and any other page goes back.
            if (!TextUtils.isEmpty(AuthConfig.getAuthType()) && !AuthConfig.getAuthType().equals("mm") && !TextUtils.isEmpty(AuthConfig.getAuthInfo())) {
                if (url.contains("/error.html")) {
                    // 错误页面，重新加载初始页面
                    authWebView.loadUrl(initialUrl);
                    return;
                } else if (url.contains(initialUrl)
                        || url.contains("/auto_login.html")) {
                    // 初始页面或自动登录页面，直接回调返回
                    authManager.notifyResult(-7002);
                    return;
                }
                authWebView.goBack();
                return;
            }
            // Example: with loginType "autoLogin", a URL ending in "/sms_login.html" reloads
            // initialUrl, while ".../auto_login.html" ends with -7002.
            if (TextUtils.equals(loginType, "autoLogin")) {
                if (url.contains("/error.html") || url.contains("/login.html") || url
                        .contains("/sms_login.html")) {
                    // 错误页面或其他登录页面，重新加载初始页面
                    authWebView.loadUrl(initialUrl);
                    return;
                } else if (url.contains("/auto_login.html")) {
                    // 自动登录页面，直接回调返回
                    authManager.notifyResult(-7002);
                    return;
                }
            } else if (TextUtils.equals(loginType, "smsLogin") || TextUtils
                    .equals(loginType, "accountLogin")) {
                // For SMS or account login the roles are swapped: the auto-login page counts as a
                // detour and reloads the initial page, while the login pages themselves close with
                // -7002.
                if (url.contains("/error.html") || url.contains("/auto_login.html")) {
                    // 错误页面或自动登录页面，重新加载初始页面
                    authWebView.loadUrl(initialUrl);
                    return;
                } else if (url.contains("/sms_login.html") || url
                        .contains("/login.html")) {
                    // 手机号密码或者动态登录页面，直接回调返回
                    authManager.notifyResult(-7002);
                    return;
                }
            }else if(TextUtils.equals(loginType, "auto_login_touchId")){
                if (url.contains("/error.html") || url.contains("/login.html") || url
                        .contains("/sms_login.html")) {
                    // 错误页面或其他登录页面，重新加载初始页面
                    authWebView.loadUrl(initialUrl);
                    return;
                } else if (url.contains("/auto_login_touchId.html")) {
                    // 指纹自动登录页面，直接回调返回
                    authManager.notifyResult(-7002);
                    return;
                }
            }else {
                // 其他情况，不处理
                return;
            }
            // Pages that none of the checks above match step back normally through WebView
            // history.
            authWebView.goBack();
            return;
        } else {
            // 不可以回退的时候，回调错误码-7002
            authManager.notifyResult(-7002);
        }
    }

    private void bindViews() {
        // authCallback is null here when the device cannot use fingerprint authentication.
        authView.init(authManager, bridgeName, authHelper, authCallback);
        authWebView = authView.getAuthWebView();
        previousText = authView.getPreviousText();
        buttonLayout = authView.getButtonRl();
        nextText = authView.getNextText();
        guideTitleText = authView.getGuideTitleText();
        smsCodeImage = authView.getCheckSmsCodeImageView();

        // Called last because it configures the views fetched just above.
        setupNextButton();
    }


    private void registerReceivers() {
        // 注册JS-SDK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The JS-SDK provider is only set up on Lollipop and later. Any Throwable during its
            // setup clears sdkReady, which makes the network listener below register instead.
            if (context != null && authWebView != null)
                try {
                    clientInfoProvider = new ClientInfoProvider();
                    clientInfoProvider.init(context, this, authWebView);
                } catch (Throwable e) {
                    sdkReady = false;
                    e.printStackTrace();
                }
        }
        bridgeName = authView.getBridgeName();
        // Because && binds tighter than ||, this reads as (context set, API below 21 and WebView
        // present) or (SDK setup failed).
        if (context != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && authWebView != null
                || !sdkReady) {// 21以下的系统或JSSDK初始化失败时监听网络变化
            // The else branch unregisters an existing receiver before creating a replacement, so
            // two receivers are never registered for the same action at once.
            if (networkReceiver == null) {
                try {
                    networkReceiver = new NetWorkStateReceiver(authWebView, this);
                    IntentFilter networkFilter = new IntentFilter();
                    // 添加监听网络变化
                    networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    registerReceiver(networkReceiver, networkFilter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // 防止重复注册，先把其反注册下
                    unregisterReceiver(networkReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    networkReceiver = new NetWorkStateReceiver(authWebView, this);
                    IntentFilter networkFilter = new IntentFilter();
                    // 添加监听网络变化
                    networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    registerReceiver(networkReceiver, networkFilter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // 注册获取移动网络处理广播
        if (context != null) {
            try {
                // Registered with LocalBroadcastManager, so it only receives broadcasts sent
                // inside this process through that manager.
                canGetMobileReceiver = new CanGetmobileReceiver(authWebView, this);
                IntentFilter filter = new IntentFilter("com_cangetmobile_receiver_action");
                LocalBroadcastManager.getInstance(context).registerReceiver(
                        canGetMobileReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * 退出时清理WebView
     */
    private void releaseWebView() {
        // Detaches the holder's children first; the WebView is hidden and emptied before destroy
        // is called on it.
        if (authView != null) {
            authView.removeAllViews();
        }
        if (authWebView != null) {
            // 清理流程同样分为 先清理View，然后清理WebView。
            authWebView.setVisibility(View.GONE);
            authWebView.removeAllViews();
            authWebView.destroy();
        }

    }

    @Override
    protected void onDestroy() {
        releaseWebView();
        // Dismissing the dialog here stops it from outliving the activity's window.
        if (smsCodeDialog != null && smsCodeDialog.isShowing()) {
            smsCodeDialog.dismiss();
        }

        //析构完成时移除参数
        AuthConfig.setAuthParams(null);
        try {
            if (smsReceiver != null)
                getApplicationContext().unregisterReceiver(smsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 释放JSSDK
            if (clientInfoProvider != null) {
                try {
                    clientInfoProvider.release();
                    clientInfoProvider = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        /**
         *反注册广播
         */
        if (networkReceiver != null) {
            try {
                unregisterReceiver(networkReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            /**
             *反注册广播
             */
            if (context != null && canGetMobileReceiver != null)

                LocalBroadcastManager.getInstance(context).unregisterReceiver(canGetMobileReceiver);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared just before super.onDestroy, after all the receivers have been released.
        bridgeName = null;

        super.onDestroy();
    }


    /**
     * 初始化后立即加载页面
     */
    private void loadInitialUrl() {
        // The initial URL is also saved as the login URL, and the fingerprint callback reloads
        // that value later.
        initialUrl = authManager.getInitialUrl();
        // 记录初始化URL
        authManager.setLoginUrl(initialUrl);
        if (!TextUtils.isEmpty(initialUrl)) {
            // Matching uses substrings in a fixed order. "/auto_login_touchId.html" does not
            // contain "/auto_login.html", and "/sms_login.html" does not contain "/login.html", so
            // each page resolves to its own type.
            if (initialUrl.contains("/auto_login.html")) {
                loginType = "autoLogin";
            } else if (initialUrl.contains("/sms_login.html")) {
                loginType = "smsLogin";
            } else if (initialUrl.contains("/login.html")) {
                loginType = "accountLogin";
            } else if (initialUrl.contains("/auto_login_touchId.html")) {
                loginType = "auto_login_touchId";
            }
        }
        // The page is loaded even when the URL is empty; only the loginType detection is skipped
        // then.
        authWebView.loadUrl(initialUrl);

    }

    /**
     * 设置下一步按钮
     */
    @SuppressLint({"WrongConstant", "ServiceCast"})
    private void setupNextButton() {
        // The first instance to find the setup state at 0 moves it to 1 and enters the guide mode.
        // Any later instance that finds a non-zero state hides the guide views instead.
        Boolean isFromStart = false;
        if (AuthActivityUtils.getIsSetup() == 0) {
            AuthActivityUtils.setSetupState(1);
            isFromStart = true;
        }
        AuthActivityUtils.setInStart(isFromStart);
        if (AuthActivityUtils.isInStart()) {
            // The SMS receiver exists only in guide mode, so codes are never collected otherwise.
            registerSmsReceiver();
            // The guide title is 100dp tall and sits 50dp from the top. The WebView gets a 110dp
            // top margin to clear the title and a 90dp bottom margin to leave room for the button
            // bar.
            RelativeLayout.LayoutParams guideTitlePara = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(this, 100.0F));
            guideTitlePara.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            guideTitlePara.topMargin = DensityUtil.dp2px(this, 50.0F);
            guideTitleText.setLayoutParams(guideTitlePara);

            RelativeLayout.LayoutParams webPara = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            webPara.topMargin = DensityUtil.dp2px(this, 110.0F);
            webPara.bottomMargin = DensityUtil.dp2px(this, 90.0F);
            authWebView.setLayoutParams(webPara);

            smsCodeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(authCode))
                        showSmsCodeDialog(authCode);
                }
            });
            buttonLayout.setVisibility(View.VISIBLE);
            previousText.setVisibility(View.VISIBLE);
            previousText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the Wi-Fi setup screen, broadcasts the next-button action and closes.
                    // openWifiSettings catches its own failures, so the broadcast and finish run
                    // even when that screen is missing.
                    openWifiSettings(AuthActivity.this);
                    Intent intent = new Intent("EAccount.ACTION_NEXT_BUTTON");
                    sendBroadcast(intent);
                    finish();
                }
            });
            nextText.setVisibility(View.VISIBLE);
            nextText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("EAccount.ACTION_NEXT_BUTTON");
                    sendBroadcast(intent);
                    AuthActivity.this.finish();
                    // Disables the exit animation so the next screen appears without a transition.
                    overridePendingTransition(0, 0);
                }
            });
            ErrorUtil.log("TEaccount", "---------->show nextButton");
        } else {
            guideTitleText.setVisibility(View.GONE);
            previousText.setVisibility(View.GONE);
            nextText.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
            smsCodeImage.setVisibility(View.GONE);
            ErrorUtil.log("TEaccount", "---------->hide nextButton");
        }
    }

    private void showSmsCodeDialog(String code) {

        // Builds a new dialog on every icon click and replaces the reference held in
        // smsCodeDialog.
        smsCodeDialog = new SmsCodeDialog(this, cn.com.chinatelecom.account.R.style.CtAccountSmsCodeDialog);
        smsCodeDialog.setCanceledOnTouchOutside(false);
        smsCodeDialog.updateCode(0, code);
        smsCodeDialog.show();
    }

    public static void openWifiSettings(Activity context) {
        try {
            Intent intent = new Intent();
            // Targets an explicit settings component and passes setup-flow extras. If the activity
            // cannot be started, the exception is printed and nothing happens.
            intent.setClassName("com.android.settings",
                    "com.android.settings.wifi.WifiSetupActivityHmct");
            intent.putExtra("firstRun", true);
            intent.putExtra("direction", "back");

            intent.putExtra("wifi_auto_finish_on_connect", true);
            intent.putExtra("wifi_enable_next_on_connect", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerSmsReceiver() {
        // Listens for three SMS-received actions; the receiver passes codes back through
        // authCodeHandler.
        smsReceiver = new SMSReceiver(authCodeHandler);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        intentFilter.addAction("com.android.mms.transaction.ICC_SMS_RECEIVED");
        intentFilter.addAction("hmct.intent.action.VERIFY_SMS_RECEIVED");
        try {
            if (smsReceiver != null) {
                getApplicationContext().registerReceiver(smsReceiver, intentFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with no Looper argument, so it runs on the thread that constructs the activity,
     * which is the main thread. That lets it touch views directly.
     */
    Handler authCodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (AuthActivity.MSG_WHAT_AUTH_CODE == msg.what) {
                Bundle data = msg.getData();
                if (data == null) {
                    return;
                }
                // Messages without data, or without the code key, are dropped before any state
                // changes.
                String code = data.getString(MSG_KEY_AUTH_CODE, null);
                if (code == null) {
                    return;
                }
                try {
                    // authCode is updated on every message, but only the first code opens a dialog
                    // automatically; the icon is revealed so that later codes can be shown on
                    // demand.
                    authCode = code;
                    showSmsCodeDialogIfAbsent(code);
                    smsCodeImage.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };

    private void showSmsCodeDialogIfAbsent(String code) {
        ErrorUtil.log("show", "--------------->");
        // An existing dialog is neither refreshed nor reopened, so a second code does not replace
        // the one already displayed.
        if (smsCodeDialog == null) {
            smsCodeDialog = new SmsCodeDialog(
                    this, cn.com.chinatelecom.account.R.style.CtAccountSmsCodeDialog);
            smsCodeDialog.setCanceledOnTouchOutside(false);
            smsCodeDialog.updateCode(0, code);
            smsCodeDialog.show();
        }
    }
}
