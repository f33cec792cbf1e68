/*
 * Receives the result of the order-number login started in downloadResource, closes the loading
 * dialog and, unless the code is 184, requests the face verification popup for the mapped status.
 * Its fields hold the context needed to reopen a popup, and FaceVerifyResultCallback reads them.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.faceverify.DialogModel;
import cn.m4399.operate.faceverify.FaceVerify;

class FaceVerifyCallback implements ResultCallback<String> {

    final ExitPopupController controller;
    final Dialog dialog;
    final DialogInterface di;
    final Activity activity;
    final DialogModel model;
    final ResponseCallback<Void> callback;

    FaceVerifyCallback(
            ExitPopupController controller,
            Dialog dialog,
            DialogInterface di,
            Activity activity,
            DialogModel model,
            ResponseCallback<Void> callback) {
        this.controller = controller;
        this.dialog = dialog;
        this.di = di;
        this.activity = activity;
        this.model = model;
        this.callback = callback;
    }

    @Override
    public void onResult(int error_code, String msg, String orderNo) {
        dialog.dismiss();

        // Code 184 only shows the message, so no further popup appears and the callback is never
        // called.
        if (error_code == 184) {
            AppNavigator.showToastText(msg);
        } else {
            // Maps the code to a status: 200 becomes success, 201 becomes limit, and any other
            // code, such as 0, becomes fail.
            String status =
                    error_code == 200
                            ? FaceVerify.Status.success.name()
                            : (error_code == 201
                                    ? FaceVerify.Status.limit.name()
                                    : FaceVerify.Status.fail.name());
            FaceVerify.requestFaceVerify(
                    di,
                    status,
                    FaceVerify.EntryPoint.pay.value,
                    new FaceVerifyResultCallback(this, error_code));
        }
    }
}
