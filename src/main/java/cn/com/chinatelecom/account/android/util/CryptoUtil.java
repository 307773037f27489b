/*
 * Decrypts Base64 AES/ECB/PKCS5Padding text whose key is the 16-byte MD5 of randomKey, which makes
 * it AES-128.
 */
package cn.com.chinatelecom.account.android.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 解密服务端返回的授权码
 */
public class CryptoUtil {

    /**
     * @param data      Base64形式的AES密文
     * @param randomKey 请求时生成的随机密钥，AES密钥为其MD5
     * @return 明文
     */
    public static String decrypt(String data, String randomKey) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(randomKey.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Every failure is thrown to the caller (bad Base64, wrong key, bad padding), unlike
        // AppKeyProvider.decrypt, which returns "".
        return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), "UTF-8");
    }
}
