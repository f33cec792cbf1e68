/*
 * Handles the open-API check started by the retry button. On success it reruns init on the same
 * flow and activity and passes itself along; on failure nothing happens and the dialog stays open.
 */
package cn.m4399.operate.provider;

import android.content.DialogInterface;

import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;

class QuitCheckCallback implements ResponseCallback<Void> {

    final RetryClickListener retry;
    final DialogInterface dialog;

    QuitCheckCallback(RetryClickListener retry, DialogInterface dialog) {
        this.retry = retry;
        this.dialog = dialog;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            // do not cancel dialog immediately
            retry.flow.init(retry.activity, new RetryResultCallback(this));
        }
    }
}
