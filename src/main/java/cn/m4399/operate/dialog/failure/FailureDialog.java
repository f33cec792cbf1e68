/*
 * A retry dialog that handles responses. A failed result shows a dialog that cannot be cancelled,
 * and its positive button runs the given action again. A successful result closes the dialog if it
 * is showing and is then passed to data.handle.
 */
package cn.m4399.operate.dialog.failure;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.Action;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseHandler;
import cn.m4399.operate.ResponseData;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;

public class FailureDialog<T> extends MessageDialog implements ResponseHandler<T> {
    public FailureDialog(@NonNull final Activity activity, @NonNull final Action action) {
        super(activity,
                new BaseDialog.DialogBuilder().setWidth(ResourceIds.dimen("m4399_dialog_width_304"))
                        .setTitleRes(ResourceIds.string("m4399_ea_al_result_handler_failure_dialog_title"))
                        .setCancelable2(false)
                        .setPositiveButton(ResourceIds.string("m4399_action_retry"),
                                (dialog, which) -> action.run()),
                ResourceIds.string("m4399_ea_al_result_handler_failure_dialog_message"));
    }

    @Override
    public void onResponse(@NonNull Result<T> result, @NonNull ResponseData<T> data) {
        // On failure show is called for every result, and the result is not passed on until a
        // later response succeeds.
        if (!result.isSuccess()) {
            show();
        } else {
            // Dismiss the dialog if current dialog is showing.
            if (isShowing()) {
                dismiss();
            }

            // Notify callback if success.
            data.handle(result);
        }
    }
}
