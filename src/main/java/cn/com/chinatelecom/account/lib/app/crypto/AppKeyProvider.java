/*
 * Builds signed request strings, and encrypts, decrypts and unwraps JSON with the app secret as
 * AES key text. buildRequestParams chains encodeParams, encrypt and hmacSha1. decodeJson reads an
 * encrypted "data" field and buildCallbackResult writes one. Most failures come back as "" or null
 * rather than exceptions. md5 throws IllegalStateException, which encrypt, decrypt and
 * buildRequestParams catch but getKey passes on.
 */
package cn.com.chinatelecom.account.lib.app.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Request parameters and their signature from the app secret, and the SDK's AES text encryption:
 * a key text K gives the AES-128 key MD5(K); AES/ECB/PKCS5Padding; Base64 text.
 *
 * A request is the form "clientType=&format=&version=&appId=&paras=&sign=", where paras is the
 * encrypted form of the sorted, URL-encoded parameters and sign is the hex HMAC-SHA1, keyed with
 * the app secret, of appId + clientType + format + version + paras.
 */
public class AppKeyProvider {

    private static final String CIPHER = "AES/ECB/PKCS5Padding";

    /** The session key the login pages start with: the hex md5 of the app secret. */
    public static String getKey(String appSecret) {
        // The 16 MD5 bytes give 32 lower-case hex characters; a null or empty secret gives "".
        return TextUtils.isEmpty(appSecret) ? "" : hex(md5(appSecret));
    }

    public static String encrypt(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The key text is hashed on every call, so key text of any length gives a 16-byte
            // AES-128 key.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(key), "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The plain text, or "" when the text doesn't decrypt with the key. */
    public static String decrypt(String base64, String key) {
        // A null or empty ciphertext or a null key gives "" without trying; an empty key is still
        // hashed and tried.
        if (TextUtils.isEmpty(base64) || key == null) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5(key), "AES"));
            return new String(cipher.doFinal(Base64.decode(base64, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            // Bad Base64, a wrong key and bad padding all end here as "", which looks the same as
            // an empty plain text.
            return "";
        }
    }

    /** "k1=v1&k2=v2", keys sorted, values URL-encoded. */
    public static String encodeParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            // TreeMap sorts the keys, so the output and the signature over it don't depend on map
            // order; e.g. {b:"x y", a:null} gives "a=&b=x+y". A null map or null key throws inside
            // the try and gives "".
            for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                sb.append(entry.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static String buildRequestParams(String clientType, String format, String version,
                                            String appId, String appSecret, Map<String, String> params) {
        try {
            String paras = encrypt(encodeParams(params), appSecret);
            // The signature covers paras before URL encoding, with the fields in the order appId,
            // clientType, format, version, which is not the order they appear in the string.
            String sign = hex(hmacSha1(appSecret, appId + clientType + format + version + paras));
            // Only appId and paras are URL-encoded; clientType, format and version go in as given,
            // and sign is hex, which needs no encoding.
            return "clientType=" + clientType + "&format=" + format + "&version=" + version
                    + "&appId=" + URLEncoder.encode(appId, "UTF-8")
                    + "&paras=" + URLEncoder.encode(paras, "UTF-8") + "&sign=" + sign;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** As buildRequestParams; the confirm code's parameters carry the device details. */
    public static String buildConfirmCodeParams(String clientType, String format, String version,
                                                String appId, String appSecret, Map<String, String> params) {
        return buildRequestParams(clientType, format, version, appId, appSecret, params);
    }

    /** A JSON text whose "data" is encrypted with the app secret, decrypted; null when unreadable. */
    public static JSONObject decodeJson(String jsonStr, String appSecret) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            String data = json.optString("data");
            // Returns the outer JSON when there is no data or it won't decrypt, so a plain error
            // reply passes through unchanged.
            if (!TextUtils.isEmpty(data)) {
                String plain = decrypt(data, appSecret);
                if (!TextUtils.isEmpty(plain)) {
                    return new JSONObject(plain);
                }
            }
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            // Text that isn't JSON, either outer or decrypted, gives null.
            return null;
        }
    }

    public static String decodeData(String data, String appSecret) {
        return decrypt(data, appSecret);
    }

    /** {"result":0,"data":json encrypted with the app secret}. */
    public static JSONObject buildCallbackResult(JSONObject json, String appSecret) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", 0);
            // If json is null, the exception is caught and the result holds only "result":0.
            result.put("data", encrypt(json.toString(), appSecret));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            // Wrapped unchecked, so getKey lets it escape while the other methods catch it.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmacSha1(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        // The secret's UTF-8 bytes are used directly as the HMAC key, not hashed as they are for
        // AES.
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        return mac.doFinal(text.getBytes("UTF-8"));
    }

    /** Lower-case hex of bytes. */
    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a byte, %x prints the unsigned value, so -1 gives "ff" and 10 gives "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
