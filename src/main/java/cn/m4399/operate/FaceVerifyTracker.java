/*
 * Reports each face verification step as an ActionEvent tagged with the current WorkOrder, and
 * keeps a running flag that follows each step's outcome. onNewOrder should come first so that
 * events carry the order. The login, fetch and check results then overwrite running, and
 * onFaceVerifyEnd clears it. onFaceVerifyStart watches activity creation to report when the
 * verification screen opens.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import cn.m4399.operate.result.Result;

/**
 * Tracks the steps of face verification.
 */
class FaceVerifyTracker implements ActionKeys2 {
    private static final String FACE_VERIFY_ACTIVITY =
            "com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity";

    /**
     * Last order passed to onNewOrder; it is attached to every event.
     */
    WorkOrder order;
    /**
     * True after a new order, then overwritten by each result and cleared by onFaceVerifyEnd.
     */
    boolean running;

    /**
     * The Application the callback was registered on, kept so the same instance unregisters it.
     */
    private Application cameraApp;
    private EmptyActivityLifecycleCallbacks cameraCallback;

    private void releaseCameraCallback() {
        // The null check makes repeated release calls do nothing.
        if (cameraCallback != null) {
            cameraApp.unregisterActivityLifecycleCallbacks(cameraCallback);
            cameraCallback = null;
        }
    }

    private ActionEvent event(String action) {
        return ActionEvent.of(action, order);
    }

    void onNewOrder(WorkOrder order) {
        this.running = true;
        this.order = order;

        event("action_fv_new_order").report();
    }

    public void onLogin(FaceVerifyArgs fvArgs, PayParams params) {
        running = params.isRunning();
        event("action_tx_login").addParams(fvArgs.toParams()).addParams(params.toParams()).report();
    }

    public void onFaceCheckStart() {
        event("action_fv_check_start").reportStart();
    }

    public void onFetchStart() {
        event("action_fv_fetch_start").reportStart();
    }

    public void onFetchEnd(Result<FaceVerifyArgs> data) {
        running = data.isSuccess();
        event("action_fv_fetch_end").addResult(data).report();
    }

    public void onInit() {
        event("action_tx_init").report();
    }

    public void onFaceVerifyStart(final Activity activity) {
        event("action_tx_fv_start").reportStart();
        // The callback removes itself once that activity is created. If it never opens, the
        // callback is removed when verification ends or starts again.
        releaseCameraCallback();
        cameraApp = activity.getApplication();
        cameraCallback = new EmptyActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity created, Bundle savedInstanceState) {
                // Matched by fully qualified class name. The first match reports the camera
                // opening once and unregisters the callback.
                if (FACE_VERIFY_ACTIVITY.equals(created.getClass().getName())) {
                    event("action_tx_open_camera").report();
                    releaseCameraCallback();
                }
            }
        };
        cameraApp.registerActivityLifecycleCallbacks(cameraCallback);
    }

    public void onFaceVerifyEnd(FaceVerifyArgs fvArgs, PayParams params) {
        releaseCameraCallback();
        event("action_tx_fv_end").addParams(fvArgs.toParams()).addParams(params.toParams()).report();
        running = false;
    }

    public void onFaceCheckEnd(Result<Void> result) {
        running = result.isSuccess();
        event("action_fv_check_end").addResult(result).report();
    }
}
