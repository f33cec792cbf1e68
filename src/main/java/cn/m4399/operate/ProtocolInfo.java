/*
 * Accepts a gameProtocol-index reply only with code 200 and a non-empty result, then copies the
 * text fields and the version of the object handed to parse into public fields.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The game's protocol from gameProtocol-index: the notice dialog's texts, the protocol dialog's
 * texts and content, and the version agreed to.
 */
public class ProtocolInfo implements ResponseParser {
    public String title;
    public String positiveText;
    public String negativeText;
    public String protocolTitle;
    public String agreeText;
    public String disagreeText;
    public String content;
    public int version;

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        return new JsonChecker().requireEqual(200, "code").requireNonEmpty("result").check(body);
    }

    @Override
    public void parse(JSONObject result) {
        // optString gives an empty string for a missing key and optInt gives 0 for a missing
        // version, so no field ends up null.
        title = result.optString("title");
        positiveText = result.optString("positive_text");
        negativeText = result.optString("negative_text");
        protocolTitle = result.optString("protocol_title");
        agreeText = result.optString("agree_text");
        disagreeText = result.optString("disagree_text");
        content = result.optString("content");
        version = result.optInt("version");
    }
}
