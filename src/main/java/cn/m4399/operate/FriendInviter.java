/*
 * Sends a friend-invite request for the current user only after checking that the game center app
 * is installed and no older than minVersion. If the check fails, it shows a toast or opens the
 * game center, sends nothing and never calls the callback. The request body carries the launch app
 * id, the user's state and the target uid. CallbackFactory adapts the caller's callback to the
 * typed JsonResult response.
 */
package cn.m4399.operate;

import android.app.Activity;

import java.util.HashMap;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

public class FriendInviter {
    private static final String minVersion = "7.4.0.0";
    private static final String FRIEND_INVITE_URL = "https://m.api.example/openapiv2/friend-invite.html";

    private boolean checkInviteAvailable(Activity activity) {
        if (!AppCheck.isGameCenterInstalled()) {
            AppNavigator.showToast(ResourceHelper2.getString("m4399_ope_game_box_down_msg_invite"));
            return false;
        }
        String version = AppUtils.fetchGameCenterVersionName();
        if (ActionLauncher.compareVersion(version, minVersion) < 0) {
            new GameCenterLauncher().launch(activity, true, ResourceHelper2.stringId("m4399_ope_game_box_from_friend"));
            return false;
        }
        return true;
    }

    public void invite(Activity activity, String touid, ResultCallback<Void> callback) {
        if (checkInviteAvailable(activity)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("game_key", SdkCore.getInstance().getLaunchInfo().appId);
            params.put("state", SdkCore.getInstance().getUser().state);
            params.put("to_uid", touid);
            ApiRequest.post()
                    .setUrl(FRIEND_INVITE_URL)
                    .addBodyParams(params)
                    .executeAsyncTyped(JsonResult.class, CallbackFactory.create(callback));
        }
    }

}
