/*
 * Shows a caller-supplied view full screen by starting OperateActivity with VideoHostFragment as
 * its entry fragment. The view, the lifecycle helper and the back callback are handed over through
 * the static pending field. The fragment stores itself statically from its constructor, adds its
 * activity to the helper in onCreate, shows the view inside a FullscreenDialog in initViews and
 * reports back presses as success. close() dismisses the player and finishes the activity, and
 * onDestroy clears both static fields so a new show4 call can proceed.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.WebViewLifecycleHelper;
import cn.m4399.operate.component.FullscreenDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.AbsActivity;
import cn.m4399.operate.ui.base.AbsFragment;

public class VideoLauncher {
    /**
     * Holds the arguments of show4 until the host fragment, created by the framework, reads them.
     */
    private static class PendingVideo {
        final WebViewLifecycleHelper operator;
        final View view;
        final ResponseCallback<Void> callback;

        public PendingVideo(@NonNull WebViewLifecycleHelper operator, @NonNull View view, @NonNull ResponseCallback<Void> callback) {
            this.operator = operator;
            this.view = view;
            this.callback = callback;
        }
    }

    /**
     * pending is static because the fragment cannot receive these objects through its constructor.
     * It is cleared only in the fragment's onDestroy.
     */
    @SuppressLint("StaticFieldLeak")
    private static PendingVideo pending;
    @SuppressLint("StaticFieldLeak")
    private static VideoHostFragment fragment;

    public static void show4(@NonNull Activity activity, @NonNull WebViewLifecycleHelper operator, @NonNull View view, @NonNull ResponseCallback<Void> backCallback) {
        // While a launch is pending or a host fragment exists, further calls are ignored and
        // their callback is never called.
        if (fragment == null && pending == null) {
            pending = new PendingVideo(operator, view, backCallback);
            // The fragment is constructed after this call, so pending must already be set here.
            AbsActivity.builder(activity, OperateActivity.class).setEntryFragment(VideoHostFragment.class).start();
        }
    }

    /**
     * Does nothing when no host fragment exists yet or any longer.
     */
    public static void close() {
        if (fragment != null) {
            fragment.closeVideo();
        }
    }

    public static class VideoHostFragment extends AbsFragment {
        private FullscreenDialog player;

        public VideoHostFragment() {
            // Stores itself here so that close() and show4 can see the live instance.
            fragment = this;
        }

        @Override
        protected int getLayoutId() {
            return ResourceIds.layout("m4399_ope_fullscreen_video_fragment");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (player != null) {
                player.dismiss();
                player = null;
            }

            if (pending != null) {
                // Removing the activity mirrors the addActivity call in onCreate. It happens
                // before pending is cleared, because the helper is reached through pending.
                pending.operator.removeActivity(requireActivity());
            }
            pending = null;
            fragment = null;
        }

        public void showPlayer() {
            player = new FullscreenDialog(requireActivity()) {
                @Override
                protected void setupContent(@NonNull FrameLayout container) {
                    if (pending != null) {
                        // The caller's view is attached directly, so it must have no parent at
                        // this point, since a View can belong to only one parent.
                        container.addView(pending.view);
                    }
                }

                @Override
                protected void onBackClicked() {
                    if (pending != null) {
                        // The player's back button only reports success and does not close
                        // anything itself.
                        pending.callback.onResult(Result.SUCCESS);
                    }
                }
            };
            player.show();
        }

        public void closeVideo() {
            if (player != null) {
                player.dismiss();
                player = null;
            }
            finishActivity2();
        }

        @Override
        protected void initViews() {
            showPlayer();
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (pending != null) {
                pending.operator.addActivity(requireActivity());
            }
        }

        @Override
        public boolean interceptBack() {
            if (pending != null) {
                pending.callback.onResult(Result.SUCCESS);
            }
            // Returning true consumes the back press, so the activity stays open until close() or
            // destruction.
            return true;
        }
    }
}
