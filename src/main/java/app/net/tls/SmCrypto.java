package app.net.tls;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

import javax.crypto.Cipher;

/**
 * sm加解密工作类
 */
public final class SmCrypto {

    private static Sm2Encryptor sm2;
    private static Sm4Cipher sm4;

    static {
        // Sm4Cipher asks for the "BC" provider by name
        Security.addProvider(new BouncyCastleProvider());
        sm2 = Sm2Encryptor.create();
        sm4 = new Sm4Cipher();
    }

    /**
     * SM2非对称加密
     *
     * @param text 明文
     * @param key  公钥
     */
    public static byte[] sm2Encrypt(byte[] text, byte[] key) {
        // Arguments are passed on in (key, text) order to match Sm2Encryptor.encrypt.
        return Sm2Encryptor.encrypt(key, text);
    }

    /**
     * SM4对称加密
     *
     * @param text 明文
     * @param key  密钥
     * @param iv   初始向量
     */
    public static byte[] sm4Encrypt(byte[] text, byte[] key, byte[] iv) {
        // Invalid key, IV or data surface as CryptoException, thrown unchecked through
        // @SneakyThrows.
        return Sm4Cipher.process(key, iv, text, Cipher.ENCRYPT_MODE);
    }

    /**
     * SM4解密
     *
     * @param text 密文
     * @param key  密钥
     * @param iv   初始向量
     */
    public static byte[] sm4Decrypt(byte[] text, byte[] key, byte[] iv) {
        return Sm4Cipher.process(key, iv, text, Cipher.DECRYPT_MODE);
    }
}
