/*
 * Handles the result of the dynamic load that SuspensionLifecycleCallbacks waits for before it
 * resumes floating-window recording. On success the container resumes recording. On failure it
 * reopens the record menu, deletes the pending video file, shows a toast and resets the state.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;

class DynamicLoadCallback implements ResponseCallback<Void> {

    final SuspensionLifecycleCallbacks callbacks;

    DynamicLoadCallback(SuspensionLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onResult(Result<Void> result) {
        // Cleared first, whatever the result, so a later resume of the activity can start another
        // load attempt.
        callbacks.loading = false;
        if (result.isSuccess()) {
            // 动态加载成功后再开启录屏
            callbacks.container.startSuspendedRecording(callbacks.activity);
        } else {
            RecordMenu.showMenu(callbacks.activity);

            FileUtils.deleteFile(callbacks.container.recordStorage.prepareVideoPath(false));
            AppNavigator.showToast(ResourceHelper2.getStringId("m4399_record_container_sus_dynamic_load_failure"));

            // STATE_STARTED is one of the two states that startRecording accepts without a reset,
            // so the user can try again from the menu.
            callbacks.container.state = RecordContainer.STATE_STARTED;
        }
    }
}
