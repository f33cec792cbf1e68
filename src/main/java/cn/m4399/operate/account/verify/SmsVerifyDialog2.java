/*
 * Dialog that asks for an image captcha before an SMS code is sent to the stored phone number.
 * initData binds the views and creates the SmsCaptchaProvider. Each show clears the input and
 * requests a captcha, which the provider answers with showCaptcha or onCaptchaFailed. Confirm
 * swaps the button for a progress view and sends the code. onSmsSent notifies the optional
 * listener's onConfirm and dismisses, a phone error shows a toast and dismisses, and any other SMS
 * error reloads the captcha and clears the input.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ui.base.BaseDialog;

public class SmsVerifyDialog2 extends BaseDialog implements View.OnClickListener, SmsCaptchaProvider.SmsCaptchaCallback {

    private EditText codeInput;
    private ImageView captchaImage;
    private TextView captchaLoading;
    private Button confirmButton;
    private View confirmLoading;

    private SmsCaptchaProvider smsProvider;
    private SmsVerifyListener listener;
    private final String scene;
    private String phone;

    public SmsVerifyDialog2(Activity activity, String scene) {
        super(activity, new BaseDialog.DialogBuilder()
                .setTheme(ResourceIds.getStyle("m4399.Theme.Dialog.Base"))
                .setContentLayout(ResourceIds.getLayout("m4399_ope_verify_sms_dialog")));
        this.scene = scene;
    }

    private static final String EMPTY = "";

    private void showConfirmLoading() {
        confirmLoading.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
    }

    /**
     * Turns the loading text into a retry control. Enabling it lets a tap reach onClick, which
     * requests a new captcha.
     */
    private void showCaptchaError() {
        captchaImage.setVisibility(View.GONE);
        captchaLoading.setVisibility(View.VISIBLE);
        captchaLoading.setEnabled(true);
        captchaLoading.setText(ResourceIds.getStringId("m4399_ope_verify_loading_fail_text"));
    }

    private void showConfirmButton() {
        confirmLoading.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
    }

    /**
     * The request is issued before the loading state is shown. The reply comes back later through
     * showCaptcha or onCaptchaFailed, which replace that state.
     */
    private void requestCaptcha() {
        smsProvider.loadCaptcha(this.scene);
        showCaptchaLoading();
    }

    private void showCaptchaLoading() {
        captchaImage.setVisibility(View.GONE);
        captchaLoading.setVisibility(View.VISIBLE);
        // A disabled view receives no clicks, so repeated taps cannot start more loads while one
        // is running.
        captchaLoading.setEnabled(false);
        captchaLoading.setText(ResourceIds.getString(ResourceIds.getStringId("m4399_ope_loading")));
    }

    private void showCaptchaImage() {
        captchaImage.setVisibility(View.VISIBLE);
        captchaLoading.setVisibility(View.GONE);
    }

    @Override
    protected void onInitView() {

    }

    public interface SmsVerifyListener {
        void onConfirm();

        void onCancel();
    }

    @Override
    public void showCaptcha(Bitmap bitmap) {
        showCaptchaImage();
        captchaImage.setImageBitmap(bitmap);
    }

    public void setListener2(SmsVerifyListener listener) {
        this.listener = listener;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Dismisses without calling the listener, so neither onConfirm nor onCancel is reported for a
     * rejected phone number.
     */
    @Override
    public void onPhoneError(String message) {
        AppNavigator.showToastText(message);
        showConfirmButton();
        dismiss();
    }

    @Override
    public void onCaptchaFailed(String message) {
        showCaptchaError();
    }

    /**
     * Loads a fresh captcha and clears the typed answer so the next attempt starts from a new
     * image. An empty message shows no toast.
     */
    @Override
    public void onSmsError(String message) {
        showConfirmButton();
        requestCaptcha();
        codeInput.setText(EMPTY);

        if (!message.isEmpty()) {
            AppNavigator.showToastText(message);
        }
    }


    @Override
    public void onSmsSent() {
        showConfirmButton();
        if (listener != null) {
            listener.onConfirm();
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds
                .getId("m4399_ope_sms_verify_dialog_confirm_btn")) {
            // The progress view stays until onSmsSent, onPhoneError or onSmsError restores the
            // button.
            showConfirmLoading();
            smsProvider.sendSmsCode(codeInput.getText().toString(), phone, scene);
        } else if (id == ResourceIds
                .getId("m4399_ope_sms_verify_dialog_cancel_btn")) {
            // The dialog is dismissed first, so onCancel runs with the dialog already closing.
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        } else if (id == ResourceIds
                .getId("m4399_ope_sms_verify_pic_view") ||
                id == ResourceIds
                        .getId("m4399_ope_sms_verify_loading_view")) {
            // Tapping either the captcha image or the loading text reloads the captcha. The text
            // only receives taps while enabled, which happens after a failed load.
            requestCaptcha();
        }
    }


    @Override
    public void show() {
        super.show();
        // Each showing starts with an empty answer field and a newly requested captcha.
        codeInput.setText(EMPTY);

        requestCaptcha();
    }

    @Override
    protected void initData() {
        codeInput = findViewById(ResourceIds.getId("m4399_ope_sms_verify_dialog_editor"));
        codeInput.setImeActionLabel(ResourceIds.getString(ResourceIds.getStringId("m4399_action_confirm")), EditorInfo.IME_ACTION_DONE);

        captchaImage = findViewById(ResourceIds
                .getId("m4399_ope_sms_verify_pic_view"));
        captchaLoading = findViewById(ResourceIds
                .getId("m4399_ope_sms_verify_loading_view"));

                confirmButton = findViewById(ResourceIds
                .getId("m4399_ope_sms_verify_dialog_confirm_btn"));
        confirmLoading = findViewById(ResourceIds
                .getId("m4399_ope_sms_verify_dialog_confirm_loading"));

        smsProvider = new SmsCaptchaProvider(this);

        // The cancel button is registered through setOnClick by id and the other three views
        // directly. All four share the one onClick handler.
        setOnClick(ResourceIds.getId("m4399_ope_sms_verify_dialog_cancel_btn"), this);
        confirmButton.setOnClickListener(this);
        captchaImage.setOnClickListener(this);
        captchaLoading.setOnClickListener(this);
    }
}
