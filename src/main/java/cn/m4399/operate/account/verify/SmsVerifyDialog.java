/*
 * SMS verification form. The user types an 11-digit phone number and a code of up to 6 digits. The
 * send button asks PhoneVerifyHelper to request a code. The confirm button checks the input
 * locally and passes it to the helper's validateSmsCode. The helper answers through the callback
 * methods here. Loading and finish events show and hide a progress dialog, and a sent code starts
 * a 60-second countdown that hides the send button. A captcha request opens SmsVerifyDialog2,
 * whose confirm also starts the countdown. A verified result shows a toast, is reported as a
 * success, and closes the dialog. The dismiss listener stops the timer, the secondary dialog, the
 * text watchers and the loading indicator.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.SimpleTextWatcher;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;
import cn.m4399.operate.ui.base.ProgressDialog;

import org.json.JSONArray;
import org.json.JSONObject;

class SmsVerifyDialog extends BaseVerifyDialog implements View.OnClickListener,
        SmsVerifyDialog2.SmsVerifyListener, PhoneVerifyHelper.PhoneVerifyCallback {
    private static final int COUNTDOWN_SECONDS = 60;

    private static final int PHONE_LENGTH = 11;
    private static final int CODE_LENGTH = 6;

    /**
     * The number given at construction. It goes to SmsVerifyDialog2 and is passed as the second
     * argument next to the typed number whenever a code is requested.
     */
    private final String phone2;
    private EditText phoneInput;
    private EditText codeInput;
    private Button sendCodeButton;
    private Button confirmButton;
    private TextView timerText;

    /**
     * Created in initData, so it is null until the views are set up.
     */
    private PhoneVerifyHelper smsVerifier;
    /**
     * Runs for 60,000 ms and ticks every 1,000 ms. onTick shows whole seconds, so 59,400 ms
     * remaining shows 59. onFinish hides the timer and brings back the send button.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(COUNTDOWN_SECONDS * 1000,
            1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            String text = ResourceIds.getFormattedString(ResourceIds.getStringId(
                    "m4399_ope_verify_sms_down_timer_text"), millisUntilFinished / 1000);
            timerText.setText(text);
        }

        @Override
        public void onFinish() {
            timerText.setVisibility(View.GONE);
            sendCodeButton.setVisibility(View.VISIBLE);
        }
    };

    private final SmsVerifyDialog2 smsSender;
    private final ProgressDialog loadingDialog;

    public SmsVerifyDialog(@NonNull Activity act, String tel, ResponseCallback<FormParams> callback) {
        super(act, new BaseDialog.DialogBuilder().setContentLayout(ResourceIds.
                getLayoutId("m4399_ope_verify_sms_fragment")), callback);

        setOwnerActivity(act);

        loadingDialog = new ProgressDialog(act, ResourceIds.getStringId("m4399_ope_loading"));
        smsSender = new SmsVerifyDialog2(act, tel);

        phone2 = tel;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds.getId("m4399_sms_verify_code_btn")) {
            // Unlike the confirm path, the typed number's length is not checked here before the
            // request.
            smsVerifier.requestCaptcha(phoneInput.getText().toString(), phone2);
        } else if (id == ResourceIds.getId("m4399_ope_sms_verify_confirm_btn")) {
            requestCaptcha();
        }
    }

    @Override
    protected void initData() {
        super.initData();

        phoneInput = findViewById(ResourceIds.getId("m4399_sms_verify_phone_number"));
        phoneInput.setImeActionLabel(ResourceIds.getString(ResourceIds.getStringId(
                "m4399_action_confirm")), EditorInfo.IME_ACTION_DONE);
        codeInput = findViewById(ResourceIds.getId("m4399_sms_verify_sms_code"));
        sendCodeButton = findViewById(ResourceIds.getId("m4399_sms_verify_code_btn"));
        confirmButton = findViewById(ResourceIds.getId("m4399_ope_sms_verify_confirm_btn"));
        timerText = findViewById(ResourceIds.getId("m4399_sms_verify_down_timer_text"));

        smsVerifier = new PhoneVerifyHelper(this);

        VerifyTipsLoader.loadTips("sdk_captcha_sms", new ResponseCallback<String>() {
            @Override
            public void onResult(Result<String> res) {
                // VerifyTipsLoader only calls back on a successful response, so if it fails the
                // tips view keeps its layout text.
                setText3(ResourceIds.getId("m4399_ope_verify_sms_tips"), res.getData());
            }
        });

        // The filter caps input at 11 characters. The watchers enable confirm only at exactly 11,
        // so a shorter number keeps it disabled.
        phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PHONE_LENGTH)});
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.addTextChangedListener(phoneWatcher);

        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.addTextChangedListener(codeWatcher);
        codeInput.setImeActionLabel(ResourceIds.getString(ResourceIds.getStringId(
                "m4399_action_done")), EditorInfo.IME_ACTION_DONE);
        sendCodeButton.setOnClickListener(this);
        // Lets this dialog receive the confirm and cancel events from the secondary dialog.
        smsSender.setListener2(this);
        confirmButton.setOnClickListener(this);

        // The timer is cancelled so onTick and onFinish do not touch views after dismissal.
        // onFinished hides the loading dialog if a request was still running.
        setOnDismissListener(d -> {
            countDownTimer.cancel();
            smsSender.dismiss();
            codeInput.removeTextChangedListener(codeWatcher);
            phoneInput.removeTextChangedListener(phoneWatcher);
            onFinished();
        });
    }

    /**
     * Despite its name, this validates and submits the entered code. The phone length is checked
     * before the code, so when both are wrong only the phone toast appears. The code only has to
     * be non-empty: "123" is submitted.
     */
    private void requestCaptcha() {
        String code = codeInput.getText().toString();
        String phone = phoneInput.getText().toString();

        if (phone.length() != PHONE_LENGTH) {
            AppNavigator.showToast(ResourceIds.getStringId("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }

        if (code.isEmpty()) {
            AppNavigator.showToast(ResourceIds.getStringId("m4399_ope_verify_sms_code_err_text"));
            return;
        }

        smsVerifier.validateSmsCode(code, phone);
    }

    /**
     * Only opens the secondary dialog for an 11-digit number. The dialog is shown before it
     * receives the typed number.
     */
    private void showConfirmButton() {
        String phone = phoneInput.getText().toString();
        if (phone.length() != PHONE_LENGTH) {
            AppNavigator.showToast(ResourceIds.getStringId("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }

        smsSender.show();
        smsSender.setPhone(phone);
    }

    private final TextWatcher phoneWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            String phone = s.toString();
            String code = codeInput.getText().toString();
            // Both watchers compute the same condition, so editing either field re-evaluates the
            // button. For example, phone "13800138000" with code "1" enables it, and clearing the
            // code disables it again.
            confirmButton.setEnabled(!code.isEmpty() && phone.length() == PHONE_LENGTH);
        }
    };

    private final TextWatcher codeWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            String code = s.toString();
            String phone = phoneInput.getText().toString();
            confirmButton.setEnabled(!code.isEmpty() && phone.length() == PHONE_LENGTH);
        }
    };

    @Override
    public void onError(String message) {
        AppNavigator.showToastText(message);
    }

    @Override
    public void onSmsSent() {
        timerText.setVisibility(View.VISIBLE);
        sendCodeButton.setVisibility(View.INVISIBLE);
        // Reset the count down
        countDownTimer.cancel();
        countDownTimer.start();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onLoading() {
        // Showing only when not already showing keeps repeated loading events from stacking
        // windows.
        if (null != loadingDialog && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void onFinished() {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Uses the name of the first entry in "buttons" as the button label, or "" if there is none.
     * The content is "" if it is missing. Tapping the button closes the notice and finishes the
     * owner activity.
     */
    public void onNotice(JSONObject detail) {
        if (detail == null) {
            return;
        }

        JSONArray buttons = detail.optJSONArray("buttons");
        JSONObject button = (buttons != null) ? buttons.optJSONObject(0) : null;
        String buttonText = (button != null) ? button.optString("name", "") : "";

        new MessageDialog(getOwnerActivity(), new BaseDialog.DialogBuilder().setPositiveButton(
                buttonText, (d, w) -> {
            d.dismiss();
            getOwnerActivity().finish();
        }), detail.optString("content")).show();
    }

    @Override
    public void onCaptchaRequired(JSONObject captchaConfig) {
        // An invalid typed number gives a toast and no secondary dialog.
        showConfirmButton();
    }

    @Override
    public void onConfirm() {
        // The code was sent through the captcha dialog, so the countdown starts as for a direct send.
        onSmsSent();
    }

    @Override
    public void onVerified(FormParams params) {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Hides the loading dialog, toasts the server message, reports success, and then
        // dismisses. Dismissing also runs the cleanup in the dismiss listener.
        AppNavigator.showToastText(params.get("message"));
        callback.onResult(new Result<FormParams>(Result.SUCCESS, params));
        dismiss();
    }
}
