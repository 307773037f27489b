/*
 * Decrypts XXTEA in four steps. Base64 is decoded into little-endian 32-bit words and run back
 * through the rounds with a 16-byte key. The words are then unpacked, using the byte length stored
 * in the last word. Only decryption exists.
 */
package cn.com.chinatelecom.account.lib.app.security;

import android.util.Base64;

/**
 * The XXTEA block cipher (corrected block TEA), for Base64 text.
 */
public class XXTea {

    private static final int DELTA = 0x9E3779B9;

    /** Decrypts Base64 text with the key text; the plain bytes are read in charset. */
    public static String decrypt(String base64, String charset, String key) throws Exception {
        byte[] data = Base64.decode(base64, Base64.NO_WRAP);
        byte[] plain = toBytes(decrypt(toInts(data, false), toInts(fixKey(key.getBytes("UTF-8")), false)), true);
        // A stored length that doesn't fit the data makes toBytes return null, and then this
        // returns null instead of text.
        return plain == null ? null : new String(plain, charset);
    }

    private static byte[] fixKey(byte[] key) {
        byte[] fixed = new byte[16];
        // Key text shorter than 16 bytes is padded with zero bytes, and longer text is cut to 16.
        System.arraycopy(key, 0, fixed, 0, Math.min(16, key.length));
        return fixed;
    }

    private static int mx(int sum, int y, int z, int p, int e, int[] k) {
        return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
    }

    private static int[] decrypt(int[] v, int[] k) {
        int n = v.length - 1;
        // Fewer than two words can't be processed and come back unchanged.
        if (n < 1) {
            return v;
        }
        // The number of rounds shrinks as data grows: 4 words give 6 + 52/4 = 19, and 14 words
        // give 9. sum starts at rounds times DELTA, wrapping in int, and reaches exactly 0 after
        // the last round, which ends the loop.
        int q = 6 + 52 / (n + 1);
        int sum = q * DELTA;
        int y = v[0];
        int z;
        while (sum != 0) {
            int e = (sum >>> 2) & 3;
            int p;
            for (p = n; p > 0; p--) {
                z = v[p - 1];
                y = v[p] -= mx(sum, y, z, p, e, k);
            }
            z = v[n];
            // After the inner loop p is 0, so word 0 uses the key index for position 0.
            y = v[0] -= mx(sum, y, z, p, e, k);
            sum -= DELTA;
        }
        return v;
    }

    private static int[] toInts(byte[] data, boolean withLength) {
        // Rounds up, so 5 bytes make 2 words; byte i goes into word i/4 at bit 8*(i%4), least
        // significant first.
        int n = (data.length & 3) == 0 ? data.length >>> 2 : (data.length >>> 2) + 1;
        int[] result = withLength ? new int[n + 1] : new int[n];
        if (withLength) {
            result[n] = data.length;
        }
        for (int i = 0; i < data.length; i++) {
            result[i >>> 2] |= (0xff & data[i]) << ((i & 3) << 3);
        }
        return result;
    }

    private static byte[] toBytes(int[] data, boolean withLength) {
        int n = data.length << 2;
        if (withLength) {
            int m = data[data.length - 1];
            // The last word holds the plain length and must fall within the last data word's
            // range; with 3 words (n = 12), only 5 to 8 is accepted.
            if (m > n - 4 || m < n - 7) {
                return null;
            }
            n = m;
        }
        byte[] result = new byte[n];
        for (int i = 0; i < n; i++) {
            // Only the first m bytes are copied, so the length word itself never reaches the
            // output.
            result[i] = (byte) (data[i >>> 2] >>> ((i & 3) << 3));
        }
        return result;
    }
}
