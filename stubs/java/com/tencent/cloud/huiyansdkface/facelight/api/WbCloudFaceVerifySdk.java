// Stands in for the face SDK: logs in when the input data is complete, and finishes with the outcome its face id carries (an id starting with "fail" fails).
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.io.Serializable;

public class WbCloudFaceVerifySdk {
    private static final WbCloudFaceVerifySdk INSTANCE = new WbCloudFaceVerifySdk();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InputData input;

    public static WbCloudFaceVerifySdk getInstance() {
        return INSTANCE;
    }

    public void initSdk(Context context, Bundle data, final WbCloudFaceVerifyLoginListener listener) {
        final InputData inputData = data == null ? null : (InputData) data.getSerializable("inputData");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This stub only checks that every field is set, while the real SDK logs in with
                // the face service over the network before it calls back.
                if (inputData == null || !inputData.isComplete()) {
                    input = null;
                    listener.onLoginFailed(new WbFaceError("login", "input_incomplete",
                            "input data incomplete", String.valueOf(inputData)));
                } else {
                    input = inputData;
                    listener.onLoginSuccess();
                }
            }
        });
    }

    public void startWbFaceVerifySdk(Context context, final WbCloudFaceVerifyResultListener listener) {
        final InputData inputData = input;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (inputData == null) {
                    listener.onFinish(new WbFaceVerifyResult(false, null, null,
                            new WbFaceError("verify", "not_logged_in", "not logged in", null)));
                } else if (inputData.faceId.startsWith("fail")) {
                    listener.onFinish(new WbFaceVerifyResult(false, null, null,
                            new WbFaceError("verify", "face_mismatch", "face does not match", inputData.faceId)));
                } else {
                    listener.onFinish(new WbFaceVerifyResult(true, null, null, null));
                }
            }
        });
    }

    public void release() {
        input = null;
    }

    public static class InputData implements Serializable {
        public final String faceId;
        public final String agreementNo;
        public final String appId;
        public final String appVersion;
        public final String nonce;
        public final String userId;
        public final String sign;
        public final FaceVerifyStatus.Mode mode;
        public final String keyLicence;

        public InputData(String faceId, String agreementNo, String appId, String appVersion, String nonce,
                         String userId, String sign, FaceVerifyStatus.Mode mode, String keyLicence) {
            this.faceId = faceId;
            this.agreementNo = agreementNo;
            this.appId = appId;
            this.appVersion = appVersion;
            this.nonce = nonce;
            this.userId = userId;
            this.sign = sign;
            this.mode = mode;
            this.keyLicence = keyLicence;
        }

        boolean isComplete() {
            return !TextUtils.isEmpty(faceId) && !TextUtils.isEmpty(agreementNo) && !TextUtils.isEmpty(appId)
                    && !TextUtils.isEmpty(appVersion) && !TextUtils.isEmpty(nonce) && !TextUtils.isEmpty(userId)
                    && !TextUtils.isEmpty(sign) && mode != null && !TextUtils.isEmpty(keyLicence);
        }

        @Override
        public String toString() {
            return "InputData{faceId=" + faceId + ", agreementNo=" + agreementNo + ", userId=" + userId + '}';
        }
    }
}
