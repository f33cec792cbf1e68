/*
 * Sends follow and unfollow requests for a friend to the game API. Each request posts the app id
 * as game_key and the current user's state, runs asynchronously and parses the reply as
 * JsonResult. The outcome is reported through a callback built by CallbackFactory.
 */
package cn.m4399.operate;

import java.util.HashMap;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

public class FriendApi {
    private static final String followUrl = "https://m.gameapi.example/openapiv2/friend-follow.html";
    private static final String unfollowUrl = "https://m.gameapi.example/openapiv2/friend-unfollow.html";

    public void follow(String friendUid, ResultCallback<Void> callback) {
        HashMap<String, String> post = new HashMap<>();
        post.put("game_key", SdkCore.getInstance().getLaunchInfo().appId);
        post.put("state", SdkCore.getInstance().getUser().state);
        // The follow endpoint takes the friend id under "uids", while unfollow below uses "uid".
        post.put("uids", friendUid);
        ApiRequest.post().setUrl(followUrl)
                .addBodyParams(post)
                .executeAsyncTyped(JsonResult.class, CallbackFactory.create(callback));
    }

    public void unfollow(String friendUid, ResultCallback<Void> callback) {
        HashMap<String, String> post = new HashMap<>();
        post.put("game_key", SdkCore.getInstance().getLaunchInfo().appId);
        post.put("state", SdkCore.getInstance().getUser().state);
        post.put("uid", friendUid);
        ApiRequest.post().setUrl(unfollowUrl)
                .addBodyParams(post)
                .executeAsyncTyped(JsonResult.class, CallbackFactory.create(callback));
    }
}
