package cn.m4399.operate.account.login;

import cn.m4399.operate.Md5Util2;

/**
 * Where the one-key login talks to the server, and how its requests are signed.
 */
public class ServerConfig {
    private static final String API_BASE = "https://m.api.example/openapiv2/";

    public static String apiUrl(String path) {
        return API_BASE + path;
    }

    /**
     * MD5 of the values joined in the given order; the server signs the same values alike.
     */
    public static String sign(String... values) {
        return Md5Util2.md5Joined(values);
    }
}
