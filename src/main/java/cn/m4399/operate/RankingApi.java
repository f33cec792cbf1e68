/*
 * Sends requests to the ranking service as asynchronous POSTs. Each public method builds a JSON
 * body with the signature hash, the channel id and the current user's state, plus uid and the
 * request fields for every call except getRankingList. It encrypts that body through
 * PayloadEncryptor. Replies are unwrapped into the caller's callback with code 0 on success, 3 on
 * a failed request and 5 when the body cannot be built or encrypted. Every failure path passes an
 * empty list or false, never null. Range, around and update calls first report a click event
 * tagged with the ranking id.
 */
package cn.m4399.operate;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.api.RankingInfo;
import cn.m4399.operate.api.ResultCallback;
import cn.m4399.operate.game.ranking.RoleListResult;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

public class RankingApi {
    /**
     * One endpoint per operation; each public method posts to exactly one of these.
     */
    private static final String listUrl = "https://archive.rankapi.example/ranking/list";
    private static final String updateUrl = "https://archive.rankapi.example/ranking/update";
    private static final String listRoleUrl = "https://archive.rankapi.example/ranking/list-role";
    private static final String aroundUrl = "https://archive.rankapi.example/ranking/around";
    private static final String rangeUrl = "https://archive.rankapi.example/ranking/range";

    /**
     * Fetches every ranking configured for this app; unlike the other calls, it sends no uid.
     */
    public void getRankingList(final ResultCallback<List<RankingInfo>> callback) {
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("cert_hash", AppUtils.getSignatureHash())
                    .put("version", AppUtils.getChannelId())
                    .put("state", SdkCore.getInstance().getUser().state);
            // The encrypted string is the whole request body, so an encryption failure throws
            // before any request is sent and ends in the code-5 branch.
            ApiRequest
                    .post()
                    .setUrl(listUrl)
                    .setBody(PayloadEncryptor.INSTANCE.encryptPayload(jsonObject.toString()))
                    .executeAsyncTyped(RankingListResult.class, new ResponseCallback<RankingListResult>() {
                        @Override
                        public void onResult(Result<RankingListResult> result) {
                            if (result.isSuccess()) {
                                // Passes the rankings field of the parsed body straight through to
                                // the caller.
                                callback.onResult(0, result.getMessage(), result.getData().rankings);
                            } else {
                                callback.onResult(3, result.getMessage(), new ArrayList<RankingInfo>());
                            }
                        }
                    });
        } catch (JSONException | GeneralSecurityException e) {
            // Code 5 is delivered synchronously on the calling thread before this method returns,
            // with a localised decode-error message looked up by resource name.
            callback.onResult(5, ResourceIds.getString(ResourceIds.stringId("m4399_ope_game_service_error_decode")), new ArrayList<RankingInfo>());
        }
    }

    /**
     * Requests the roles between start and stop on one server's ranking; the bounds are forwarded
     * unchanged, with no range checks here.
     */
    public void getRankingRange(String rankingId, final int serverId, final int start, final int stop, final ResultCallback<List<cn.m4399.operate.api.RoleInfo>> callback) {
        try {
            // 上报统计事件
            JSONObject object = new JSONObject();
            object.put("ranking_id", rankingId);
            // The statistics event is sent before the request body is built, so it is still
            // reported when encryption later fails; ids 145, 146 and 147 separate update, range
            // and around.
            ClickEventReporter.reportEvent(146, object.toString());

            JSONObject jsonObject = new JSONObject()
                    .put("cert_hash", AppUtils.getSignatureHash())
                    .put("version", AppUtils.getChannelId())
                    .put("uid", SdkCore.getInstance().getUser().uid)
                    .put("state", SdkCore.getInstance().getUser().state)
                    .put("ranking_id", rankingId)
                    .put("server_id", serverId)
                    .put("start", start)
                    .put("stop", stop);
            ApiRequest
                    .post()
                    .setUrl(rangeUrl)
                    .setBody(PayloadEncryptor.INSTANCE.encryptPayload(jsonObject.toString()))
                    .executeAsyncTyped(JsonListResponse.class, new ResponseCallback<JsonListResponse>() {
                        @Override
                        public void onResult(Result<JsonListResponse> result) {
                            if (result.isSuccess()) {
                                callback.onResult(0, result.getMessage(), result.getData().items);
                            } else {
                                callback.onResult(3, result.getMessage(), new ArrayList<cn.m4399.operate.api.RoleInfo>());
                            }
                        }
                    });
        } catch (JSONException | GeneralSecurityException e) {
            callback.onResult(5, ResourceIds.getString(ResourceIds.stringId("m4399_ope_game_service_error_decode")), new ArrayList<cn.m4399.operate.api.RoleInfo>());
        }
    }

    /**
     * Requests the roles near selfRoleId; ahead and aback are forwarded unchanged beside role_id,
     * with no checks here.
     */
    public void getRankingAround(String rankingId, final int serverId, String selfRoleId, final int ahead, final int aback, final ResultCallback<List<cn.m4399.operate.api.RoleInfo>> callback) {
        try {
            // 上报统计事件
            JSONObject object = new JSONObject();
            object.put("ranking_id", rankingId);
            ClickEventReporter.reportEvent(147, object.toString());

            JSONObject jsonObject = new JSONObject()
                    .put("cert_hash", AppUtils.getSignatureHash())
                    .put("version", AppUtils.getChannelId())
                    .put("uid", SdkCore.getInstance().getUser().uid)
                    .put("state", SdkCore.getInstance().getUser().state)
                    .put("ranking_id", rankingId)
                    .put("server_id", serverId)
                    .put("role_id", selfRoleId)
                    .put("ahead", ahead)
                    .put("aback", aback);
            ApiRequest.post()
                    .setUrl(aroundUrl)
                    .setBody(PayloadEncryptor.INSTANCE.encryptPayload(jsonObject.toString()))
                    .executeAsyncTyped(JsonListResponse.class, new ResponseCallback<JsonListResponse>() {
                        @Override
                        public void onResult(Result<JsonListResponse> result) {
                            if (result.isSuccess()) {
                                callback.onResult(0, result.getMessage(), result.getData().items);
                            } else {
                                callback.onResult(3, result.getMessage(), new ArrayList<cn.m4399.operate.api.RoleInfo>());
                            }
                        }
                    });
        } catch (JSONException | GeneralSecurityException e) {
            callback.onResult(5, ResourceIds.getString(ResourceIds.stringId("m4399_ope_game_service_error_decode")), new ArrayList<cn.m4399.operate.api.RoleInfo>());
        }
    }

    /**
     * Submits one role's score together with its name and avatar; the float score is written into
     * the JSON as a number.
     */
    public void updateRankingScore(String rankingId, final int serverId, String roleId, String roleName, String roleAvatar, float score, final ResultCallback<Boolean> callback) {
        try {
            // 上报统计事件
            JSONObject object = new JSONObject();
            object.put("ranking_id", rankingId);
            ClickEventReporter.reportEvent(145, object.toString());

            JSONObject jsonObject = new JSONObject()
                    .put("cert_hash", AppUtils.getSignatureHash())
                    .put("version", AppUtils.getChannelId())
                    .put("uid", SdkCore.getInstance().getUser().uid)
                    .put("state", SdkCore.getInstance().getUser().state)
                    .put("ranking_id", rankingId)
                    .put("server_id", serverId)
                    .put("role_id", roleId)
                    .put("role_name", roleName)
                    .put("role_avatar", roleAvatar)
                    .put("score", score);
            ApiRequest.post()
                    .setUrl(updateUrl)
                    .setBody(PayloadEncryptor.INSTANCE.encryptPayload(jsonObject.toString()))
                    .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                        @Override
                        public void onResult(Result<JsonResult> result) {
                            // This check is stricter than in the list calls: a result must be
                            // successful and carry code 200, so a successful result with code 201
                            // is reported to the caller as code 3 with false.
                            if (result.isSuccess() && result.getCode() == 200) {
                                // isSuccess is known to be true here, so this branch always passes
                                // true.
                                callback.onResult(0, result.getMessage(), result.isSuccess());
                            } else {
                                callback.onResult(3, result.getMessage(), false);
                            }
                        }
                    });
        } catch (JSONException | GeneralSecurityException e) {
            callback.onResult(5, ResourceIds.getString(ResourceIds.stringId("m4399_ope_game_service_error_decode")), false);
        }
    }

    /**
     * Unlike the other methods, this one reports through a Result-based ResponseCallback, sends no
     * click event and uses the RoleInfo type from this package rather than the api package.
     */
    public void listRankingRoles(String rankingId, final ResponseCallback<List<RoleInfo>> callback) {
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("cert_hash", AppUtils.getSignatureHash())
                    .put("version", AppUtils.getChannelId())
                    .put("uid", SdkCore.getInstance().getUser().uid)
                    .put("state", SdkCore.getInstance().getUser().state)
                    .put("ranking_id", rankingId);
            ApiRequest.post()
                    .setUrl(listRoleUrl)
                    .setBody(PayloadEncryptor.INSTANCE.encryptPayload(jsonObject.toString()))
                    .executeAsyncTyped(RoleListResult.class, new ResponseCallback<RoleListResult>() {
                        @Override
                        public void onResult(Result<RoleListResult> result) {
                            if (result.isSuccess()) {
                                callback.onResult(new Result(Result.SUCCESS, result.getData()));
                            } else {
                                // The failure Result carries code 3, success false, the server
                                // message and an empty list.
                                callback.onResult(new Result<List<RoleInfo>>(3, false, result.getMessage(), new ArrayList<RoleInfo>()));
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            // Both JSON and encryption failures give code 5; this branch passes
            // ResourceIds.stringId(...) directly, while the security branch below passes the
            // exception text.
            callback.onResult(new Result<List<RoleInfo>>(5, false, ResourceIds.stringId("m4399_ope_game_service_error_decode"), new ArrayList<RoleInfo>()));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            callback.onResult(new Result<List<RoleInfo>>(5, false, e.toString(), new ArrayList<RoleInfo>()));
        }
    }
}
