/*
 * Loads an X.509 RSA public key from Base64. It encrypts text for the server and decrypts server
 * data with PKCS#1 v1.5. run splits the data into blocks sized by the key's modulus, so text
 * longer than one RSA block still works.
 */
package cn.com.chinatelecom.account.lib.app.crypto;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with a public key: encrypt for the server, and recover what the server signed with its
 * private key (PKCS#1 v1.5, Base64 text, in blocks).
 */
public class RsaCrypto {

    private static final String CIPHER = "RSA/ECB/PKCS1Padding";

    public static PublicKey loadPublicKey(String base64) throws Exception {
        byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes));
    }

    public static String encrypt(String text, RSAPublicKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 padding takes 11 bytes of each block, so a 2048-bit key encrypts 245 bytes
        // per block and each block yields 256 bytes.
        int block = key.getModulus().bitLength() / 8 - 11;
        return Base64.encodeToString(run(cipher, text.getBytes("UTF-8"), block), Base64.NO_WRAP);
    }

    public static String decrypt(String base64, RSAPublicKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Ciphertext blocks are the full modulus size, so input is read as whole blocks of that
        // size, e.g. 512 bytes as two 256-byte blocks for a 2048-bit key.
        int block = key.getModulus().bitLength() / 8;
        return new String(run(cipher, Base64.decode(base64, Base64.NO_WRAP), block), "UTF-8");
    }

    private static byte[] run(Cipher cipher, byte[] data, int block) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each doFinal resets the cipher, so each chunk is padded or unpadded on its own; empty
        // input gives an empty result.
        for (int i = 0; i < data.length; i += block) {
            out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
        }
        return out.toByteArray();
    }
}
