/*
 * Hosts the click captcha in a dialog, linking ClickVerifyLayout user events to
 * ClickCaptchaProvider requests and provider results back to the layout. initData wires both and
 * loads the first captcha. Selected points are submitted, and on success the FormParams go to the
 * callback before the dialog dismisses. A wrong answer shows the failure and reloads a captcha 800
 * ms later through a handler. A network-error or empty message only shows a toast and stops
 * loading.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;

import java.util.List;

class ClickVerifyFragment extends BaseVerifyDialog implements ClickVerifyLayout.ClickVerifyCallback, ClickCaptchaProvider.ClickCaptchaCallback {

        private ClickVerifyLayout clickVerifyLayout;
        private ClickCaptchaProvider clickCaptchaProvider;
        private final String scene;
        /**
         * Bound to the looper of the thread that constructs the dialog, and used only to delay the
         * reload after a wrong answer.
         */
        private final Handler handler = new Handler();
        private boolean retryPending = false;


        public ClickVerifyFragment(@NonNull Activity mContext,  String scene, ResponseCallback<FormParams> callback) {
            super(mContext, new BaseDialog.DialogBuilder()
                    .setContentLayout(ResourceIds.getLayout("m4399_ope_verify_click_fragment")),
                    callback);
            this.scene = scene;
        }

        @Override
        public void showCaptcha(Bitmap bitmap, String text) {
            clickVerifyLayout.stopLoading();
            clickVerifyLayout.showCaptcha(bitmap, text);

            if (retryPending) {
                retryPending = false;
                clickVerifyLayout.showCountdown();
            }
        }

        @Override
        public void onVerifySuccess(FormParams data) {
            clickVerifyLayout.showSuccess();
            clickVerifyLayout.stopLoading();
            AppNavigator.showToast(ResourceIds.getStringId("m4399_ope_verify_success"));
            callback.onResult(new Result<>(Result.SUCCESS, data));
            this.dismiss();
        }

        @Override
        public void onPointsSelected(List<Pair<Integer, Integer>> data) {
            clickVerifyLayout.startLoading();
            clickCaptchaProvider.submitPositions(data);
        }

        @Override
        public void onVerifyError(String message) {
            // A wrong answer shows the failure and loads a new captcha shortly after
            if (!TextUtils.isEmpty(message) && !message
                    .equals(ResourceIds
                            .getString(ResourceIds.getStringId("m4399_ope_verify_network_err_text")))) {

                clickVerifyLayout.showVerifyFailed();

                // Removing first means errors arriving within 800 ms of each other leave only one
                // pending reload.
                handler.removeCallbacks(retryRunnable);
                handler.postDelayed(retryRunnable, 800);
            } else {
                AppNavigator.showToastText(message);
                clickVerifyLayout.stopLoading();
            }
        }

        /**
         * Runs 800 ms after a wrong answer. It does not set retryPending, so no countdown starts
         * for the captcha it loads.
         */
        private final Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                // Reset
                clickVerifyLayout.reset();
                // Change the captcha
                clickCaptchaProvider.loadCaptcha(scene);
            }
        };

        @Override
        public void onRefresh(boolean isAuto) {
            clickVerifyLayout.startLoading();
            clickVerifyLayout.reset();
            clickCaptchaProvider.loadCaptcha(scene);
            // The flag is set even when isAuto is false, so any refresh leads to showCountdown
            // once the new captcha arrives in showCaptcha.
            retryPending = true;
        }

        @Override
        public void onCaptchaError(String message) {
            clickVerifyLayout.stopLoading();
            // A failed load also cancels any countdown the layout is running, since no captcha is
            // shown for it to time.
            clickVerifyLayout.cancelCountdown();
            AppNavigator.showToastText(message);
        }

        @Override
        protected void initData() {
            super.initData();
            // This must complete before any callback, because every other method dereferences
            // clickVerifyLayout or clickCaptchaProvider.
            clickVerifyLayout = findViewById(ResourceIds.getId("m4399_click_captcha_layout"));
            clickVerifyLayout.setListener(this);

            clickCaptchaProvider = new ClickCaptchaProvider(this);
            clickVerifyLayout.startLoading();
            clickVerifyLayout.reset();
            clickCaptchaProvider.loadCaptcha(scene);
        }

}
