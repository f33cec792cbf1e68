/*
 * Parses a role-list reply. isSuccess needs "code" equal to 200, as a number or as the string
 * "200", and a non-empty "result". parse then builds one RoleInfo per element of the "list" array.
 */
package cn.m4399.operate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.api.RoleInfo;

public class JsonListResponse implements ResponseParser {

    /**
     * Parsed roles are appended here and never cleared, so each parse call adds to what earlier
     * calls left.
     */
    public ArrayList<RoleInfo> items = new ArrayList<>();

    @Override
    public boolean isSuccess(int rawCode, JSONObject json) {
        return new JsonChecker()
                .requireEqual(200, "code")
                .requireNonEmpty("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject result) {
        JSONArray list = result.optJSONArray("list");
        if (null != list && list.length() > 0) {
            for (int i = 0; i < list.length(); i++) {
                items.add(new RoleInfo(list.optJSONObject(i)));
            }
        }
    }
}
