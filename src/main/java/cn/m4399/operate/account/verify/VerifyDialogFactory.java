/*
 * Picks a verification dialog from model.type and shows it. Types 1 to 4 build the SMS, block,
 * click and web dialogs, and each gets the caller's callback. Type 5 reports failure code 104 with
 * model.message at once and then shows a message dialog whose button depends on buttonFunc. Any
 * other type falls back to the SMS dialog.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;
import cn.m4399.operate.provider.SdkCore;

public class VerifyDialogFactory {

    /**
     * Builds the dialog on the SDK core's activity, not the caller's. "kill_process" closes it,
     * stops the anti-cheat watch and exits the app. "exit_popup" only closes it. Any other value
     * leaves the button handler with nothing to do.
     */
    private Dialog createErrorDialog(VerifyModel model) {
        Activity act = SdkCore.getInstance().getActivity();

        return new MessageDialog(act, new BaseDialog.DialogBuilder().
                setTitle2(model.content).setPositiveButton(model.buttonName,
                (d, w) -> {
                    if (model.buttonFunc.equals("kill_process")) {
                        d.dismiss();

                        SdkCore.getInstance().getAntiCheat().stopWatch();
                        AppUtils.exitApp(SdkCore.getInstance().getActivity());
                    } else if (model.buttonFunc.equals("exit_popup")) {
                        d.dismiss();
                    }
                }));
    }

    public void showDialog(Activity activity, VerifyModel model, String phone,
                           ResponseCallback<FormParams> callback) {
        Dialog verifyFragment;
        switch (model.type) {
            case 1:
                verifyFragment = new SmsVerifyDialog(activity, phone, callback);
                break;
            case 2:
                verifyFragment = new BlockVerifyFragment(activity, model.url, callback);
                break;
            case 3:
                verifyFragment = new ClickVerifyFragment(activity, model.url, callback);
                break;
            case 4:
                // model.url is passed as the scene argument.
                verifyFragment = new SmVerifyDialog(activity, model.url, model.abId, callback);
                break;
            case 5:
                // The failure is reported before the dialog is built, so the caller learns of it
                // even if the dialog never appears. This is also why the catch below skips type 5.
                callback.onResult(new Result<FormParams>(104, false, model.message));
                verifyFragment = createErrorDialog(model);
                break;
            default:
                verifyFragment = new SmsVerifyDialog(activity, phone, callback);
                break;
        }

        // A failure to show is printed. For any type other than 5, a failure result is then
        // reported to the callback.
        try {
            verifyFragment.show();
        } catch (Exception e) {
            e.printStackTrace();
            if (model.type != 5) {
                callback.onResult(new Result<FormParams>(104, false, e.getMessage()));
            }
        }
    }
}
