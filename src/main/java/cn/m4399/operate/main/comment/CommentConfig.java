/*
 * Holds the comment-prompt settings read from a JSON response, and is serializable. isSuccess
 * accepts a response only when code equals 200 and result is non-empty. parse then fills the
 * counters, text and buttons from the auto block, or from the manual block when auto is absent. It
 * also reads the follow-up messages from the comment block.
 */
package cn.m4399.operate.main.comment;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResponseParser;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

class CommentConfig implements ResponseParser, Serializable {
    int times;
    int totalTimes;
    int cycle;
    String content;
    boolean hasCloseButton;
    ButtonConfig firstButton;
    ButtonConfig secondButton;
    ButtonConfig thirdButton;

    String notComment;
    String commentSuccess;

    static class ButtonConfig implements Serializable {
        String function;
        String name;

        /**
         * A null entry leaves name null, which makes the dialog hide that button.
         */
        private void parse6(JSONObject btn) {
            if (btn == null) {
                return;
            }
            name = btn.optString("name");
            function = btn.optString("func");
        }
    }

    private void parseFields(JSONObject data) {
        times = data.optInt("times");
        totalTimes = data.optInt("total_times");
        cycle = data.optInt("cycle");
        content = data.optString("content");

        // Only the presence of a btn_x object matters; its contents are never read.
        hasCloseButton = data.optJSONObject("btn_x") != null;

        // Up to three buttons.
        JSONArray buttons = data.optJSONArray("buttons");
        // These are created before the null check, so a missing buttons array still leaves three
        // non-null configs with null names.
        firstButton = new ButtonConfig();
        secondButton = new ButtonConfig();
        thirdButton = new ButtonConfig();

        if (buttons == null) {
            return;
        }
        if (buttons.length() > 0) {
            firstButton.parse6(buttons.optJSONObject(0));
        }
        if (buttons.length() > 1) {
            secondButton.parse6(buttons.optJSONObject(1));
        }
        if (buttons.length() > 2) {
            thirdButton.parse6(buttons.optJSONObject(2));
        }
    }

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        return new JsonChecker().requireEqual(200, "code")
                .requireNonEmpty("result")
                .check(data);
    }

    @Override
    public void parse(JSONObject data) {
        if (data == null) {
            return;
        }
        // Select one between auto and manual.
        JSONObject auto = data.optJSONObject("auto");
        JSONObject manual = data.optJSONObject("manual");

        // If both blocks are absent, the counters keep their defaults and the three button configs
        // stay null.
        if (auto != null) {
            parseFields(auto);
        } else if (manual != null) {
            parseFields(manual);
        }

        // Messages shown after the comment result.
        JSONObject comment = data.optJSONObject("comment");
        if (comment != null) {
            notComment = comment.optString("not_comment");
            commentSuccess = comment.optString("comment_success");
        }
    }
}
