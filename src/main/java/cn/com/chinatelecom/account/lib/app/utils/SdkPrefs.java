/*
 * Encrypts an app key and open id pair as JSON with an RSA public key parsed from a string held in
 * the class, and stores the result in the app's private preferences. Every failure is printed and
 * swallowed, so callers never see an error.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.crypto.RsaCrypto;

import java.security.interfaces.RSAPublicKey;

import org.json.JSONObject;

public class SdkPrefs {

    private static String prefsName = "cta_account_apm_sdk";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Parses the key again on each call without caching, and returns null when
     * RsaCrypto.loadPublicKey throws.
     */
    public static RSAPublicKey getRsaPublicKey() {
        try {
            String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCp9yy48TufEwJuNBhLcz82u4eD1tgBCwmbtjXpRiHbVuLiUlo8InuBfYGfFfP0T6swSWIrfKv4LFPh+aX1IBXBXEwpgx1SCcyXn6gfY1qxa6V5kH/QHooVAWJdeExCiYmDMFzBfosOl9CrD7/C3tiA9eS9Yhp5ltOIsMfpkHz8aQIDAQAB";
            return (RSAPublicKey) RsaCrypto.loadPublicKey(publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void saveApmInfo(Context context, String openid, String appId) {
        if (context == null || TextUtils.isEmpty("key_ued_apm_info") || TextUtils.isEmpty(openid) || TextUtils.isEmpty(appId)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appKey", appId);
            jsonObject.put("openId", openid);

            String encrypted = RsaCrypto.encrypt(jsonObject.toString(), getRsaPublicKey());
            // apply() writes asynchronously, and each save replaces the single value kept under
            // this key.
            getPrefs(context).edit().putString("key_ued_apm_info", encrypted).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
