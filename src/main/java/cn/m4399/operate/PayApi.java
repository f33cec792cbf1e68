package cn.m4399.operate;

import cn.m4399.operate.provider.SdkCore;

/**
 * The pay endpoint; every pay action is a request to it with its own "ac".
 */
public class PayApi {
    public static String payApiUrl = "https://pay.sdk.example/api.php";

    /**
     * Takes the endpoint stored under the pay environment key, if one is stored.
     */
    public static void initPayApi() {
        payApiUrl = PreferenceHelper.readString(SdkCore.PAY_API_ENV_KEY, payApiUrl);
    }
}
