/*
 * A dialog that shows a code in a text view and closes when its confirm button is clicked.
 * updateCode posts the code through a Handler bound to the Looper of the thread that built the
 * dialog, so the text is set on that thread. Messages with what 0 set the text, showing a fallback
 * prompt for an empty code; other values are ignored. Window flags are applied again on every
 * focus change.
 */
package cn.com.chinatelecom.account.lib.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.com.chinatelecom.account.R;

public class SmsCodeDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView confirmButton;
    private TextView codeText;

    public SmsCodeDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    private void setupWindow() {
        getWindow().getDecorView().setSystemUiVisibility(56628999);//隐藏虚拟按键
        // From API 28 the window may extend into a display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * A what-0 message needs codeText, which onCreate assigns, so updateCode(0, …) must only be
     * handled after the dialog has been created. A null code fails at msg.obj.toString().
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                String code = msg.obj.toString();
                codeText.setText(TextUtils.isEmpty(code) ? "请重新获取" : code);
            }
            super.handleMessage(msg);
        }
    };

    public void updateCode(int what, String code){
        Message msg = new Message();
        msg.what = what;
        msg.obj = code;
        handler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_sms_dialog_sure){
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ct_account_sms_code_dialog);
        codeText = findViewById(R.id.tv_sms_code);
        confirmButton = findViewById(R.id.tv_sms_dialog_sure);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Running this from every focus change applies the flags again each time the window gains
        // or loses focus, not just once.
        setupWindow();
    }
}
