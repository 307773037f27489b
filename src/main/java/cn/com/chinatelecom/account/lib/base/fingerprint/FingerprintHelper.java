/*
 * Entry point that creates a FingerprintAuthenticator only from API 23 (M) on and forwards
 * authentication, capability checks and cancellation to it. Below that level the checks return
 * false and cancel does nothing, so the casts run only when the authenticator exists.
 */
package cn.com.chinatelecom.account.lib.base.fingerprint;

import android.app.Activity;
import android.os.Build;
import android.os.CancellationSignal;

public class FingerprintHelper {

    private Authenticator authenticator;
    private Activity activity;

    public FingerprintHelper(Activity activity) {
        this.activity = activity;
        if (isSupported()) {
            authenticator = new FingerprintAuthenticator(activity);
        }
    }

    public static FingerprintHelper of(Activity activity) {
        return new FingerprintHelper(activity);
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Each call gets its own CancellationSignal; callers need isSupported() to be true, because
     * the authenticator is null otherwise.
     */
    public void authenticate(AuthListener callback) {
        authenticator.authenticate(new CancellationSignal(), callback);

    }

    /**
     * 是否可以指纹识别
     */
    public boolean canAuthenticate() {
        // Short-circuits in order; for example, an API 23 device with a sensor but no enrolled
        // fingerprints fails at the last check.
        return isSupported() && isHardwareDetected()
                && hasEnrolledFingerprints();
    }

    /**
     * 判断设备是否有指纹模块
     */
    public boolean isHardwareDetected() {
        if (isSupported()) {
            return ((FingerprintAuthenticator) authenticator).isHardwareDetected();
        }
        return false;
    }

    /**
     * 判断设备是否录有指纹
     */
    public boolean hasEnrolledFingerprints() {
        if (isSupported()) {
            return ((FingerprintAuthenticator) authenticator).hasEnrolledFingerprints();
        }
        return false;
    }

    /**
     * 关闭dialog
     */
    public void cancel() {
        if (isSupported()) {
            ((FingerprintAuthenticator) authenticator).cancel();
        }
    }

    public interface ResultCallback {
        void onResult();
    }

    public interface AuthListener {
        void onCancel();

        void onError(int errorCode, String errorMessage);

        void onSuccess();
    }

}
