package cn.m4399.operate;

public class CryptoConfig {
    /**
     * Public and non-final, so any code can replace these values at runtime.
     */
    public static String[] CONFIG_VALUES = new String[]{
            "120", "0", "196", "1", "213", "2", "2"
    };

    // Names of the AES key and IV entries.
    public static final class AesKeys {
        public static String KEY_NAME = "aes_key";
        public static String IV_NAME = "aes_iv";
    }
}
