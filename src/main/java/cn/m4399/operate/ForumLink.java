/*
 * Holds a forum link read from JSON; parseJson ignores null and then leaves all fields unchanged.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Forum link info.
 */
public class ForumLink {
    public String name;
    public String url;
    public int forumsId;
    public int topicId;

    public void parseJson(JSONObject json) {
        if (json == null) {
            return;
        }
        // Missing keys give empty strings and zero ids rather than nulls.
        this.url = json.optString("url");
        this.name = json.optString("name", "");
        this.forumsId = json.optInt("forums_id");
        this.topicId = json.optInt("tid", 0);
    }
}
