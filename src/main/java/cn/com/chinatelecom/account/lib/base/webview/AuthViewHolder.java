/*
 * Builds the login screen's views in code and holds them so AuthActivity can show or hide each
 * one. Every optional piece starts hidden, leaving the WebView and the progress bar. init must run
 * before any page loads, because it enables JavaScript, installs both clients and registers the
 * bridge. The inner chrome client keeps each pending file-chooser callback between
 * startActivityForResult and the result the activity hands back.
 */
package cn.com.chinatelecom.account.lib.base.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.chinatelecom.account.lib.app.utils.UserAgentUtils;
import cn.com.chinatelecom.account.lib.base.fingerprint.FingerprintHelper;
import cn.com.chinatelecom.account.lib.base.h5api.JSKitOnClient;
import cn.com.chinatelecom.account.lib.base.manager.LoginCallback;
import cn.com.chinatelecom.account.lib.base.utils.DensityUtil;

/**
 * The view AuthActivity shows: the start-mode guide title, the login WebView, the Previous/Next
 * row, the SMS-code image and a progress bar. init sets the WebView up with its client, chrome
 * client, user agent and the JS bridge.
 */
public class AuthViewHolder extends RelativeLayout {

    private final Activity activity;
    private final WebViewHost authWebView;
    private final TextView guideTitleText;
    private final RelativeLayout buttonRl;
    private final TextView previousText;
    private final TextView nextText;
    private final ImageView smsCodeImage;
    private final ProgressBar progressBar;
    /**
     * Created with the holder, so getAuthWebChromeClient returns the same instance before and
     * after init. That is the instance the activity must use to deliver chooser results.
     */
    private final AuthWebChromeClient chromeClient = new AuthWebChromeClient();
    /**
     * Stays null until init runs.
     */
    private String bridgeName;

    public AuthViewHolder(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Color.WHITE);

        guideTitleText = new TextView(activity);
        // The generated id lets layout rules refer to the title.
        guideTitleText.setId(View.generateViewId());
        guideTitleText.setGravity(Gravity.CENTER);
        guideTitleText.setTextColor(Color.BLACK);
        guideTitleText.setTextSize(20);
        guideTitleText.setVisibility(GONE);
        addView(guideTitleText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        authWebView = new WebViewHost(activity);
        // Added second, so children added later (button row, image, progress bar) are drawn over
        // this full-size WebView.
        addView(authWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        buttonRl = new RelativeLayout(activity);
        // The row is 60 dp tall and pinned to the parent's bottom edge.
        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dp2px(activity, 60));
        rowParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(buttonRl, rowParams);
        previousText = rowText("上一步", ALIGN_PARENT_LEFT);
        nextText = rowText("下一步", ALIGN_PARENT_RIGHT);

        smsCodeImage = new ImageView(activity);
        smsCodeImage.setBackgroundColor(Color.rgb(0x1E, 0x6F, 0xD9));
        smsCodeImage.setVisibility(GONE);
        // A 48 dp square centred over the WebView.
        LayoutParams imageParams = new LayoutParams(DensityUtil.dp2px(activity, 48), DensityUtil.dp2px(activity, 48));
        imageParams.addRule(CENTER_IN_PARENT);
        addView(smsCodeImage, imageParams);

        // Horizontal style, 3 dp high, and added last, so it draws on top at the parent's top
        // edge. The chrome client sets its progress and visibility.
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dp2px(activity, 3)));
    }

    /**
     * Adds a hidden label to the button row that is 100 dp wide and fills the row's height. The
     * rule aligns it, for example ALIGN_PARENT_LEFT for the Previous label.
     */
    private TextView rowText(String text, int rule) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.rgb(0x1E, 0x6F, 0xD9));
        view.setGravity(Gravity.CENTER);
        view.setVisibility(GONE);
        LayoutParams params = new LayoutParams(DensityUtil.dp2px(activity, 100), LayoutParams.MATCH_PARENT);
        params.addRule(rule);
        buttonRl.addView(view, params);
        return view;
    }

    public void init(LoginCallback callback, String bridgeName, FingerprintHelper helper, FingerprintHelper.ResultCallback resultCallback) {
        WebSettings settings = authWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // UserAgentUtils builds the string from the settings object it is given, and the result
        // replaces the WebView's user agent.
        settings.setUserAgentString(UserAgentUtils.getUserAgent(activity, settings));
        // The client is given this holder so it can reach the views built above.
        authWebView.setWebViewClient(new AuthWebViewClient(activity, callback, this));
        authWebView.setWebChromeClient(chromeClient);
        JSKitOnClient bridge = new JSKitOnClient(activity, callback, authWebView, helper, resultCallback);
        // The name comes from the bridge itself and is kept, so getBridgeName matches the global
        // object the page sees.
        this.bridgeName = bridge.getClassName();
        // The interface is visible to JavaScript only in pages loaded after this call, which is
        // why init must come before loadUrl.
        authWebView.addJavascriptInterface(bridge, this.bridgeName);
    }

    /** The name the pages call the bridge by. */
    public String getBridgeName() {
        return bridgeName;
    }

    public WebViewHost getAuthWebView() {
        return authWebView;
    }

    public TextView getGuideTitleText() {
        return guideTitleText;
    }

    public RelativeLayout getButtonRl() {
        return buttonRl;
    }

    public TextView getPreviousText() {
        return previousText;
    }

    public TextView getNextText() {
        return nextText;
    }

    public ImageView getCheckSmsCodeImageView() {
        return smsCodeImage;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public AuthWebChromeClient getAuthWebChromeClient() {
        return chromeClient;
    }

    /**
     * Shows the page's progress and lets a page pick a file: the chooser's result comes back
     * through AuthActivity (request codes 10000 and 10001).
     */
    public class AuthWebChromeClient extends WebChromeClient {
        private ValueCallback<Uri> uploadMessage;
        private ValueCallback<Uri[]> uploadMessages;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            // Hidden at 100 and shown below 100, so the next load brings the bar back.
            progressBar.setVisibility(newProgress >= 100 ? GONE : VISIBLE);
        }

        /** Called by pages of older WebViews. */
        public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
            // The callback is held until receiveData delivers a result. A newer call replaces it.
            uploadMessage = callback;
            activity.startActivityForResult(chooser(), 10000);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            uploadMessages = callback;
            activity.startActivityForResult(chooser(), 10001);
            // Returning true tells WebView the callback will be answered. Here receiveDataFor5
            // answers it once and then clears it.
            return true;
        }

        private Intent chooser() {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Every chooser this client opens offers image content only.
            intent.setType("image/*");
            // A null title lets the system use its default chooser title.
            return Intent.createChooser(intent, null);
        }

        public void receiveData(Uri uri) {
            // The null check makes a stray or repeated result do nothing, because the callback is
            // cleared after one delivery.
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(uri);
                uploadMessage = null;
            }
        }

        public void receiveDataFor5(Uri uri) {
            if (uploadMessages != null) {
                // A null uri, such as from a cancelled pick, is passed on as null rather than as
                // an empty array, and WebView treats that as no file chosen.
                uploadMessages.onReceiveValue(uri == null ? null : new Uri[]{uri});
                uploadMessages = null;
            }
        }
    }
}
