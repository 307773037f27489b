/*
 * Turns stored byte arrays back into strings by XORing each byte with every byte of a fixed key in
 * turn.
 */
package cn.com.chinatelecom.account.android.util;

import java.nio.charset.Charset;

public class XorDecoder {
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private static byte[] XOR_KEY;

    static {
        // The key bytes are computed once, when the class is initialized.
        XOR_KEY = "D@^12S".getBytes(UTF8_CHARSET);
    }

    /**
     * 异或解密
     */
    public static String xorDecode(byte[] encodeStr) {
        String retStr = "";
        try {
            int len1 = encodeStr.length;
            byte[] data = new byte[len1];
            for (int i = 0; i < len1; i ++) {
                data[i] = encodeStr[i];
                // Applying every key byte in turn equals XORing with the XOR of all of them, so
                // the order of key bytes does not matter.
                for (byte key : XOR_KEY)
                    data[i] ^= key;
            }
            // The bytes are decoded with the platform default charset, not UTF8_CHARSET.
            retStr = new String(data);
        } catch (Throwable e) {
            // A null input throws inside the try, so the method returns "" instead of failing.
            e.printStackTrace();
        }
        return retStr;
    }
}
