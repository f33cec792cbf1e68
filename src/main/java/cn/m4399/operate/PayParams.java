/*
 * Turns the face-verification SDK's outcome into one flat record. fromError and fromResult pick
 * the code and copy the rates and error fields. Each missing text is kept as an empty string
 * rather than null. toParams then lays those fields out as request parameters under fixed keys.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;

/**
 * Outcome of a face verification step (the SDK login or the verification itself): reported to the
 * server and handed to the caller's callback.
 */
public class PayParams {
    /**
     * isSuccess compares against this code, so any other code, the failed code included, counts as
     * not passed.
     */
    private static final int CODE_SUCCESS = 200;

    /**
     * A shared instance holding code 200 and all text fields empty.
     */
    public static final PayParams SUCCESS = new PayParams(CODE_SUCCESS);

    public int code;
    public String liveRate = "";
    public String similarity = "";
    public String errorDomain = "";
    public String errorCode = "";
    public String errorDesc = "";
    public String errorReason = "";

    private PayParams(int code) {
        this.code = code;
    }

    public static PayParams fromError(WbFaceError error) {
        PayParams params = new PayParams(Result.CODE_FAILED);
        params.setError(error);
        return params;
    }

    public static PayParams fromResult(WbFaceVerifyResult result) {
        // Only the SDK's own success flag decides the code. The error fields are copied either
        // way, so a successful result can still carry error text.
        PayParams params = new PayParams(result.isSuccess() ? CODE_SUCCESS : Result.CODE_FAILED);
        params.liveRate = orEmpty(result.getLiveRate());
        params.similarity = orEmpty(result.getSimilarity());
        params.setError(result.getError());
        return params;
    }

    private void setError(WbFaceError error) {
        // A null error leaves all four error fields at their empty defaults.
        if (error != null) {
            errorDomain = orEmpty(error.getDomain());
            errorCode = orEmpty(error.getCode());
            errorDesc = orEmpty(error.getDesc());
            errorReason = orEmpty(error.getReason());
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * True while the verification goes on, i.e. this step passed.
     */
    public boolean isRunning() {
        return isSuccess();
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    /**
     * The server already holds a result for this order.
     */
    public void markCreated() {
        code = CodeResponseParser.CODE_CREATED;
    }

    public String getMessage() {
        // On a failure with no error description this gives an empty string, never null.
        return isSuccess() ? "success" : errorDesc;
    }

    public Params<String, String> toParams() {
        return new Params<String, String>()
                .with("code", String.valueOf(code))
                .with("liveRate", liveRate)
                .with("similarity", similarity)
                .with("error_domain", errorDomain)
                .with("error_code", errorCode)
                .with("error_desc", errorDesc)
                .with("error_reason", errorReason);
    }

    @NonNull
    @Override
    public String toString() {
        // Everything after the prefix is the Params object's own text form.
        return "FaceResult" + toParams();
    }
}
