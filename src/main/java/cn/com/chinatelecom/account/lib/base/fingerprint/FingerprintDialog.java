/*
 * Modal prompt whose views switch between a normal state and an error state with a three-second
 * countdown, driven by integer state codes. showMessage wraps a code and text in a Message and
 * passes it to a Handler bound to the thread that built the dialog, so callers on other threads
 * can update it. Button clicks and the end of the countdown dismiss the dialog and then notify the
 * DialogListener, which has to be set before either can happen. Views are looked up in onCreate,
 * so no message should be handled before the dialog has been shown.
 */
package cn.com.chinatelecom.account.lib.base.fingerprint;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.chinatelecom.account.android.util.XorDecoder;

public class FingerprintDialog extends Dialog implements View.OnClickListener {

        /**
         * Prompt texts kept as byte arrays and turned into strings by XorDecoder at display
         * time.
         */
        public static final byte[] helpFallbackText = {-30, -91, -67, -29,
                -96, -122, -30, -91, -117, -20, -122, -115, -19, -80, -77};
        public static final byte[] succeededText = {-20, -122, -115, -19, -80,
                -77, -30, -92, -82, -30, -91, -117, -20, -126, -102, -17, -128,
                -107};
        public static final byte[] canceledText = {-20, -122, -115, -19,
                -80, -77, -30, -92, -82, -30, -91, -117, -17, -123, -100, -20,
                -68, -126};
        public static final byte[] failedText = {-20, -122, -115, -19, -80,
                -77, -29, -96, -122, -30, -91, -117, -17, -82, -69, -30, -66,
                -81, -27, -74, -122, -30, -91, -67, -17, -116, -121, -30, -91,
                -97, -18, -78, -118, -20, -90, -85};

        /**
         * Kept to load the shake animation.
         */
        private Context context;
        private TextView cancelText;
        private TextView otherWaysText;
        private ImageView touchIdIcon;
        private TextView noticeText;
        /**
         * Created only by state 4 and null otherwise, which cancelTimer checks.
         */
        private CountDownTimer countDownTimer;
        private RelativeLayout normalLayout, errorLayout;
        private TextView timeText;
        private View divider;
        private DialogListener listener;

        public FingerprintDialog(Context context, int theme) {
            super(context, theme);
            this.context = context;
        }

        /**
         * Runs from onCreate after setContentView; both text buttons route their clicks to
         * onClick.
         */
        private void bindViews() {
            cancelText = findViewById(cn.com.chinatelecom.account.R.id.tv_cancel);
            cancelText.setOnClickListener(this);
            otherWaysText = findViewById(cn.com.chinatelecom.account.R.id.tv_other_ways);
            otherWaysText.setOnClickListener(this);
            touchIdIcon = findViewById(cn.com.chinatelecom.account.R.id.ic_touch_id);
            noticeText = findViewById(cn.com.chinatelecom.account.R.id.tv_touch_notice_text);
            divider = findViewById(cn.com.chinatelecom.account.R.id.vLine);
            errorLayout = findViewById(cn.com.chinatelecom.account.R.id.finger_error_dialog_rl);
            normalLayout = findViewById(cn.com.chinatelecom.account.R.id.finger_normal_dialog_rl);
            timeText = findViewById(cn.com.chinatelecom.account.R.id.finger_error_dialog_time_tv);
        }

        private void startCountDown() {
            // Three seconds with one-second ticks; onTick shows whole seconds through integer
            // division, so 2500 ms remaining reads "2s".
            countDownTimer = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    timeText.setText((millisUntilFinished / 1000) + "s");
                }

                @Override
                public void onFinish() {
                    // Dismissing first fires any dismiss listener, which in the authenticator
                    // stops the scan, and only then is the listener told to offer other ways.
                    FingerprintDialog.this.dismiss();
                    listener.onOtherWays();
                }
            }.start();
        }

        public void shakeNotice() {
            Animation shakeAnimation = AnimationUtils.loadAnimation(context,
                    cn.com.chinatelecom.account.R.anim.ct_account_finger_shack_animation);
            // With fill-after off, the notice returns to its resting state once the shake ends.
            shakeAnimation.setFillAfter(false);
            noticeText.startAnimation(shakeAnimation);
        }

        /**
         * Posts the update instead of applying it, so the view change happens later on the
         * handler's thread, in the order the messages were sent.
         */
        public void showMessage(int what, String message) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = message;
            handler.sendMessage(msg);
        }

        /**
         * The no-argument constructor runs at field initialisation, so it uses the Looper of the
         * thread that constructs the dialog.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // States 2 and 3 break to the shared tail below, which shows the notice, the
                // other-ways link and the divider and shakes the notice; the other states return
                // and set visibility themselves.
                switch (msg.what) {
                    // Success hides the other-ways link and divider so that only the result shows.
                    case 0:
                        normalLayout.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        noticeText.setText(XorDecoder
                                .xorDecode(succeededText));
                        noticeText.setVisibility(View.VISIBLE);
                        otherWaysText.setVisibility(View.GONE);
                        divider.setVisibility(View.GONE);
                        return;
                    // Cancellation sets the text but hides the notice, leaving only the other-ways
                    // option visible.
                    case 1:
                        normalLayout.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        noticeText.setText(XorDecoder
                                .xorDecode(canceledText));
                        noticeText.setVisibility(View.GONE);
                        otherWaysText.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.VISIBLE);
                        return;
                    case 2:
                        normalLayout.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        // msg.obj must be non-null here; an empty string falls back to the stored
                        // help text.
                        String helpText = msg.obj.toString();
                        noticeText
                                .setText(TextUtils.isEmpty(helpText) ? XorDecoder
                                        .xorDecode(helpFallbackText)
                                        : helpText);
                        break;
                    case 3:
                        normalLayout.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        noticeText.setText(XorDecoder
                                .xorDecode(failedText));
                        break;
                    // Error state swaps to the error layout and starts the countdown, which ends
                    // by dismissing the dialog and calling onOtherWays.
                    case 4:
                        normalLayout.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        startCountDown();
                        return;
                    // An unknown code shows the failure text without the shake and without
                    // touching the link or divider.
                    default:
                        normalLayout.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        noticeText.setText(XorDecoder
                                .xorDecode(failedText));
                        noticeText.setVisibility(View.VISIBLE);
                        return;
                }
                noticeText.setVisibility(View.VISIBLE);
                otherWaysText.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                shakeNotice();
            }
        };

        public void setListener(DialogListener listener) {
            this.listener = listener;
        }

        /**
         * 取消计时器
         */
        public void cancelTimer() {
            // Called from the authenticator's dismiss listener, so a dialog closed by another path
            // does not later dismiss again and call onOtherWays.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }

        @Override
        public void onClick(View v) {
            // Both buttons dismiss before notifying, so the dismiss listener always runs before
            // the DialogListener.
            int id = v.getId();
            if (id == cn.com.chinatelecom.account.R.id.tv_cancel) {
                dismiss();
                listener.onCancel();
            } else if (id == cn.com.chinatelecom.account.R.id.tv_other_ways) {
                dismiss();
                listener.onOtherWays();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before bindViews, which looks up its views in this layout.
            this.setContentView(cn.com.chinatelecom.account.R.layout.ct_account_finger_dialog);
            bindViews();
        }

        /**
         * In the authenticator, onOtherWays passes the attempt to the AuthListener, while onCancel
         * only stops the scan.
         */
        public interface DialogListener {
            public void onOtherWays();

            public void onCancel();
        }
    }
