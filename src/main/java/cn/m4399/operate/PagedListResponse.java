package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.api.ProfileData;

/**
 * A page of the friend services: the entries in data (the reply's result array) and the count of
 * all entries. Subclasses turn the entries into the lists of ProfileData.
 */
public abstract class PagedListResponse extends ProfileData implements ResponseParser {
    protected JSONArray data;
    protected int count;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JsonChecker().requireEqual(200, "code").check(json);
    }

    @Override
    public void parse(JSONObject json) {
        data = json.optJSONArray("result");
        count = json.optInt("count");
        total = count;
    }
}
