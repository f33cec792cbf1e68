/*
 * Sends achievement requests for a game role: list, initialize, reach, set steps and grow steps,
 * plus a local check of whether a server, role and user key is recorded. Each public call first
 * passes checkArgs, which needs a non-null callback, an initialized SDK, non-empty required IDs, a
 * ready PayloadEncryptor (set up through setUserId) and a logged-in user. Any failure after the
 * null check reports code 3 to the callback and stops. buildParams then wraps the IDs and step in
 * a JSON object under rawData, and a post_url entry names the endpoint. The request is then handed
 * to SubmitRawDataTask or AchievementService, which receive the callback.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.api.ResultCallback;
import cn.m4399.operate.api.UserInfo;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.support.network.NetworkResponse;

/**
 * 成就 API
 */
public class AchievementApi {

    /**
     * Eagerly built single instance; the private constructor leaves getInstance as the only way
     * for other classes to reach it.
     */
    private static final AchievementApi INSTANCE = new AchievementApi();
    private final SubmitRawDataTask listRequester;
    private final AchievementService growRequester;
    /**
     * Params key under which each request carries its endpoint address for the requester to read.
     */
    private static final String POST_URL = "post_url";

    private AchievementApi() {
        listRequester = new SubmitRawDataTask();
        growRequester = new AchievementService();
    }

    public static AchievementApi getInstance() {
        return INSTANCE;
    }

    /**
     * 拉取成就列表
     *
     * @param params 请求参数
     */
    public void listAchievements(Params<String, Object> params,
                                 ResultCallback<List<UserInfo>> callback) {
        if (checkArgs(callback)) {
            // Writes into the caller's own params map, so a map reused later still carries this
            // endpoint.
            params.put(POST_URL, "https://archive.4399api.com/achievement/list");
            listRequester.load(params, callback);
        }
    }

    public void setUserId(String ident) {
        // checkArgs refuses every achievement call while PayloadEncryptor is not ready.
        PayloadEncryptor.INSTANCE.initCipher(ident);
    }

    /**
     * 获取某个角色的全部成就
     *
     * @param serverId 区服 ID
     * @param roleId   角色 ID
     * @param callback 结果回调
     */
    public void listAchievementsByRole(final String serverId,
                                       final String roleId,
                                       final ResultCallback<List<UserInfo>> callback) {
        if (checkArgs(callback, serverId, roleId)) {
            // Lists everything for the role, so an empty achievement ID and a step of 0 are sent.
            final Params<String, Object> rawData = buildParams(serverId, roleId, "", 0);
            rawData.put(POST_URL, "https://archive.4399api.com/achievement/list");
            growRequester.fetchList(rawData, callback);
        }
    }

    /**
     * 增加成就进度
     *
     * @param serverId       角色所在区服的 ID（必填）
     * @param roleId         角色的 ID（必填）
     * @param achievementId  成就 ID
     * @param increaseSteps  相较于现在增长的步数
     * @param resultCallback 结果回调
     */
    public void growSteps(final String serverId,
                          final String roleId,
                          final String achievementId,
                          final int increaseSteps,
                          final ResultCallback<Void> resultCallback) {
        // Only serverId and roleId are checked here; an empty achievementId still goes out.
        if (checkArgs(resultCallback, serverId, roleId)) {
            final Params<String, Object> rawData = buildParams(serverId,
                    roleId,
                    achievementId,
                    increaseSteps)
                    .with(POST_URL, "https://archive.4399api.com/achievement/grow-steps");
            // The increment travels in the same step field that makeSteps uses for its value; only
            // the endpoint tells the two requests apart.
            growRequester.updateAchievement(rawData, resultCallback);
        }
    }

    /**
     * 判断区服、角色与当前用户组成的标识是否已记录
     *
     * @param serverId 区服的 ID（必填）
     * @param roleId   角色的 ID（必填）
     * @return 已记录返回 true，否则返回 false
     */
    public boolean isSubmitted(final String serverId, final String roleId) {
        // checkArgs needs a callback, so a no-op one is passed; its failure messages are dropped
        // and the method just returns false.
        if (checkArgs(new ResultCallback<NetworkResponse>() {
            @Override
            public void onResult(int code, @Nullable String msg, @Nullable NetworkResponse data) {

            }
        }, serverId, roleId)) {
            // The key is the plain concatenation of server ID, role ID and current user uid; for
            // example "s1", "r2" and uid "100" give "s1r2100".
            final String key = serverId + roleId + OperateSdk4.getInstance().getCurrentUser().getUid();
            return growRequester.isCurrentUser(key);
        }
        return false;
    }

    /**
     * 设置成就进度
     *
     * @param serverId       区服的 ID（必填）
     * @param roleId         角色的 ID（必填）
     * @param achievementId  成就 ID（必填）
     * @param practicedSteps 成就进度
     * @param callback       结果回调
     */
    public void makeSteps(final String serverId,
                          final String roleId,
                          final String achievementId,
                          final int practicedSteps,
                          final ResultCallback<Void> callback) {
        if (checkArgs(callback, serverId, roleId, achievementId)) {
            final Params<String, Object> params = buildParams(serverId,
                    roleId,
                    achievementId,
                    practicedSteps)
                    .with(POST_URL, "https://archive.4399api.com/achievement/make-steps");
            growRequester.updateAchievement(params, callback);
        }
    }

    /**
     * Builds the rawData payload shared by the role calls; for example ("s1", "r2", "a9", 3) gives
     * {"server_id":"s1","role_id":"r2","achievement_id":"a9","step":3}.
     */
    private Params<String, Object> buildParams(String serverId,
                                               String roleId,
                                               String achievementId,
                                               int step) {
        final Params<String, Object> params = new Params<>();
        // The keys are fixed non-null strings; should a JSONException still occur, it is swallowed
        // and the returned Params has no rawData entry.
        try {
            final JSONObject rawParams = new JSONObject()
                    .put("server_id", serverId)
                    .put("role_id", roleId)
                    .put("achievement_id", achievementId)
                    .put("step", step);
            params.put("rawData", rawParams);
        } catch (JSONException ignore) {
        }
        return params;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: a null callback is only logged,
     * since there is nothing to report to, and every later failure calls back with code 3, a
     * message and null data. Passing no IDs skips the empty-string check.
     */
    private <T> boolean checkArgs(ResultCallback<T> callback, String... args) {
        if (null == callback) {
            Log.e(SdkCore.MODULE_NAME, "OpeDataListener listener cannot be null");
            return false;
        }

        if (!OperateSdk3.isInitialized()) {
            callback.onResult(3, SdkCore.MODULE_NAME + " not initialized", null);
            return false;
        }

        if (args != null && args.length > 0) {
            for (String arg : args) {
                if (TextUtils.isEmpty(arg)) {
                    callback.onResult(3, ResourceHelper.getString(ResourceHelper.findStringId(
                            "m4399_ope_main_empty_no_inited")), null);
                    return false;
                }
            }
        }

        // The encryptor is tested before login, so a logged-in caller that never called setUserId
        // still fails here.
        if (!PayloadEncryptor.INSTANCE.isReady()) {
            callback.onResult(3, ResourceHelper.getString(ResourceHelper.findStringId(
                    "m4399_ope_achievement_error_not_init")), null);
            return false;
        }

        if (!SdkCore.getInstance().isLoggedIn()) {
            callback.onResult(3, ResourceHelper.getString(ResourceHelper.findStringId(
                    "m4399_ope_user_invalid")), null);
            return false;
        }

        return true;
    }

    /**
     * 初始化某个角色的成就
     *
     * @param serverId 角色所在区服的 ID（必传）
     * @param roleId   角色的 ID（必传）
     * @param callback callback listener to get result.
     */
    public void initialize(String serverId, String roleId, ResultCallback<Void> callback) {
        if (checkArgs(callback, serverId, roleId)) {
            // Initializes with an empty achievement ID and step 0, the same payload that
            // listAchievementsByRole sends.
            postInitialize(buildParams(serverId, roleId, "", 0), callback);
        }
    }

    private void postInitialize(Params<String, Object> params,
                                final ResultCallback<Void> callback) {
        // Runs checkArgs again with no IDs, so the SDK, encryptor and login state are tested a
        // second time just before the post.
        if (checkArgs(callback)) {
            params.put(POST_URL, "https://archive.4399api.com/achievement/initialize");
            growRequester.submitAchievement(params, callback);
        }
    }

    /**
     * 记录成就达成
     *
     * @param serverId 角色所在区服的 ID（必传）
     * @param roleId   角色的 ID（必传）
     * @param eventId  成就 ID（必传）
     * @param what     步数
     * @param callback callback listener to get result.
     */
    public void reachAchievement(String serverId,
                                 String roleId,
                                 String eventId,
                                 int what,
                                 ResultCallback<Void> callback) {
        // All three IDs must be non-empty; the count passed as what goes out as the step field.
        if (checkArgs(callback, serverId, roleId, eventId)) {
            Params<String, Object> descParams = buildParams(serverId, roleId, eventId, what);
            final Params<String, Object> params = descParams
                    .with(POST_URL, "https://archive.4399api.com/achievement/reach");
            growRequester.updateAchievement(params, callback);
        }
    }
}
