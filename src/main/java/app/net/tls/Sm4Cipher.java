/*
 * Runs SM4 in CBC mode with PKCS5 padding through the "BC" provider, after checking key, data and
 * IV. Any mode other than Cipher.ENCRYPT_MODE takes the decryption checks and error codes.
 */
package app.net.tls;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * SM4算法加解密
 */
public final class Sm4Cipher {
    /**
     * @param key  密钥
     * @param iv   初始向量
     * @param data 待处理数据
     * @param mode 处理方式：1加密；2解密
     */
    @SneakyThrows
    static byte[] process(byte[] key, byte[] iv, byte[] data, int mode) {
        if (key == null || key.length != 16) {
            throw new CryptoException(ErrorCode.E10410);
        }

        if (data == null) {
            throw new CryptoException(ErrorCode.E10400);
        }

        if (iv == null) {
            throw new CryptoException(ErrorCode.E10411);
        }

        int dataLength = data.length;

        // Encryption accepts any non-empty length and pads it, so 20 bytes become 32. Decryption
        // needs a non-zero multiple of 16, because padded ciphertext always fills whole blocks.
        if (mode == Cipher.ENCRYPT_MODE) {
            if (dataLength <= 0) {
                throw new CryptoException(ErrorCode.E10408);
            }
        } else {
            if (dataLength <= 0 || data.length % 16 != 0) {
                throw new CryptoException(ErrorCode.E10409);
            }
        }

        if (iv.length != 16) {
            throw new CryptoException(ErrorCode.E10411);
        }

        SecretKeySpec keySpec = new SecretKeySpec(key, "SM4");
        IvParameterSpec paramSpec = new IvParameterSpec(iv);

        try {
            Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS5Padding", "BC");
            cipher.init(mode, new SecretKeySpec(key, "SM4"), paramSpec);

            return cipher.doFinal(data);
        } catch (Exception e) {
            if (mode == Cipher.ENCRYPT_MODE) {
                throw new CryptoException(ErrorCode.E10204, e);
            } else {
                throw new CryptoException(ErrorCode.E10205, e);
            }
        }
    }
}
