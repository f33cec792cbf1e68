/*
 * Looks up a user's friend list by posting the game key, the current user's state and the uid to a
 * fixed search url. The response is parsed by FriendListResult into profile items and reported to
 * a ResultCallback with a numeric status code.
 */
package cn.m4399.operate;

import java.util.HashMap;

import org.json.JSONObject;

import cn.m4399.operate.api.ProfileData;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

/**
 * 好友搜索
 */
public class FriendSearch {
    private static final String SEARCH_URL = "https://m.gameapi.example/openapiv2/friend-search.html";

    /**
     * 搜索好友列表
     *
     * @param uid      用户id
     * @param callback 搜索结果回调
     */
    public void searchFriends(String uid, ResultCallback<ProfileData> callback) {
        HashMap<String, String> params = new HashMap<>();
        // Game key and state are read from SdkCore at call time, so both reflect the launch info
        // and user current when the search starts.
        params.put("game_key", SdkCore.getInstance().getLaunchInfo().appId);
        params.put("state", SdkCore.getInstance().getUser().state);
        params.put("uid", uid);

        ApiRequest.post()
                .setUrl(SEARCH_URL)
                .addBodyParams(params)
                .executeAsyncTyped(FriendListResult.class, new ResponseCallback<FriendListResult>() {
                    @Override
                    public void onResult(Result<FriendListResult> result) {
                        // Both transport success and a response code of 200 are required; the
                        // callback then gets 0 with the parsed data, and otherwise gets 3 with the
                        // message and null data.
                        if (result.isSuccess() && result.getCode() == 200) {
                            callback.onResult(0, result.getMessage(), result.getData());
                        } else {
                            callback.onResult(3, result.getMessage(), null);
                        }
                    }
                });
    }

    /**
     * Reads the 'result' array and skips entries that are not objects. Each object becomes a
     * LevelItem built from pt_uid, nick, sface and rela, with optString and optInt defaults for
     * missing keys.
     */
    private static class FriendListResult extends PagedListResponse {
        @Override
        public void parse(JSONObject jsonObject) {
            if ((data = jsonObject.optJSONArray("result")) != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject jsonObj = data.optJSONObject(i);
                    if (jsonObj != null) {
                        items.add(new ProfileData.LevelItem(
                                jsonObj.optString("pt_uid"),
                                jsonObj.optString("nick"),
                                jsonObj.optString("sface"),
                                jsonObj.optInt("rela")));
                    }
                }
            }
        }
    }
}
