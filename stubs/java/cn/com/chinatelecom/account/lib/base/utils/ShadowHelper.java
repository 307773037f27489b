/*
 * The shadowed natives run as plain Java. dnenwret and dnepmret both decrypt through the same aes
 * helper, so they behave the same. cinetw encrypts with that helper too, and any cipher or JSON
 * failure surfaces as IllegalStateException.
 */
package cn.com.chinatelecom.account.lib.base.utils;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library libCtaLib behind Helper (JNI): a Robolectric shadow,
 * registered in robolectric.properties, with only the natives the code calls. A key text K
 * gives the AES-128 key MD5(K) (AES/ECB/PKCS5Padding), as in the SDK's AppKeyProvider; the
 * account-server stand-in (stubs.AccountServerStub) undoes what this encrypts. The public key
 * pairs with the private key that only the server stand-in holds.
 */
@Implements(Helper.class)
public class ShadowHelper {

    static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDMN3k0unrPEgha/v9yRXqYbaefSlTGwee0U1Ksefc77C2Nsj3i0R2osNtxVZfQJMGxsOvw6GoMsbFr4Azvo7SZeLmRGAU4yY7+0utlxCs7u5lLZiT910iFlMaX6I1y7Xb+ctAuSCWSbkTwbsdVho63TzRJoNY1tWcmRsZpPuemjQIDAQAB";

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected static String gtpubKy() {
        return PUBLIC_KEY;
    }

    @Implementation
    protected static byte[] dnenwret(byte[] data, String key) {
        return aes(Cipher.DECRYPT_MODE, data, key);
    }

    @Implementation
    protected static byte[] dnepmret(byte[] data, String key) {
        return aes(Cipher.DECRYPT_MODE, data, key);
    }

    /**
     * The login body a page posts: {"p":{"appId":..,"paras":AES(appSecret, json)},"k":randomKey},
     * where json holds the access code, the random key the reply is encrypted with, the version,
     * the request count and the device text.
     */
    @Implementation
    protected static String cinetw(Context context, String appId, String appSecret, String accessCode,
                                   String randomKey, int version, long accessCount, String extra) {
        try {
            JSONObject inner = new JSONObject();
            inner.put("accessCode", accessCode);
            inner.put("randomKey", randomKey);
            inner.put("version", version);
            inner.put("accessCount", accessCount);
            inner.put("extra", extra);
            JSONObject p = new JSONObject();
            p.put("appId", appId);
            p.put("paras", Base64.encodeToString(aes(Cipher.ENCRYPT_MODE, inner.toString().getBytes("UTF-8"), appSecret), Base64.NO_WRAP));
            JSONObject result = new JSONObject();
            result.put("p", p);
            result.put("k", randomKey);
            return result.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] aes(int mode, byte[] data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
