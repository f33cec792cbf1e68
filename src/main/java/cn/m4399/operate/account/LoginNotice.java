/*
 * Parses a login notice response into plain fields. isSuccess accepts a response only when "code"
 * equals 200 and "result" is non-empty. parse then reads the title, content, tips and read text
 * plus the two button objects.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResponseParser;

import org.json.JSONObject;

class LoginNotice implements ResponseParser {
    String cancelFunc;
    String tips;
    String okFunc;
    String readText;
    String title;
    String content;
    String okName;
    String cancelName;

    @Override
    public boolean isSuccess(int workerCode, JSONObject response) {
        return new JsonChecker()
                .requireEqual(200, "code")
                .requireNonEmpty("result")
                .check(response);
    }

    @Override
    public void parse(JSONObject data) {
        title = data.optString("title");
        content = data.optString("content");
        tips = data.optString("tips");
        readText = data.optString("read");

        JSONObject ok = data.optJSONObject("btn_ok");
        // A button's name and func are null when its object is missing, and empty strings when
        // only the key is missing.
        okName = ok == null ? null : ok.optString("name");
        okFunc = ok == null ? null : ok.optString("func");
        JSONObject cancel = data.optJSONObject("btn_cancel");
        cancelName = cancel == null ? null : cancel.optString("name");
        cancelFunc = cancel == null ? null : cancel.optString("func");
    }
}
