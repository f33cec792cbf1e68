/*
 * Fetches one of four friend lists by posting the game key and the user's state to a page chosen
 * by the numeric "type" parameter. The type is checked first, then picks both the page name and
 * the PagedListResponse subclass that parses the reply, and the outcome goes to the caller's
 * callback. Each parser runs the base parse first and then turns its raw data array into profile
 * entries.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.api.ProfileData;
import cn.m4399.operate.api.TripleHolder;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

public class FriendListRequest<T extends ProfileData> {
    /**
     * Indexed by type, so the array length sets the upper bound of accepted types; adding a page
     * widens that range.
     */
    private static final String[] friendPages = {"friend-following.html", "friend-follower.html", "friend-list.html", "friend-blackList.html"};

    public void fetchFriendList(Params<String, Object> params, final ResultCallback<ProfileData> callback) {
        Class<? extends PagedListResponse> cls;
        String type = (String) params.get("type");
        // Null, a single space, a non-number or a type outside 0 to 3 is turned away with code 3.
        if (" ".equals(type) || type == null) {
            callback.onResult(3, "Type error:for input string: \" \"", null);
            return;
        }
        // Type 2 uses the following parser; the type indexes friendPages.
        int friendType;
        try {
            // For example "1" selects friend-follower.html, while " 2" with a leading space throws
            // and is answered with code 3.
            friendType = Integer.parseInt(type);
        } catch (NumberFormatException e) {
            callback.onResult(3, "Type error:" + e.getMessage(), null);
            return;
        }
        if (friendType < 0 || friendType >= friendPages.length) {
            callback.onResult(3, "Type error:" + type, null);
            return;
        }
        if (friendType == 0) {
            cls = FollowingListParser.class;
        } else if (friendType == 1) {
            cls = FollowerListParser.class;
        } else if (friendType == 3) {
            cls = BlackListParser.class;
        } else {
            cls = FollowingListParser.class;
        }
        Map<String, String> args = new HashMap<>();
        args.put("game_key", SdkCore.getInstance().getLaunchInfo().appId);
        args.put("state", SdkCore.getInstance().getUser().state);
        // Only the follower list sends a page, taken from params and turned into text with
        // String.valueOf.
        if (friendType == 1) {
            args.put("page", String.valueOf(params.get("page")));
        }
        ApiRequest.post().setUrl("https://m.sdk-api.example/openapiv2/" + friendPages[friendType]).addBodyParams(args).executeAsyncTyped((Class<PagedListResponse>) cls, new ResponseCallback<PagedListResponse>() {
            @Override
            public void onResult(Result<PagedListResponse> r) {
                // Success passes the parsed list with code 0; a special code maps to 184 and any
                // other failure to 3, both without data.
                if (r.isSuccess()) {
                    callback.onResult(0, r.getMessage(), r.getData());
                } else if (r.isSpecialCode()) {
                    callback.onResult(184, r.getMessage(), null);
                } else {
                    callback.onResult(3, r.getMessage(), null);
                }
            }
        });
    }

    private static class FollowerListParser extends PagedListResponse {
        @Override
        public void parse(JSONObject json) {
            super.parse(json);
            // Follower replies reuse count as total; "more" equal to 1 means another page, and a
            // missing key reads 0, so hasMore is false.
            this.total = this.count;
            this.hasMore = json.optInt("more", 0) == 1;
            if (this.data != null) {
                for (int i = 0; i < this.data.length(); i++) {
                    JSONObject object = this.data.optJSONObject(i);
                    if (object != null) {
                        // isfriend counts as true only when it is "1"; a missing key yields an
                        // empty string from optString, so false.
                        this.boxes.add(new ProfileData.BoxItem(object.optString("pt_uid"), object.optString("facetime"), object.optString("nick"), object.optString("sface"), Boolean.valueOf(object.optString("isfriend").equals("1"))));
                    }
                }
            }
        }
    }

    private static class BlackListParser extends PagedListResponse {
        @Override
        public void parse(JSONObject json) {
            super.parse(json);
            if (this.data != null) {
                for (int i = 0; i < this.data.length(); i++) {
                    JSONObject object = this.data.optJSONObject(i);
                    // Array elements that are not JSON objects are skipped, so items may end up
                    // shorter than data.
                    if (object != null) {
                        this.items.add(new TripleHolder(object.optString("pt_uid"), object.optString("nick"), object.optString("sface")));
                    }
                }
            }
        }
    }

    private static class FollowingListParser extends PagedListResponse {
        @Override
        public void parse(JSONObject json) {
            super.parse(json);
            if (this.data != null) {
                // Entries from an earlier parse of this object are dropped before the list is
                // refilled.
                this.tasks.clear();
                for (int i = 0; i < this.data.length(); i++) {
                    JSONObject object = this.data.optJSONObject(i);
                    if (object != null) {
                        this.tasks.add(new ProfileData.TaskItem(object.optString("pt_uid"), Boolean.valueOf(object.optString("isfriend").equals("1")), object.optString("dateline"), object.optString("facetime"), object.optString("nick"), object.optString("sface")));
                    }
                }
            }
        }
    }
}
