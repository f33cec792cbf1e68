package cn.m4399.operate;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes sensitive request values with a per-field key, so they don't travel as plain text.
 */
public class ApiClient {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * The value's UTF-8 bytes XOR the key's bytes (repeated), in URL-safe base64; the server reverses it.
     */
    public static String encodeParam(String key, String value) {
        if (value == null) {
            return "";
        }
        byte[] k = key.getBytes(UTF_8);
        byte[] v = value.getBytes(UTF_8);
        for (int i = 0; i < v.length; i++) {
            v[i] ^= k[i % k.length];
        }
        return Base64.encodeToString(v, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
