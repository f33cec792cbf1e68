/*
 * Final callback of the clip chain: a successful clip is cached as the fragment's lastClip, and
 * every result, success or not, is passed to the original caller.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;

class AssignResultCallback implements ResponseCallback<Void> {
    final FfmpegStep ffmpegStep;

    AssignResultCallback(FfmpegStep ffmpegStep) {
        this.ffmpegStep = ffmpegStep;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            ffmpegStep.uploadStep.fragment.lastClip = ffmpegStep.uploadStep.clip;
        }
        ffmpegStep.uploadStep.callback.onResult(result);
    }
}
