/*
 * Creates a random 128-bit AES key and a matching IV for each instance, and encrypts both with an
 * RSA public key into Base64 strings that the caller can send. Payloads are then encrypted or
 * decrypted with AES-CBC using that fixed key and IV, and MD5withRSA signatures are checked
 * against the same public key. Because the key and IV never change for an instance, aesDecrypt
 * only succeeds on data produced under this instance's key and IV.
 */
package cn.m4399.operate;

import android.util.Base64;

import androidx.annotation.NonNull;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CryptoHelper {
    private static final Charset CHARSET_UTF8;
    /**
     * The pattern strips the PEM header, the footer, newlines, carriage returns and spaces,
     * leaving bare Base64 of an X.509 key.
     */
    private static final String PUBLIC_KEY_PATTERN = "(-----BEGIN PUBLIC KEY-----)|[\n\r ]|(-----END PUBLIC KEY-----)";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private final SecretKey aesKey;
    private final PublicKey publicKey;
    final String encryptedAesKey;
    final String encryptedIv;
    private final IvParameterSpec iv;
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    static {
        CHARSET_UTF8 = Charset.forName("UTF-8");
    }

    CryptoHelper(@NonNull String publicKeyStr) throws NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchPaddingException, InvalidKeySpecException {
        // Base64 flag 0 is DEFAULT; malformed input or a non-RSA key fails here and the
        // constructor throws.
        this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyStr.replaceAll(PUBLIC_KEY_PATTERN, ""), 0)));
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        this.aesKey = keyGenerator.generateKey();
        // The IV length follows the encoded key length, which is 16 bytes for a 128-bit key and
        // equals the AES block size.
        byte[] iv = new byte[this.aesKey.getEncoded().length];
        new SecureRandom().nextBytes(iv);
        this.iv = new IvParameterSpec(iv);
        Cipher rsaCipher = Cipher.getInstance(RSA_TRANSFORMATION);
        // Mode 1 is Cipher.ENCRYPT_MODE; the key and the IV are each encrypted with their own
        // cipher instance and a separate doFinal.
        rsaCipher.init(1, this.publicKey);
        this.encryptedAesKey = Base64.encodeToString(rsaCipher.doFinal(this.aesKey.getEncoded()), 0);
        Cipher rsaCipher2 = Cipher.getInstance(RSA_TRANSFORMATION);
        rsaCipher2.init(1, this.publicKey);
        this.encryptedIv = Base64.encodeToString(rsaCipher2.doFinal(this.iv.getIV()), 0);
    }

    @NonNull
    public String aesDecrypt(@NonNull String encryptedBase64) throws IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] encrypted = Base64.decode(encryptedBase64, 0);
        Cipher rsaCipher = Cipher.getInstance(AES_TRANSFORMATION);
        // Mode 2 is Cipher.DECRYPT_MODE; a wrong key, a wrong IV or altered data usually surfaces
        // as a BadPaddingException.
        rsaCipher.init(2, this.aesKey, this.iv);
        byte[] decrypted = rsaCipher.doFinal(encrypted);
        return new String(decrypted, CHARSET_UTF8);
    }

    public boolean verifySignature(@NonNull String content, @NonNull String signatureBase64) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        byte[] decoded = content.getBytes(CHARSET_UTF8);
        byte[] sign = Base64.decode(signatureBase64, 0);
        // The signature is checked over the UTF-8 bytes of the content; a mismatch returns false,
        // while a malformed signature can throw SignatureException.
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initVerify(this.publicKey);
        signature.update(decoded);
        return signature.verify(sign);
    }

    @NonNull
    public byte[] aesEncrypt(@NonNull byte[] content) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        Cipher rsaCipher = Cipher.getInstance(AES_TRANSFORMATION);
        // PKCS5 padding rounds the output up to whole 16-byte blocks, e.g. 5 bytes become 16 and
        // 16 bytes become 32.
        rsaCipher.init(1, this.aesKey, this.iv);
        return rsaCipher.doFinal(content);
    }

    @NonNull
    public String aesEncryptToBase64(@NonNull String content) throws GeneralSecurityException {
        byte[] data = content.getBytes(CHARSET_UTF8);
        byte[] encrypted = aesEncrypt(data);
        return Base64.encodeToString(encrypted, 0);
    }
}
