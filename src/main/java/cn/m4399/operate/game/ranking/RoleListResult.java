/*
 * Parses a ranking role-list response into this list itself. isSuccess gates the JSON, then parse
 * appends one RoleInfo for each element of the result's "list" array.
 */
package cn.m4399.operate.game.ranking;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.RoleInfo;

/**
 * The user's roles in a ranking, from ranking/list-role; the result is the list itself.
 */
public class RoleListResult extends ArrayList<RoleInfo> implements ResponseParser {

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Ignores the code argument. It checks that the JSON's own "code" field equals 200 and
        // that "result" is non-empty.
        return new JsonChecker()
                .requireEqual(200, "code")
                .requireNonEmpty("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject result) {
        JSONArray list = result.optJSONArray("list");
        // A missing "list" leaves the result empty, and a non-object entry reaches RoleInfo as
        // null.
        if (null != list) {
            for (int i = 0; i < list.length(); i++) {
                add(new RoleInfo(list.optJSONObject(i)));
            }
        }
    }
}
