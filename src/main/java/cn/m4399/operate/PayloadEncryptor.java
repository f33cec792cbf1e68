package cn.m4399.operate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;

/**
 * The shared cipher of the game services (achievements, rankings, cloud saves): one AES key and
 * iv per public key, sent RSA-encrypted with every request, so the server can read the request and
 * encrypt its reply with them.
 */
public enum PayloadEncryptor {
    INSTANCE;

    private CryptoHelper cipher;

    /**
     * A key that can't be read leaves the encryptor not ready.
     */
    public void initCipher(String publicKey) {
        try {
            cipher = new CryptoHelper(publicKey);
        } catch (Exception e) {
            Logger.error("Init cipher failed: %s", e.getMessage());
            cipher = null;
        }
    }

    public boolean isReady() {
        return cipher != null;
    }

    public CryptoHelper getCipher() {
        return cipher;
    }

    /**
     * @return The form body: key and iv RSA-encrypted, data the AES-encrypted json, all Base64.
     */
    public String encryptPayload(String json) throws GeneralSecurityException {
        if (cipher == null) {
            throw new GeneralSecurityException("cipher not initialized");
        }
        try {
            return "key=" + URLEncoder.encode(cipher.encryptedAesKey, "UTF-8")
                    + "&iv=" + URLEncoder.encode(cipher.encryptedIv, "UTF-8")
                    + "&data=" + URLEncoder.encode(cipher.aesEncryptToBase64(json), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }
}
