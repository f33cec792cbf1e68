/*
 * Static entry points for stored per-user values, each passing its arguments to AchievementApi or
 * PayloadEncryptor. update picks the AchievementApi call by UpdateMode. delete and exists forward
 * uid and id, and the two fetch methods deliver lists of UserInfo through the callback.
 */
package cn.m4399.operate.api;

import androidx.annotation.NonNull;

import cn.m4399.operate.AchievementApi;
import cn.m4399.operate.PayloadEncryptor;
import cn.m4399.operate.result.Params;

import java.util.List;

public class DataStoreApi {
    public enum UpdateMode {
        UPDATE_ADD,
        UPDATE_SET,
        UPDATE_MAX
    }

    public static void update(
            String uid,
            String id,
            UpdateMode mode,
            String extra,
            int value,
            @NonNull ResultCallback<Void> callback) {
        // ADD maps to growSteps, SET to makeSteps and MAX to reachAchievement; a null mode matches
        // no branch, so nothing is sent and the callback is never called.
        if (mode == UpdateMode.UPDATE_ADD) {
            AchievementApi.getInstance().growSteps(uid, id, extra, value, callback);
        } else if (mode == UpdateMode.UPDATE_SET) {
            AchievementApi.getInstance().makeSteps(uid, id, extra, value, callback);
        } else if (mode == UpdateMode.UPDATE_MAX) {
            AchievementApi.getInstance().reachAchievement(uid, id, extra, value, callback);
        }
    }

    public static void delete(String uid, String id, @NonNull ResultCallback<Void> callback) {
        AchievementApi.getInstance().initialize(uid, id, callback);
    }

    public static boolean exists(String uid, String id) {
        return AchievementApi.getInstance().isSubmitted(uid, id);
    }

    public static void initCipher(String key) {
        PayloadEncryptor.INSTANCE.initCipher(key);
    }

    public static void fetchAll(@NonNull ResultCallback<List<UserInfo>> callback) {
        // Passes a new, empty Params, so no uid or role narrows the request.
        AchievementApi.getInstance().listAchievements(new Params<>(), callback);
    }

    public static void fetchByRole(
            String uid,
            String roleId,
            @NonNull ResultCallback<List<UserInfo>> callback) {
        AchievementApi.getInstance().listAchievementsByRole(uid, roleId, callback);
    }
}
