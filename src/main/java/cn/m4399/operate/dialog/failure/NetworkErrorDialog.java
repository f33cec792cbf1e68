/*
 * Handles responses with a retry dialog keyed on isSpecialCode. A special-code result opens the
 * dialog, whose positive button runs the given action again. Any other result, success or not,
 * closes the dialog and is passed to data.handle.
 */
package cn.m4399.operate.dialog.failure;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.Action;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseHandler;
import cn.m4399.operate.ResponseData;
import cn.m4399.operate.ui.base.MessageDialog;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;

public class NetworkErrorDialog<T> extends MessageDialog implements ResponseHandler<T> {
    public NetworkErrorDialog(@NonNull final Activity activity, @NonNull final Action action) {
        // Only the retry button is configured here; no title or message is passed.
        super(activity,
                new BaseDialog.DialogBuilder().setPositiveButton(ResourceIds.string("m4399_action_retry"),
                        (dialog, which) -> action.run()));
    }

    @Override
    public void onResponse(@NonNull Result<T> result, @NonNull ResponseData<T> data) {
        // While the dialog is already up, further special-code results raise a toast instead of
        // reopening it.
        if (result.isSpecialCode()) {
            // Notify the user using toast if the dialog is already showing.
            if (isShowing()) {
                AppNavigator.showToast(ResourceIds.string("m4399_ope_network_error"));
            } else {
                show();
            }
        } else {
            // Dismiss current dialog if it is still showing.
            if (isShowing()) {
                dismiss();
            }

            // Pass the result on to the callback.
            data.handle(result);
        }
    }
}
