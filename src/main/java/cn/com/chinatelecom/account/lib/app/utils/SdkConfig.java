/*
 * Process-wide static settings: two mutable public flags and two final byte arrays, shared by the
 * program.
 */
package cn.com.chinatelecom.account.lib.app.utils;

public class SdkConfig {
    public static boolean enabled = true;

    public static boolean debug = false;

    public final static byte[] encodedKeyBytes = new byte[]{105, 107, 120, 110, 36, 111, 36, 59, 50, 51, 36, 105, 100};

    public final static byte[] encodedNameBytes = new byte[]{99, 110, 60, 36, 103, 111};
}
