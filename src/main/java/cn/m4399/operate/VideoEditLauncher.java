/*
 * Starts video editing and cuts video files. startVideoEdit opens OperateActivity with the video
 * edit fragment, passing the input and output paths as string extras. cutVideo copies the part
 * between startMs and endMs of the input into the output through VideoEditor.fastCopy, then
 * releases the editor and reports success or failure to an optional callback.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.AbsActivity;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;

public class VideoEditLauncher {

    /**
     * 启动视频编辑
     */
    @RequiresApi(api = 21)
    public static void startVideoEdit(@NonNull Activity activity, @NonNull String input, @NonNull String output) {
        AbsActivity.builder(activity, OperateActivity.class)
                .setTheme2(OperateSdk2.getOptions().testMode ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar)
                .setEntryFragment(VideoEditFragment.class).
                withString("input", input).
                withString("output", output).start();
    }

    /**
     * 剪切视频
     *
     * @param input      输入文件
     * @param startMs    开始时间
     * @param endMs      结束时间
     * @param output     输出文件
     * @param blockAdder 回调接口
     */
    public static void cutVideo(@NonNull final String input, long startMs, long endMs, @NonNull final String output, @Nullable final ResponseCallback<Void> blockAdder) {
        final VideoEditor videoEditor = new VideoEditor();
        videoEditor.fastCopy(input, startMs, endMs, output, new TaskListener() {
            // Start and progress events are ignored; only the final outcome is reported.
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onFinished(boolean success, @Nullable String error) {
                // The editor is released before the callback so the editor is freed even if the
                // callback throws; the error text is dropped, leaving only success or failure.
                videoEditor.release();
                // The callback is optional; without it the cut still runs and the editor is still
                // released.
                if (null != blockAdder) {
                    blockAdder.onResult(success ? Result.SUCCESS : Result.FAILED);
                }
            }
        });
    }
}
