/*
 * Receives the result of a retried init. It dismisses the error dialog only on success and
 * forwards every result to the caller's callback held by RetryClickListener.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;

class RetryResultCallback implements ResponseCallback<ConfigModel> {
    final QuitCheckCallback quitCheck;

    RetryResultCallback(QuitCheckCallback quitCheck) {
        this.quitCheck = quitCheck;
    }

    @Override
    public void onResult(Result<ConfigModel> result) {
        if (result.isSuccess()) {
            // Close the error dialog once the retry succeeds.
            quitCheck.dialog.dismiss();
        }
        quitCheck.retry.callback.onResult(result);
    }
}
