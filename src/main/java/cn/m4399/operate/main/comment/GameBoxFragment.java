/*
 * Opens the game box's detail page for the current game and reports the outcome to SdkCore's
 * resultCallback. The fragment has no view and launches as soon as it is created. If the router
 * intent can be resolved, it is started for a result carrying the game, user, client and device
 * identity plus a trace key. Otherwise the host activity is finished and a prompt to download the
 * game box is shown. On return, the installed version name decides whether success is reported at
 * once or later through the main module's comment callback.
 */
package cn.m4399.operate.main.comment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.AppCheck;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.EventKeyBuilder;
import cn.m4399.operate.GameCenterLauncher;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.component.OperateUserFragment;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;

public class GameBoxFragment extends OperateUserFragment {
    /**
     * Compared with the installed game center version name in onActivityResult to choose how the
     * result is reported.
     */
    private static final String MIN_GAMEBOX_VERSION = "6.7.0.0";

    private void launchGameBox() {
        Intent rate = new Intent("com.m4399.gamecenter.action.ROUTER");
        rate.setPackage("com.m4399.gamecenter");

        SdkCore module = SdkCore.getInstance();
        rate.putExtra("routerUrl", "gamedetail/activity");
        rate.putExtra("game_id", module.getLaunchInfo().gameBox.boxId);
        rate.putExtra("com.m4399.gamecenter.tab.current.item", 3);
        rate.putExtra("uid", module.getUser().uid);
        rate.putExtra("client_id", module.getLaunchInfo().basic.clientId);
        rate.putExtra("access_token", module.getUser().accessToken);
        rate.putExtra("device_id", module.getStoredSecret());

        // The trace extra is added only when some activity can handle the intent.
        if (AppCheck.canResolve(rate)) {
            rate.putExtra(
                    "intent_external_trace",
                    new EventKeyBuilder().addPart(
                            getString(ResourceHelper2.stringId("m4399_ope_comment_trace")))
                            .build()
            );
            Logger.debug("Use GameBox Intent, action=[%s], extra=[%s]",
                    rate.getAction(), rate.getExtras());
            // Request code 0; onActivityResult passes the request and result codes to super but
            // does not use them otherwise.
            startActivityForResult(rate, 0);
        } else {
            // The host activity is finished first, and the download prompt is launched from
            // SdkCore's activity instead of this fragment.
            finishActivity2();
            // Download GameBox
            new GameCenterLauncher().launch(
                    SdkCore.getInstance().getActivity(),
                    ResourceHelper2.getString(ResourceHelper2
                            .stringId("m4399_ope_game_box_down_msg_ask")),
                    false,
                    ResourceHelper2.stringId("m4399_ope_comment_trace")
            );
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // No view; this fragment only launches the game box.
        return null;
    }

    @Override
    public void onActivityResult(int reqId, int result, Intent data) {
        super.onActivityResult(reqId, result, data);

        // From the minimum version on, the result arrives through the comment callback.
        if (ActionLauncher.compareVersion(AppUtils.fetchGameCenterVersionName(), MIN_GAMEBOX_VERSION) >= 0) {
            // Nothing is reported yet; when the callback fires, its outcome is mapped to SUCCESS
            // or FAILED on resultCallback, which CommentDialog installed.
            SdkCore.getInstance().mainModule.setCommentCallback(
                    new ResponseCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            SdkCore.getInstance().resultCallback.onResult(
                                    result.isSuccess() ? Result.SUCCESS :
                                            Result.FAILED);
                        }
                    });
        } else {
            // Below the threshold, returning from the game box alone is reported as success.
            SdkCore.getInstance().resultCallback.onResult(Result.SUCCESS);
        }

        // The activity is finished on both branches, even while the result is still pending.
        finishActivity2();
    }

    @Override
    protected int getLayoutId() {
        // No layout id, which fits onCreateView returning null.
        return 0;
    }

    @Override
    protected void initViews() {
        // Nothing to initialize.
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launching here means that opening the fragment starts the game box or the download
        // prompt right away.
        launchGameBox();
    }
}
