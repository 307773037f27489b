/*
 * Declares static native entry points implemented in the CtaLib shared library, with no Java logic
 * of its own. Each method takes strings, byte arrays, numbers or an Android Context and returns a
 * string or a byte array produced by native code. The class is final and holds no state, so
 * callers invoke the methods directly. Nothing here imposes an order between the calls, except
 * that the library load in the static block runs before the first one.
 */
package cn.com.chinatelecom.account.lib.base.utils;

import android.content.Context;

// JNI 接口，实现位于 libCtaLib
public final class Helper {
    static {
        // Runs once, when the class is initialized, so the library is bound before any native
        // method is reached. If loading fails, System.loadLibrary throws UnsatisfiedLinkError, the
        // class can't be initialized, and none of the methods can be called.
        System.loadLibrary("CtaLib");
    }

    public static native String eneulret(String appkey);

    public static native byte[] dneulret(byte[] encrypted_appkey);

    public static native String gtdomContent();

    public static native String gtdomKey();

    public static native byte[] dnegcret(byte[] input, String seckey);

    /**
     * The only native method here that takes both a Context and a numeric log level with a log
     * path alongside its strings; how these values are used is decided entirely in native code.
     */
    public static native String apuelj(Context context,String appKey,String  mobile,String  version,long logLevel,String logPath);

    public static native String cemppmul();

    public static native String gtpubKy();

    public static native String testEncrypt(String encryptstr, String rsaKey);

    public static native String ggtip(String reqUrl, String appKey, long timestamp, String token,
                                                 String iv, String aes_key);

    public static native String ggcfhv(String key, String pubKey, long timestamp, String key1value,
                                                  String key2Value, String key3Value);

    public static native String ggctip(String key, String pubKey, long timestamp, String key1value,
                                                  String key2Value, String key3Value);

    public static native String ekocfhs(String appKey);

    public static native String cgcfhv(String key, String pubKey, long timestamp, String key1value,
                                                  String key2Value, String key3Value);

    public static native String guibt(String key, String pubKey, long timestamp, String key1value,
                                                  String key2Value, String key3Value);

    public static native String cgtusl(String key, String pubKey, String appKey, String accessCode,
                                                  String version, long timestamp, String iv, String aes_key);

    public static native String gtupres(String accessCode, String appKey, String pubKey, String iv,
                                                  String aes_key, long timestamp, String key1value, String key2value);

    public static native byte[] dnepmret(byte[] contxt, String rsaKey);

    public static native byte[] dnenwret(byte[] key, String aesKey);

    public static native String guulam(Context context, String aesKey);

    public static native String cinetw(Context context, String key, String subscriber, String key1value,
                                                  String key2value, int version, long accessCount, String key3value);

    public static native String dnepmo(Context context, String key, String input, String sign,
                                                   long accessCount, String key2value);
}
