package cn.m4399.operate;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringEncoder {

    public static String encodeBase64(CharSequence src) {
        // Uses the URL-safe alphabet with no line breaks. The bytes come from the platform default
        // charset.
        return Base64.encodeToString(src.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String urlEncode(String src) {
        try {
            src = URLEncoder.encode(src, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.wtf(e.getMessage());
        }
        return src;
    }

    /**
     * Concatenate members and encode them with base64
     *
     * @param members sequence that compose string, a value will be cast to string directly
     * @return string encoded with base64
     */
    public static String concatEncode(Object[] members) {
        StringBuilder concat = new StringBuilder();

        for (Object item : members) {
            // Null members add nothing, so [a, null, b] encodes the same as "ab".
            concat.append(null == item ? "" : String.valueOf(item));
        }

        return encodeBase64(concat.toString());
    }
}
