/*
 * Static facade for score submission and record lists, each call forwarded unchanged to DataApi.
 * getDefaultHelper returns OperateSdk4.getConfig, and clearByKey passes its key to
 * PayloadEncryptor.initCipher.
 */
package cn.m4399.operate.api;

import androidx.annotation.NonNull;

import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.DataApi;
import cn.m4399.operate.PayloadEncryptor;

import java.util.List;

public class RankingApi {
    @NonNull
    public static TripleHolder getDefaultHelper() {
        return OperateSdk4.getConfig();
    }

    public static void submitScore(
            String uid,
            int type,
            String id,
            String info,
            String remark,
            float value,
            ResultCallback<Boolean> callback) {
        DataApi.getInstance().submitScore(uid, type, id, info, remark, value, callback);
    }

    public static void listRecords(
            String appKey,
            int offset,
            int count,
            int type,
            ResultCallback<List<RoleInfo>> callback) {
        DataApi.getInstance().listGameRecords(appKey, offset, count, type, callback);
    }

    public static void listRecordsByName(
            String appKey,
            int offset,
            String id,
            int count,
            int type,
            ResultCallback<List<RoleInfo>> callback) {
        DataApi.getInstance().listGameRecordsByName(appKey, offset, id, count, type, callback);
    }

    public static void listRankings(ResultCallback<List<RankingInfo>> callback) {
        // Ranking entries come from DataApi.listFriends; the callback receives a list of
        // RankingInfo.
        DataApi.getInstance().listFriends(callback);
    }

    public static void clearByKey(String appKey) {
        PayloadEncryptor.INSTANCE.initCipher(appKey);
    }
}
