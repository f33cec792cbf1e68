/*
 * First step of the clip chain, used as the storage check callback. Enough space leads to a
 * FfmpegStep that waits for the fragment's pending ffmpeg work; otherwise FAILED goes straight to
 * the caller. It holds the fragment, clip params and callback, and the later steps read them
 * through it.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;

class UploadStep implements ResponseCallback<Void> {
    final VideoEditFragment fragment;
    final VideoEditFragment.VideoClipParams clip;
    final ResponseCallback<Void> callback;

    UploadStep(VideoEditFragment fragment, VideoEditFragment.VideoClipParams clip,
               ResponseCallback<Void> callback) {
        this.fragment = fragment;
        this.clip = clip;
        this.callback = callback;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            // Wait for previous video clips finished if there is
            fragment.ffmpegTask.awaitResult(new FfmpegStep(this));
        } else {
            callback.onResult(Result.FAILED);
        }
    }
}
