/*
 * Watches the dialog's host activity through application-wide lifecycle events: on resume it
 * re-checks free space at the dialog's path and dismisses once there is enough; on destroy it only
 * unregisters itself.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

class DismissOnResumeCallback extends EmptyActivityLifecycleCallbacks {
    final LowStorageDialog dialog;

    DismissOnResumeCallback(LowStorageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        super.onActivityResumed(activity);
        // Events from other activities are ignored because every activity in the application
        // reports here.
        if (dialog.hostActivity == activity && dialog.checker.hasEnoughSpace(dialog.path)) {
            dialog.dismiss();
            dialog.hostActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        super.onActivityDestroyed(activity);
        // Unregisters even while the dialog is still showing, so no callback remains registered
        // after the host is gone.
        if (dialog.hostActivity == activity) {
            dialog.hostActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }
}
