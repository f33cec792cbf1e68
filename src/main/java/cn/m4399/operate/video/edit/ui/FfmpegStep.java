/*
 * Second step of the clip chain: once earlier ffmpeg work has settled, it shows the clip progress
 * dialog for the stored clip with an AssignResultCallback, or it reports FAILED to the original
 * caller.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;

class FfmpegStep implements ResponseCallback<Void> {
    final UploadStep uploadStep;

    FfmpegStep(UploadStep uploadStep) {
        this.uploadStep = uploadStep;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            uploadStep.fragment.showClipProgress(uploadStep.clip, new AssignResultCallback(this));
        } else {
            uploadStep.callback.onResult(Result.FAILED);
        }
    }
}
