package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.result.Result;

/**
 * Checks made before face verification starts or its result is fetched; a failure carries
 * CODE_FACE_FAIL, which callers only show as a toast.
 */
class FaceChecker {

    Result<Void> checkVerifyStart(Activity activity, FvClient client, WorkOrder order) {
        if (!AppCheck.isActivityAlive(activity) || client == null || TextUtils.isEmpty(order.uid)) {
            return failure("m4399_ope_request_error");
        }
        return checkNetwork();
    }

    Result<Void> checkToken(FvClient client, String token) {
        if (client == null || TextUtils.isEmpty(token)) {
            return failure("m4399_ope_request_error");
        }
        return checkNetwork();
    }

    private Result<Void> checkNetwork() {
        return AppCheck.isNetworkAvailable() ? Result.SUCCESS : failure("m4399_network_error_no_connection");
    }

    private Result<Void> failure(String message) {
        return new Result<>(Result.CODE_FACE_FAIL, false, ResourceIds.getStringId(message));
    }
}
