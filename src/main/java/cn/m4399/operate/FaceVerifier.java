/*
 * Runs a face verification: it checks whether a work order may start, fetches third-party
 * arguments through FaceVerify, drives the WbCloudFaceVerifySdk login and verify steps, and
 * reports the outcome to a server before answering the caller. A shared static FaceVerifyTracker
 * records each stage in the order the steps run. Its running flag makes startFaceVerify ignore a
 * request while another is in progress. fetchResult is a separate path: it validates a token and
 * then asks FaceVerify for an order result.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

import cn.m4399.operate.result.Result;

public class FaceVerifier {
    // Store last face verify request state, for handling subsequent duplicate request.
    private static final FaceVerifyTracker faceState = new FaceVerifyTracker();
    /**
     * Runs the pre-checks for both a new work order and a token lookup.
     */
    private static final FaceChecker faceChecker = new FaceChecker();

    public static void init(Context context, final FvClient clientInfo) {
        final FaceVerify fv = FaceVerify.getInstance();
        fv.init(context, clientInfo, new FaceVerifyOptions());
    }

    public static String getFaceVerifyToken() {
        return FaceVerify.getInstance().getVersion();
    }


    /**
     * Results reach the callback as a code, a message and a string that is either the order
     * number, the agreement number or null, depending on the stage that ended the flow.
     */
    public static void startFaceVerify(final Activity activity, WorkOrder workOrder, final ResultCallback<String> callback) {
        // A duplicate request is dropped without invoking the callback, so a caller waiting on it
        // gets no answer for this call.
        if (faceState.running) {
            Logger.debug("Face Verify already in processing, ignore this time");
            return;
        }
        // The order and the check start are recorded before the check runs, so the tracker sees
        // the stages in the order they happen.
        faceState.onNewOrder(workOrder);
        faceState.onFaceCheckStart();

        // Trigger face check to see if is allowed.
        final FaceVerify fv = FaceVerify.getInstance();
        final FvClient client = fv.getConfig();

        final Result<Void> checkResult = faceChecker.checkVerifyStart(activity, client, workOrder);
        faceState.onFaceCheckEnd(checkResult);

        // Start.
        if (checkResult.isSuccess()) {
            faceState.onFetchStart();
            fv.verify(workOrder, new ResponseCallback<FaceVerifyArgs>() {
                @Override
                public void onResult(Result<FaceVerifyArgs> result) {
                    faceState.onFetchEnd(result);

                    int code = result.getCode();
                    // Code 201 is answered with the fv_success_history string and null data, and
                    // the SDK is not started.
                    if (code == 201) {
                        callback.onResult(code,
                                activity.getString(ResourceHelper2.getStringId("fv_success_history")),
                                null);
                        return;
                    }

                    // 进入客户端验证
                    if (code == 200) {
                        FaceVerifyArgs args = result.getData();
                        // Missing or incomplete arguments are turned into code 431 instead of
                        // being passed to the SDK.
                        if (args == null || !args.isComplete()) {
                            callback.onResult(431,
                                    activity.getString(ResourceHelper2.getStringId("fv_error_3rd_args")), null);
                            return;
                        }

                        startWbSdk(activity, client, args, callback);
                        return;
                    }

                    // 获取参数错误
                    callback.onResult(code, result.getMessage(), workOrder.orderNo);
                }
            });
            // Returning here keeps the failed-check callback below from also firing.
            return;
        }

        // Face check failed.
        callback.onResult(checkResult.getCode(), checkResult.getMessage(), workOrder.orderNo);
    }

    /**
     * Login failure and verify completion both go through reportResult, so the caller is answered
     * only after the server report returns, and is answered whether or not that report succeeded.
     */
    private static void startWbSdk(final Activity activity, final FvClient client, final FaceVerifyArgs args,
                                   final ResultCallback<String> callback) {
        Logger.verbose("1.0 FaceVerify: init WbCloudFaceVerifySdk: %s", args);
        faceState.onInit();
        final WbCloudFaceVerifySdk sdk = WbCloudFaceVerifySdk.getInstance();
        sdk.initSdk(activity, args.toBundle(FaceVerify.getInstance().getListener()), new WbCloudFaceVerifyLoginListener() {
            @Override
            public void onLoginFailed(WbFaceError wbFaceError) {
                Logger.verbose("2.1 FaceVerify: onLoginFailed: %s", wbFaceError);
                PayParams faceResult = PayParams.fromError(wbFaceError);
                reportResult(faceResult);
                faceState.onLogin(args, faceResult);
            }

            @Override
            public void onLoginSuccess() {
                faceState.onLogin(args, PayParams.SUCCESS);

                Logger.error("2.0 FaceVerify: start wbFaceVerifySdk");
                faceState.onFaceVerifyStart(activity);
                sdk.startWbFaceVerifySdk(activity, new WbCloudFaceVerifyResultListener() {
                    @Override
                    public void onFinish(WbFaceVerifyResult result) {
                        // The SDK is released as soon as verification finishes, before the result
                        // is reported.
                        sdk.release();

                        PayParams faceResult = PayParams.fromResult(result);
                        reportResult(faceResult);
                        faceState.onFaceVerifyEnd(args, faceResult);
                    }
                });
            }

            private void reportResult(final PayParams faceResult) {
                Logger.verbose("3.0 FaceVerify result: %s", faceResult);

                FaceResultReporter.reportFaceResult(faceResult, client, args, new ResponseCallback<CodeResponseParser>() {
                    @Override
                    public void onResult(Result<CodeResponseParser> res) {
                        // When the report response counts as a created code, faceResult is marked
                        // created before its code and message are handed to the caller.
                        if (CodeResponseParser.isCreatedCode(res.getCode())) {
                            faceResult.markCreated();
                        }
                        callback.onResult(faceResult.code, faceResult.getMessage(), args.agreementNo);
                    }
                });

            }
        });
    }

    /**
     * The token is checked before any request is made, and a failed check answers with null data.
     * Codes 200 and 201 return the order number, and any other code returns null.
     */
    public static void fetchResult(String token, int productId, final ResultCallback<String> callback) {
        final FaceVerify fv = FaceVerify.getInstance();
        final FvClient client = fv.getConfig();
        final Result<Void> checkResult = faceChecker.checkToken(client, token);

        if (checkResult.isSuccess()) {
            fv.startFaceVerify(token, productId, new ResponseCallback<OrderResult>() {
                @Override
                public void onResult(Result<OrderResult> response) {
                    int code = response.getCode();
                    OrderResult data = response.getData();
                    if (code == 200 || code == 201) {
                        callback.onResult(code, response.getMessage(), data.getOrderNo());
                    } else {
                        callback.onResult(code, response.getMessage(), null);
                    }
                }
            });
        } else {
            callback.onResult(checkResult.getCode(), checkResult.getMessage(), null);
        }
    }
}
