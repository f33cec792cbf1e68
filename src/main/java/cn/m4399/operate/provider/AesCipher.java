/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying ciphertext as
 * Base64 text. Each instance builds one key and one IV from fixed strings, and both methods use
 * them. Any failure in either method prints the stack trace and returns null instead of throwing.
 */
package cn.m4399.operate.provider;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final String KEY = "YOUR_AES_KEY_16B";
    private static final String IV = "ZLPhKE+fp~Yl=i:Z";

    /**
     * The key's byte length selects AES-128, -192 or -256; any other length makes cipher init
     * throw, which both methods catch and turn into null.
     */
    private final SecretKey secretKey = new SecretKeySpec(KEY.getBytes(), "AES");
    private final IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes());

    String decrypt(String encryptedText) {
        byte[] encrypted = Base64.decode(encryptedText, Base64.DEFAULT);
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // getBytes and new String both use the platform default charset, so a round trip only
            // holds when both sides share it.
            return new String(cipher.doFinal(encrypted));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    String encrypt(String str) {
        byte[] plaintext = str.getBytes();
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            return Base64.encodeToString(cipher.doFinal(plaintext), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
