/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode and PKCS5 padding, carrying the ciphertext
 * as Base64. randomIv supplies a fresh 16-byte IV, and decrypt must be given the same key and IV
 * that encrypt used.
 */
package cn.m4399.operate;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
    /**
     * Returns null instead of throwing on any failure, such as a key that is not 16, 24 or 32
     * bytes long or an IV that is not 16 bytes long.
     */
    public static String encrypt(byte[] sKey, String cleartext, byte[] iv) {
        try {
            SecretKeySpec skey = new SecretKeySpec(sKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); //"算法/模式/补码方式"
            cipher.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec(iv));
            byte[] result = cipher.doFinal(cleartext.getBytes("utf-8"));
            // Base64.DEFAULT inserts line breaks into the output, and the DEFAULT decoding in
            // decrypt accepts them.
            return Base64.encodeToString(result, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static byte[] randomIv() {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    public static String decrypt(byte[] sKey, String encrypted1, byte[] iv) {
        try {
            byte[] rawKeyData = Base64.decode(encrypted1, Base64.DEFAULT);

            SecretKeySpec skey = new SecretKeySpec(sKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(iv));
            byte[] decrypted = cipher.doFinal(rawKeyData);
            return new String(decrypted, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
