/*
 * Sends achievement requests. List fetches are delegated to a SubmitRawDataTask, while update and
 * submit reuse that task's body builder, encrypt the body and post it asynchronously. A successful
 * submit records a key, which isCurrentUser then checks.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.UserInfo;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Achievement requests that are not cached: a role's list, and the initialize, step and reach
 * posts, sent encrypted like SubmitRawDataTask. Remembers which server, role and user have been
 * initialized.
 */
class AchievementService {
    /**
     * fetchList uses it to load data, and post uses only its buildBody, so the list and post
     * bodies are built the same way.
     */
    private final SubmitRawDataTask listTask = new SubmitRawDataTask();
    private final Set<String> submitted = new HashSet<>();

    void fetchList(Params<String, Object> params, ResultCallback<List<UserInfo>> callback) {
        listTask.loadData(params, callback);
    }

    void updateAchievement(Params<String, Object> params, ResultCallback<Void> callback) {
        // A null key means a success is reported but no key is recorded.
        post(params, null, callback);
    }

    /**
     * On success the key server id + role id + uid is recorded, see isCurrentUser.
     */
    void submitAchievement(Params<String, Object> params, ResultCallback<Void> callback) {
        JSONObject rawData = params.getJsonObject("rawData");
        // The parts are joined with no separator: server_id "s1", role_id "r2" and uid "u3" give
        // "s1r2u3", and optString yields empty text when a field is absent.
        String key = rawData.optString("server_id") + rawData.optString("role_id")
                + OperateSdk4.getInstance().getCurrentUser().getUid();
        post(params, key, callback);
    }

    boolean isCurrentUser(String key) {
        return submitted.contains(key);
    }

    private void post(Params<String, Object> params, final String key,
                      final ResultCallback<Void> callback) {
        try {
            // The URL comes from post_url and defaults to empty text when absent.
            ApiRequest.post()
                    .setUrl(params.getString("post_url", ""))
                    .setBody(PayloadEncryptor.INSTANCE.encryptPayload(listTask.buildBody(params)))
                    .executeAsyncTyped(AchievementParser.class,
                            new ResponseCallback<AchievementParser>() {
                                @Override
                                public void onResult(Result<AchievementParser> result) {
                                    // The set is filled only in this asynchronous callback, so
                                    // isCurrentUser turns true only after a successful response
                                    // arrives.
                                    if (result.isSuccess() && key != null) {
                                        submitted.add(key);
                                    }
                                    // The outcome is reduced to code 0 for success or 3 for
                                    // failure, with no payload.
                                    callback.onResult(result.isSuccess() ? 0 : 3,
                                            result.getMessage(), null);
                                }
                            });
        } catch (GeneralSecurityException | JSONException e) {
            // Encryption or JSON errors while building the body are reported at once, before any
            // request is sent, with the same failure code 3.
            callback.onResult(3, ResourceHelper2.getString(
                    ResourceHelper2.stringId("m4399_ope_game_service_error_decode")), null);
        }
    }
}
