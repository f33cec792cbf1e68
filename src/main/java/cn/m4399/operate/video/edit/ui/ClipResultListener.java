/*
 * Passes clip task events to a ClipProgressDialog. Progress fractions are scaled onto the dialog's
 * bar. On finish the bar is filled and the dialog dismissed, a toast is shown for a failure the
 * user did not cause by cancelling, the duration is reported on success, and the callback gets
 * SUCCESS or FAILED.
 */
package cn.m4399.operate.video.edit.ui;

import androidx.annotation.Nullable;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.TaskListener;
import cn.m4399.operate.result.Result;

class ClipResultListener implements TaskListener {
    final ClipProgressDialog dialog;

    ClipResultListener(ClipProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onStart() {
        dialog.setProgressValue(0);
    }

    @Override
    public void onProgress(float percentage) {
        // The percentage is a fraction, so with a max of 10000 a value of 0.42 sets 4200; the cast
        // truncates any remainder.
        dialog.setProgressValue((int) (dialog.getMaxValue() * percentage));
    }

    @Override
    public void onFinished(boolean isSuccessful, @Nullable String outputPath) {
        dialog.setProgressValue(dialog.getMaxValue());
        dialog.dismiss();
        if (!dialog.cancelled && !isSuccessful) {
            // Don't report user cancelling
            AppNavigator.showToast(ResourceIds.string("m4399_ope_video_clip_failed"));
        }
        if (isSuccessful) {
            dialog.fragment.reportDuration(dialog.clip.durationMs);
        }
        // Called on every finish, cancelled or not, so the caller's guard is always reset.
        dialog.callback.onResult(isSuccessful ? Result.SUCCESS : Result.FAILED);
    }
}
