package cn.m4399.operate;

import java.util.Map;

/**
 * Signs the body of an operator API request with the app key.
 */
public class ApiConfig {

    /**
     * Adds the sign that {@link ApiRequestBuilder#signRequest} makes of the url, the time, the key
     * and the sorted parameters, and the time itself; returns the same map.
     */
    public static Map<String, String> signParams(String url, Map<String, String> params, String appKey) {
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String sign = ApiRequestBuilder.signRequest(url, params, appKey, time);
        params.put("time", time);
        params.put("sign", sign);
        return params;
    }
}
