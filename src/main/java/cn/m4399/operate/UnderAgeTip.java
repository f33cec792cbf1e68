/*
 * Reads an under-age notice: a response passes when its JSON code is 200 and "result" is
 * non-empty, and parse then takes the title, tip text and two button definitions.
 */
package cn.m4399.operate;

import org.json.JSONObject;

// 未成年提示信息
public class UnderAgeTip implements ResponseParser {

    // 顶部标题
    private String title;
    // 中部标题
    private String underAgeTip;
    // 确定按钮
    private NamedFunction confirmButton;
    // 取消按钮
    private NamedFunction cancelButton;

    public NamedFunction getCancelButton() {
        return this.cancelButton;
    }


    @Override
    public boolean isSuccess(int e, JSONObject data) {
        return new JsonChecker()
                .requireEqual(200, "code")
                .requireNonEmpty("result")
                .check(data);
    }

    @Override
    public void parse(JSONObject data) {
        // Missing title or tip text becomes an empty string, not null, once parse has run.
        this.title = data.optString("title", "");
        this.underAgeTip = data.optString("under_age_tip", "");
        // optJSONObject gives null for a missing or non-object button, and that null goes straight
        // to NamedFunction.parse.
        this.confirmButton = new NamedFunction().parse(data.optJSONObject("btn_ok"));
        this.cancelButton = new NamedFunction().parse(data.optJSONObject("btn_cancel"));
    }

    /**
     * 获取未成年提示文案
     */
    public String getUnderAgeTipText() {
        return this.underAgeTip;
    }


    public NamedFunction getConfirmButton() {
        return confirmButton;
    }

    public String getTitle() {
        return title;
    }


}
