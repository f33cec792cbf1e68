/*
 * Response parser for the archive endpoints, holding the encrypted data and its signature.
 */
package cn.m4399.operate.service.archive;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResponseParser;

import org.json.JSONObject;

public class ArchiveResponse implements ResponseParser {
    String data = "";
    String sign = "";

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        // Success depends only on the body's code field equalling 100; the code argument is
        // ignored.
        return new JsonChecker()
                .requireEqual(100, "code")
                .check(data);
    }

    @Override
    public void parse(JSONObject data) {
        this.data = data.optString("data");
        this.sign = data.optString("sign");
    }
}
