/*
 * Contract for starting a cancellable authentication that reports through an AuthListener.
 */
package cn.com.chinatelecom.account.lib.base.fingerprint;

import android.os.CancellationSignal;

public interface Authenticator {

    void authenticate(CancellationSignal signal, FingerprintHelper.AuthListener callback);

}
