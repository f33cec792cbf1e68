/*
 * Singleton entry point for face verification that holds the client config, a listener and base
 * request parameters. init stores the config and listener, then builds the parameters from the
 * config's client id and group plus the app package name. verify and startFaceVerify then pass
 * that stored config to the detector and to the check request. init must run before copyParams,
 * which reads the params map, and before the two delegating calls, which would otherwise pass a
 * null config.
 */
package cn.m4399.operate;

import android.content.Context;

import java.util.Map;
import java.util.Set;

import cn.m4399.operate.result.Params;

/**
 * 身份核验
 */
public class FaceVerify {

    private static final String verifyTag = "FV";

    private static final FaceVerify INSTANCE = new FaceVerify();

    private FaceVerify() {
    }

    public static FaceVerify getInstance() {
        return INSTANCE;
    }

    // context
    private Params<String, String> params;

    private FvClient config;
    private FaceVerifyOptions listener;

    // Modules
    private final FaceDetector verifier = new FaceDetector();
    private final ApiCheckRequest launcher = new ApiCheckRequest();


    public FvClient getConfig() {
        return config;
    }

    public void init(Context context, FvClient config, FaceVerifyOptions l) {
        this.config = config;
        this.listener = l;
        // Kept private; other code reaches these values only through copyParams, which returns a
        // fresh map.
        this.params = ApiRequestBuilder.buildRequestParams(config.clientId, config.group,
                context.getPackageName());

        Logger.verbose("Initialize Example Face Verify: %s, %s", this.config, this.listener);
    }

    public void verify(WorkOrder workOrder, ResponseCallback<FaceVerifyArgs> callback) {
        verifier.detect(config, workOrder, callback);
    }

    public void startFaceVerify(String idNumber, int identificationAge, ResponseCallback<OrderResult> callback) {
        launcher.execute(config, idNumber, identificationAge, callback);
    }

    public String getVersion() {
        return "1.0.1-SNAPSHOT+8";
    }

    /**
     * Copy a new one, avoid modifying source data.
     *
     * @return a copy of the params
     */
    public final Params<String, String> copyParams() {
        Set<Map.Entry<String, String>> entries = this.params.entrySet();
        Params<String, String> copiedParams = new Params<>();
        // Copies entry by entry into a new Params, so callers can add keys without touching the
        // shared map.
        for (Map.Entry<String, String> entry : entries) {
            copiedParams.put(entry.getKey(), entry.getValue());
        }
        return copiedParams;
    }

    /**
     * Should not return null.
     *
     * @return the listener, created when missing
     */
    public FaceVerifyOptions getListener() {
        if (listener == null) {
            listener = new FaceVerifyOptions();
        }
        return listener;
    }

}
