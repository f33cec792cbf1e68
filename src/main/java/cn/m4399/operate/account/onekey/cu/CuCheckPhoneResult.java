/*
 * Decides whether the server's phone-check reply succeeded and reads whether the number is new.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResponseParser;

import org.json.JSONObject;

/**
 * The response of the check_phone request for CU.
 */
public class CuCheckPhoneResult implements ResponseParser {
    boolean isNewer;

    @Override
    public boolean isSuccess(int httpStatus, JSONObject data) {
        return httpStatus == 200 && new JsonChecker().requireEqual(100, "code")
                .requireExists("result").check(data);
    }

    @Override
    public void parse(JSONObject data) {
        // A missing "newer" key counts as 0, so isNewer is true only for the exact value 1.
        isNewer = data.optInt("newer", 0) == 1;
    }
}
