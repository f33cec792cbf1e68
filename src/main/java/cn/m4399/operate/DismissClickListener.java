/*
 * Close-button handler for a LowStorageDialog that dismisses it and unregisters the lifecycle
 * callback registered with it, so the resume re-check stops running.
 */
package cn.m4399.operate;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final LowStorageDialog dialog;
    final EmptyActivityLifecycleCallbacks lifecycleCallback;

    DismissClickListener(LowStorageDialog dialog, EmptyActivityLifecycleCallbacks lifecycleCallback) {
        this.dialog = dialog;
        this.lifecycleCallback = lifecycleCallback;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // Unregistering here is needed because the callback is application-wide and would
        // otherwise stay registered after this dialog closes.
        dialog.hostActivity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
    }
}
