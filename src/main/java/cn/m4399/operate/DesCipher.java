/*
 * Encrypts strings with DES in CBC mode under a fixed key and IV, and converts between raw bytes
 * and hex text. encrypt turns the cleartext bytes into ciphertext through crypt and then into
 * upper-case hex through toHex. decryptHex goes the other way: fromHex turns the hex text back
 * into bytes, crypt decrypts them, and the result is read as a string. crypt builds a new key and
 * Cipher on every call, so the class keeps no mutable state between calls.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.security.spec.KeySpec;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCipher {

    private static final String KEY = "YOUR_DES_KEY_HERE";
    private static final String IV = "12345678";

    /**
     * Encrypt plain string with DES.
     *
     * @param cleartext Plain string.
     * @return Encrypted string in hexadecimal text
     */
    public static String encrypt(@NonNull String cleartext) {
        // String.getBytes() uses the platform default charset, and decryptHex's new String(...)
        // uses the same one, so a round trip depends on both sides sharing it.
        return toHex(crypt(Cipher.ENCRYPT_MODE, cleartext.getBytes()));
    }

    public static String decryptHex(@NonNull String raw) {
        // If decryption fails, crypt hands back its input, so this returns the hex-decoded bytes
        // read as text rather than throwing.
        byte[] decrypted = crypt(Cipher.DECRYPT_MODE, fromHex(raw.getBytes()));
        return new String(decrypted);
    }

    // Returns the input unchanged if the cipher operation fails
    private static byte[] crypt(int mode, @NonNull byte[] clearBytes) {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // DESKeySpec uses the first 8 bytes of the key bytes and throws if there are fewer
            // than 8.
            KeySpec keySpec = new DESKeySpec(KEY.getBytes());
            SecretKey key = keyFactory.generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

            // A DES CBC IV must be exactly 8 bytes, the DES block size, or init throws.
            IvParameterSpec iv = new IvParameterSpec(IV.getBytes());
            cipher.init(mode, key, iv);
            return cipher.doFinal(clearBytes);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return clearBytes;
    }

    private static byte[] fromHex(byte[] hex) {
        // Two hex characters make one byte, so odd-length input is rejected before any parsing.
        if (hex.length % 2 != 0) {
            throw new IllegalArgumentException();
        }
        byte[] raw = new byte[hex.length / 2];

        for (int i = 0; i < hex.length; i += 2) {
            String hexPiece = new String(hex, i, 2);
            try {
                // Integer.parseInt accepts upper or lower case, so "0A" and "0a" both give 10. A
                // pair that fails to parse is logged and leaves that byte at its default of 0.
                raw[i / 2] = (byte) Integer.parseInt(hexPiece, 16);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return raw;
    }

    /**
     * Return the hexadecimal text of the given bytes.
     *
     * @param bytes The given bytes.
     * @return Upper-case hexadecimal text.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        // A null array is treated like an empty one and yields "".
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            // Masking with 0xFF turns a signed byte into 0..255. For example, byte -1 becomes 255,
            // giving "ff", and byte 5 gives "5", which is padded below to "05".
            String hexString = Integer.toHexString(0xFF & bytes[i]);
            if (hexString.length() == 1) {
                stringBuilder.append('0');
            }
            stringBuilder.append(hexString);
        }
        return stringBuilder.toString().toUpperCase(Locale.US);
    }

}
