/*
 * Accepts a ranking/list reply with code 200 and a non-empty result, and turns each entry of its
 * list array into a RankingInfo.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.api.RankingInfo;

/**
 * The game's rankings from ranking/list.
 */
public class RankingListResult implements ResponseParser {

    public List<RankingInfo> rankings = new ArrayList<>();

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JsonChecker()
                .requireEqual(200, "code")
                .requireNonEmpty("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject result) {
        JSONArray list = result.optJSONArray("list");
        // A missing list leaves rankings empty. Each parse appends, so entries add up if parse
        // runs twice.
        if (null != list) {
            for (int i = 0; i < list.length(); i++) {
                rankings.add(new RankingInfo(list.optJSONObject(i)));
            }
        }
    }
}
