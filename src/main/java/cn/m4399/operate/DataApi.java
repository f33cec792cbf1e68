/*
 * Gives games access to friend and leaderboard data. Each public method first runs checkReady and
 * only then forwards to the RankingApi owned by the singleton. A failed check answers through the
 * listener with code 3 and a default value chosen per call: an empty list, false or an empty
 * TripleHolder. The deprecated getUserInfo answers directly from the logged-in user held by
 * SdkCore, without going through RankingApi.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.api.RankingInfo;
import cn.m4399.operate.api.RoleInfo;
import cn.m4399.operate.api.ResultCallback;
import cn.m4399.operate.api.TripleHolder;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;

import java.util.ArrayList;
import java.util.List;

public class DataApi {
    private static final DataApi INSTANCE = new DataApi();
    private final RankingApi dataService = new RankingApi();

    private DataApi() {
    }

    public static DataApi getInstance() {
        return INSTANCE;
    }

    /**
     * Checks in this order: non-null listener, SDK initialised, every argv string non-empty,
     * PayloadEncryptor ready, user logged in. The first failure reports code 3 with err and
     * returns false, so later checks are skipped.
     */
    private <T> boolean checkReady(ResultCallback<T> listener, T err, String... argv) {
        // With no listener there is nobody to call back, so this failure is only logged.
        if (null == listener) {
            Log.e(SdkCore.MODULE_NAME, "OpeDataListener listener cannot be null");
            return false;
        }
        if (!OperateSdk3.isInitialized()) {
            listener.onResult(3, SdkCore.MODULE_NAME + " not initialized", err);
            return false;
        }
        // A call with no varargs passes an empty array, which skips this loop.
        if (null != argv && argv.length > 0) {
            for (String v : argv) {
                if (TextUtils.isEmpty(v)) {
                    listener.onResult(3,
                            ResUtils.getString(ResUtils.getStringId("m4399_ope_main_empty_no_inited")), err);
                    return false;
                }
            }
        }
        if (!PayloadEncryptor.INSTANCE.isReady()) {
            listener.onResult(3,
                    ResUtils.getString(ResUtils.getStringId("m4399_ope_game_service_not_init")), err);
            return false;
        }
        if (!SdkCore.getInstance().isLoggedIn()) {
            listener.onResult(3, ResUtils.getString(ResUtils.getStringId("m4399_ope_user_invalid")),
                    err);
            return false;
        }
        return true;
    }

    public void listFriends(ResultCallback<List<RankingInfo>> listener) {
        if (checkReady(listener, new ArrayList<RankingInfo>())) {
            dataService.getRankingList(listener);
        }
    }

    /**
     * 获取指定排行榜记录
     */
    public void listGameRecords(String leaderboardId, int start, int count,
                               int scoreOrder,
                               ResultCallback<List<RoleInfo>> onHodersResultListener) {
        if (checkReady(onHodersResultListener, new ArrayList<RoleInfo>())) {
            dataService.getRankingRange(leaderboardId, start, count, scoreOrder,
                    onHodersResultListener);
        }
    }

    public void listGameRecordsByName(String leaderboardId, int scoreOrder, String nearbyUid,
                                    int nearbyRange, int sort,
                                    ResultCallback<List<RoleInfo>> onHodersResultListener) {
        if (checkReady(onHodersResultListener, new ArrayList<RoleInfo>())) {
            dataService.getRankingAround(leaderboardId, scoreOrder, nearbyUid, nearbyRange, sort, onHodersResultListener);
        }
    }

    public void submitScore(String leaderboardId, int scoreOrder, String xAxis, String yAxis,
                       String showScore,
                       float score,
                       ResultCallback<Boolean> successListener) {
        // The default false is what the listener receives when a check fails.
        if (checkReady(successListener, false)) {
            dataService.updateRankingScore(leaderboardId, scoreOrder, xAxis, showScore, yAxis, score,
                    successListener);
        }
    }

    @Deprecated
    public void getUserInfo(ResultCallback<TripleHolder> responeListener) {
        if (checkReady(responeListener, new TripleHolder())) {
            ConfigModel.LoginConfig config = SdkCore.getInstance().getLaunchInfo().login;
            UserModel user = SdkCore.getInstance().getUser();
            // String.replace swaps every occurrence of userDomainS in the avatar URL for
            // userDomainR, not just the first.
            String avatar = user.avatar.replace(config.userDomainS, config.userDomainR);
            String userName = user.nick;

            responeListener.onResult(0, "success",
                    new TripleHolder(user.uid, userName, avatar));
        }
    }
}
