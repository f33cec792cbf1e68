/*
 * Handles the retry button of the init error dialog. It holds the flow, activity and caller
 * callback that QuitCheckCallback and RetryResultCallback later read.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.OpenApiChecker;
import cn.m4399.operate.ResponseCallback;

class RetryClickListener implements DialogInterface.OnClickListener {

    final SdkInitFlow flow;
    final Activity activity;
    final ResponseCallback callback;

    RetryClickListener(SdkInitFlow flow, Activity activity,
                       ResponseCallback callback) {
        this.flow = flow;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        // The dialog is not dismissed here; it stays open until a retried init succeeds.
        OpenApiChecker.requestCheck(new QuitCheckCallback(this, dialog));
    }
}
