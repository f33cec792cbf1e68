/*
 * Reopens the custom popup with the returned config, using the parent's activity, model and
 * callback.
 */
package cn.m4399.operate;

import cn.m4399.operate.faceverify.PopupConfig;
import cn.m4399.operate.result.Result;

class FaceVerifyResultCallback implements ResponseCallback<PopupConfig> {

    final FaceVerifyCallback parent;
    final int code;

    FaceVerifyResultCallback(FaceVerifyCallback parent, int code) {
        this.parent = parent;
        this.code = code;
    }

    @Override
    public void onResult(Result<PopupConfig> result) {
        // fvResult is true only when the login code was 200; it later decides whether exit_popup
        // reports success.
        parent.controller.showCustomPopup(
                parent.activity,
                result.getData(),
                parent.model,
                code == 200,
                parent.callback);
    }
}
