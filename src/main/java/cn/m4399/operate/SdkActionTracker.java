/*
 * Reports named user actions to a remote stats endpoint. The public constants are the action names
 * callers pass to reportAction.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

public class SdkActionTracker {

    public static final String ACTION_APP_DID_FINISH_LAUNCHING = "APP_DID_FINISH_LAUNCHING";
    // 通用跳转
    public static final String ACTION_WAP_ACTIVITY_JUMP = "SDK_ACTIVITY_JUMP_TO_WAP_ACTIVITY";
    public static final String ACTION_GAMEBOX_HOME_JUMP = "SDK_ACTIVITY_JUMP_TO_GAMEBOX_HOME";
    public static final String ACTION_GAMEBOX_ACTIVITY_JUMP = "SDK_ACTIVITY_JUMP_TO_GAMEBOX_ACTIVITY";
    // 福利跳转
    public static final String GIFT_GAMEBOX_HOME_JUMP = "SDK_GIFT_JUMP_TO_GAMEBOX_HOME";
    public static final String GIFT_GAMEBOX_GIFT_JUMP = "SDK_GIFT_JUMP_TO_GAMEBOX_GIFT";
    public static final String GIFT_WAP_GIFT_JUMP = "SDK_GIFT_JUMP_TO_WAP_GIFT";

    /**
     * Sends the action together with the saved parameter pair from SdkCore. executeSilently gives
     * no callback, so callers learn nothing of success or failure.
     */
    public static void reportAction(String action) {
        // 云端记录用户的行为数据
        ApiRequest.post()
                .setUrl("https://stats.example/playtime/collect_dujia.html")
                .addBodyParams(SdkCore.getInstance().getSavedPair().with("action", action))
                .executeSilently();
    }
}
