/*
 * Plays a video URL full screen from the fragment's arguments. isReady reads the URL under
 * VIDEO_URL, initViews builds and shows a VideoDialog, and the player's pause and resume follow
 * the fragment's. Dismissing the player finishes the host activity and sends an app-local
 * broadcast whose action asks listeners to recover video state.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.component.VideoDialog;
import cn.m4399.operate.ui.base.AbsFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FullscreenVideoFragment extends AbsFragment {
    public static final String VIDEO_URL = "VIDEO_URL";
    private String videoUrl;
    private VideoDialog player;

    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("m4399_ope_fullscreen_video_fragment");
    }

    @Override
    protected boolean isReady() {
        Bundle bundle = getArguments();
        if (null != bundle) {
            // A missing key yields an empty string rather than null, and isReady returns false
            // only when there are no arguments at all.
            videoUrl = bundle.getString(VIDEO_URL, "");
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (null != player) {
            // onResume can run before initViews has created the player, hence the null check.
            player.onResume();
        }
    }

    @Override
    protected void initViews() {
        final Context context = getContext();
        if (context != null) {
            player = new VideoDialog(context, videoUrl) {
                @Override
                public void dismiss() {
                    super.dismiss();
                    finishActivity2();
                    // The broadcast goes through LocalBroadcastManager, so only receivers
                    // registered there for this exact action string get it.
                    Intent intent = new Intent("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            };
        }
        player.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (null != player) {
            player.onPause();
        }
    }
}
