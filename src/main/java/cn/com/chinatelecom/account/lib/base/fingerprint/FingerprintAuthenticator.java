/*
 * Runs a fingerprint check through the platform FingerprintManager while showing a
 * FingerprintDialog, and turns the system callbacks into dialog updates and AuthListener calls.
 * authenticate stores the listener, then builds and shows the dialog, then starts the scan with
 * the caller's CancellationSignal. The inner callback reads the dialog and listener fields that
 * this call set. Dismissing the dialog, by any path, cancels the signal and the dialog's
 * countdown.
 */
package cn.com.chinatelecom.account.lib.base.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.text.TextUtils;

public class FingerprintAuthenticator implements Authenticator {

    /**
     * Fetched in the constructor and null when getSystemService has no such service, so the two
     * capability checks return false then.
     */
    private FingerprintManager fingerprintManager;
    private FingerprintCallback authCallback = new FingerprintCallback();
    private Activity activity;
    private FingerprintHelper.AuthListener callback;
    private FingerprintDialog dialog;

    public FingerprintAuthenticator(Activity activity) {
        this.activity = activity;
        this.fingerprintManager = getFingerprintManager(activity);
    }

    /**
     * Caches the service lazily; the constructor is the only caller, so afterwards the field is
     * either set or null.
     */
    private FingerprintManager getFingerprintManager(final Context context) {
        if (fingerprintManager == null) {
            fingerprintManager = context.getSystemService(FingerprintManager.class);
        }
        return fingerprintManager;
    }

    @Override
    public void authenticate(final CancellationSignal signal, FingerprintHelper.AuthListener callback) {
        this.callback = callback;
        // Each call builds a fresh dialog that replaces the previous one, so cancel() and the
        // callbacks act only on the latest.
        dialog = new FingerprintDialog(activity, cn.com.chinatelecom.account.R.style.CtAccountFingerprintDialog);
        // Ties the scan to the dialog: every dismissal, whether from a button, success, the error
        // countdown or cancel(), cancels the signal and stops the countdown timer.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (signal != null) {
                    signal.cancel();
                }
                FingerprintAuthenticator.this.dialog.cancelTimer();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        // "Other ways" ends the attempt with AuthListener.onCancel, while the plain cancel button
        // only cancels the signal and does not notify the listener.
        dialog.setListener(new FingerprintDialog.DialogListener() {
            @Override
            public void onOtherWays() {
                if (FingerprintAuthenticator.this.callback != null) {
                    FingerprintAuthenticator.this.callback.onCancel();
                    signal.cancel();
                }
            }
            @Override
            public void onCancel() {
                signal.cancel();
            }
        });
        dialog.show();
        // Scans with no crypto object, flags 0 and a null handler; the dialog is shown first so
        // that its views are bound before any result is posted to it.
        fingerprintManager.authenticate(null, signal, 0, authCallback, null);
    }

    /**
     * 判断设备是否有指纹模块
     */
    public boolean isHardwareDetected() {
        if (fingerprintManager != null) {
            return fingerprintManager.isHardwareDetected();
        }
        return false;
    }

    /**
     * 判断设备是否录有指纹
     */
    public boolean hasEnrolledFingerprints() {
        if (fingerprintManager != null) {
            return fingerprintManager.hasEnrolledFingerprints();
        }
        return false;
    }

    /**
     * Dismissal goes through the listener set in authenticate, so this also cancels the scan;
     * before the first authenticate it does nothing.
     */
    public void cancel() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Maps each platform outcome to a FingerprintDialog state code: 0 success, 1 canceled, 2 help,
     * 3 retry, 4 error.
     */
    private class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            // Any error other than cancellation switches the dialog to its countdown error view
            // and reports -60001 with a fixed message; a cancellation only closes the dialog and
            // does not call the listener.
            if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                if (dialog != null) {
                    dialog.showMessage(4, errString.toString());
                }
                if (callback != null) {
                    callback.onError(-60001, "生物认证失败");
                }
            } else {
                if (dialog != null) {
                    dialog.showMessage(1, errString.toString());
                    dialog.dismiss();
                }
            }
        }

        @Override
        public void onAuthenticationFailed() {
            // A non-matching finger does not end the scan; only the prompt changes and shakes.
            if (dialog != null) {
                dialog.showMessage(3, "指纹验证失败，请再试一次");
            }
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            super.onAuthenticationHelp(helpCode, helpString);
            // Empty help strings are dropped here, so from this class code 2 always carries text.
            if (dialog != null && !TextUtils.isEmpty(helpString)) {
                dialog.showMessage(2, helpString.toString());
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // onSuccess runs before dismiss, so the listener is called before the dismiss listener
            // cancels the signal; success is reported only while a dialog exists.
            if (dialog != null) {
                dialog.showMessage(0, "指纹识别成功");
                if (callback != null) {
                    callback.onSuccess();
                }
                dialog.dismiss();
            }
        }
    }
}
