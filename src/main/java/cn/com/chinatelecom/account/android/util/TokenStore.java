/*
 * Persists the access token and its absolute expiry time in the private SharedPreferences file
 * "AccessToken". Each method reopens the file by name, so the stored state is shared by every
 * TokenStore instance and by both AIDL services in the app.
 */
package cn.com.chinatelecom.account.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 处理本地token存储
 */
public class TokenStore {

    public String getAccessToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences("AccessToken",
            Context.MODE_PRIVATE);
        // Returns "" when nothing is stored, which the services' TextUtils.isEmpty checks treat as
        // having no token.
        return sp.getString("accessToken", "");
    }
    
    /**
     * commit writes synchronously; a null tokenTimeout throws when it is unboxed for putLong.
     */
    public void saveTokenTimeOut(Context context, Long tokenTimeout) {
        SharedPreferences sp = context.getSharedPreferences("AccessToken",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putLong("tokenTimeOut", tokenTimeout);
        e.commit();
    }
    
    public void saveAccessToken(Context context, String accessToken) {
        SharedPreferences sp = context.getSharedPreferences("AccessToken",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString("accessToken", accessToken);
        e.commit();
    }
    
    public Long getTokenTimeOut(Context context) {
        SharedPreferences sp = context.getSharedPreferences("AccessToken",
            Context.MODE_PRIVATE);
        // -1 when the expiry was never saved, which always compares as earlier than the current
        // time.
        return sp.getLong("tokenTimeOut", -1L);
    }
}
