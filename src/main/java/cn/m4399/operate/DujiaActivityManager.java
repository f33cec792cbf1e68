/*
 * Serves the dujia part of the launch config. It opens the part's pages in a web page with the
 * "follow_game" orientation, posts activity codes to the server for checking, and tells whether
 * the module and its activity list are switched on. Each switch check reads the launch config
 * afresh, so a missing config or dujia part counts as off.
 */
package cn.m4399.operate;

import android.app.Activity;

import java.util.Map;

import cn.m4399.operate.extension.index.LandscapeWebPage;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

/**
 * OperateSdk5's delegate for the "dujia" module of the launch config: its pages, its activities
 * and its activation-code check.
 */
public class DujiaActivityManager {
    private static final DujiaActivityManager INSTANCE = new DujiaActivityManager();

    public static DujiaActivityManager getInstance() {
        return INSTANCE;
    }

    private static ConfigModel.DuJiaConfig config() {
        // Null when no launch config is present; launchInfo.dujia may itself be null, so callers
        // check it.
        ConfigModel launchInfo = SdkCore.getInstance().getLaunchInfo();
        return launchInfo == null ? null : launchInfo.dujia;
    }

    public void openActivity(Activity activity, String url) {
        // The page title is passed as an empty string.
        LandscapeWebPage.openOriented(activity, "", url, "follow_game");
    }

    /**
     * Posts the code to dujia-check; a non-null listener hears the server's code and message.
     */
    public void checkActivityCode(String id, String code, final OperateErrorCallback listener) {
        // The saved device and user pair forms the base of the body, and the current user's state
        // is added to it.
        Map<String, String> body = SdkCore.getInstance().getSavedPair();
        body.put("state", SdkCore.getInstance().getUser().state);
        ApiRequest.post().setUrl("https://sdk-api.example/openapiv2/dujia-check.html")
                .addBodyParams(body)
                .addBodyParam("id", id)
                .addBodyParam("code", code)
                .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        if (listener != null) {
                            // Every result reaches onError with its code and message, success
                            // included, so the listener has to tell success and failure apart by
                            // the code.
                            listener.onError(result.getCode(), result.getMessage());
                        }
                    }
                });
    }

    public boolean isDujiaEnabled() {
        ConfigModel.DuJiaConfig config = config();
        // Both the module switch and the activation switch must be on.
        return config != null && config.switched && config.activateSwitched;
    }

    public boolean hasActivities() {
        ConfigModel.DuJiaConfig config = config();
        // activityList is read only when activitySwitched is true, and it has no null check there.
        return config != null && config.activitySwitched && !config.activityList.isEmpty();
    }
}
