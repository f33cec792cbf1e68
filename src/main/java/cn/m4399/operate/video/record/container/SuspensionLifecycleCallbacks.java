/*
 * Watches activity lifecycle events for a recording started on one activity. A pause while saving
 * sends the resume action and hides the floating window. A pause while suspended saves the
 * recording through suspendRecording. When the starting activity resumes in STATE_RESUME_WAIT,
 * recording resumes, either directly or, for floating-window recording, only after a dynamic load
 * reports back through DynamicLoadCallback.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.EmptyActivityLifecycleCallbacks;
import cn.m4399.operate.ffmpeg.ResultFlow;
import cn.m4399.operate.video.record.sus.SuspensionController;

/* package */ class SuspensionLifecycleCallbacks extends EmptyActivityLifecycleCallbacks {

    /* package */ final RecordContainer container;
    /* package */ final Activity activity;
    /* package */ boolean loading;

    /* package */ SuspensionLifecycleCallbacks(RecordContainer container, Activity activity) {
        this.container = container;
        this.activity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // 保存中离开界面：继续下一段录制并隐藏悬浮窗
        if (container.state == RecordContainer.STATE_SAVING) {
            container.sendResumeAction(activity);
            SuspensionController.getInstance().hide();
        }

        if (container.state == RecordContainer.STATE_RECORDING_SUSPENDED) {
            container.suspendRecording(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // 回到发起录屏的界面时恢复录制，悬浮窗录制需先完成动态加载
        if (container.state == RecordContainer.STATE_RESUME_WAIT && activity.equals(this.activity)) {
            if (container.suspendEnabled) {
                // Stops a second load while one is pending; DynamicLoadCallback clears the flag
                // when the result arrives.
                if (loading) {
                    return;
                }

                loading = true;
                new ResultFlow(this.activity).awaitResult(new DynamicLoadCallback(this));
            } else {
                container.startSuspendedRecording(this.activity);
            }
        }
    }
}
