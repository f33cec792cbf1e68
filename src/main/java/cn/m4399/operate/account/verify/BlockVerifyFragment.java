/*
 * Drives a slider captcha dialog. initData finds the layout, registers itself as its listener,
 * creates a CaptchaVerifier and requests the first captcha for the stored scene. Layout events
 * (slide finished, refresh) become verifier calls. Verifier results (captcha loaded, verified,
 * failed) update the layout. On success the form params go to the callback and the dialog closes.
 * retryPending carries an automatic refresh over to the next loaded captcha.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;

class BlockVerifyFragment extends BaseVerifyDialog implements BlockVerifyLayout.OnVerifyListener, CaptchaVerifier.CaptchaCallback {

        private BlockVerifyLayout blockLayout;
        private CaptchaVerifier blockProvider;
        private final String scene3;
        private boolean retryPending = false;

    public BlockVerifyFragment(@NonNull Activity mContext, String scene, ResponseCallback<FormParams> callback) {
        super(mContext, new BaseDialog.DialogBuilder()
                        .setContentLayout(ResourceIds.getLayout("m4399_ope_verify_block_fragment")),
                callback);
        this.scene3 = scene;
    }

    @Override
    public void onVerified(FormParams data) {
        blockLayout.showSuccess();
        blockLayout.stopLoading();
        AppNavigator.showToast(ResourceIds
                .getStringId("m4399_ope_verify_success"));
        // The result is delivered before dismiss, so the caller receives the form params even
        // though the dialog closes right after.
        callback.onResult(new Result<>(Result.SUCCESS, data));
        this.dismiss();
    }

    @Override
    public void onCaptchaLoaded(BlockCaptcha captcha) {
        blockLayout.stopLoading();
        blockLayout.showCaptcha(captcha);
        // The flag is consumed here rather than in onRefresh so that the countdown starts only
        // once the new captcha is on screen. A manual refresh never sets it, so no countdown
        // follows.
        if (retryPending) {
            retryPending = false;
            blockLayout.startCountdown();
        }
    }

    @Override
    public void onSlideComplete(int moveX) {
        blockLayout.startLoading();
        blockProvider.submitPosition(moveX);
    }

    @Override
    public void onVerifyFailed(String message) {
        // Only the exact localized network-error string keeps the layout in place: it is shown as
        // a toast, loading stops and the layout resets with false. Any other message resets with
        // true and shows no toast.
        if (message
                .equals(ResourceIds
                        .getString(ResourceIds
                                .getStringId("m4399_ope_verify_network_err_text")))) {
            AppNavigator.showToastText(message);
            blockLayout.stopLoading();
            blockLayout.reset(false);
        } else {
            blockLayout.reset(true);
        }
    }

    @Override
    public void onRefresh(boolean isAuto) {
        blockLayout.startLoading();
        blockLayout.showLoading();
        blockProvider.loadCaptcha(scene3);
        if (isAuto){
            retryPending = true;
        }
    }

    @Override
    public void onLoadFailed(String message) {
        blockLayout.stopLoading();
        blockLayout.showRefresh();
        AppNavigator.showToastText(message);
    }

    @Override
    protected void initData() {
        super.initData();

        // This must run before any callback arrives, since every other method dereferences
        // blockLayout or blockProvider.
        blockLayout = findViewById(ResourceIds.getId("m4399_block_captcha_layout"));
        blockLayout.setListener(this);

        blockProvider = new CaptchaVerifier(this);
        blockLayout.startLoading();
        blockLayout.showLoading();
        blockProvider.loadCaptcha(scene3);
    }
}
