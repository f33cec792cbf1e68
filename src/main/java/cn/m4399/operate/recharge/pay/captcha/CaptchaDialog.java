/*
 * Dialog that makes the user solve an image captcha during payment before the flow can go on.
 * After its views are bound, it fetches a captcha image from the pay API and shows it, and tapping
 * the image fetches a new one. Confirm sends the typed text with the user's uid and access token.
 * A "success" answer reports 0 through onCaptchaResult and closes the dialog; any other answer
 * loads a fresh image and shows the server's reason. Cancel reports 1 and closes. setLoading swaps
 * the confirm button for a spinner while each request runs.
 */
package cn.m4399.operate.recharge.pay.captcha;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.PayApi;
import cn.m4399.operate.AppCheck;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ImageLoader;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.NetworkResponse;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ResponseCallback;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Subclasses supply onCaptchaResult to act on the outcome; the dialog itself only manages the
 * captcha round trips.
 */
public abstract class CaptchaDialog extends ActionDialog {
    private TextView messageView;
    private EditText editText;

    public CaptchaDialog(Activity context) {
        super(context, new BaseDialog.DialogBuilder()
                .setContentLayout(ResourceHelper2.layoutId("m4399_ope_pay_order_catpcha_dialog"))
                .setWidth(ResourceHelper2.dimension("m4399_dialog_width_304")));

        builder.setNegativeButton(ResourceHelper2.stringId("m4399_action_cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result is reported before dismiss, so the subclass hears about the
                        // cancel while the dialog is still showing.
                        onCaptchaResult(1);
                        CaptchaDialog.this.dismiss();
                    }
                }).setPositiveButton(ResourceHelper2.stringId("m4399_action_confirm"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirm never dismisses by itself; the dialog stays open until the
                        // server accepts the captcha. When offline, only a toast is shown and
                        // nothing is sent.
                        if (AppCheck.isNetworkAvailable()) {
                            submitCaptcha();
                        } else {
                            AppNavigator.showToast(ResourceHelper2.stringId("m4399_ope_pay_captcha_error_network"));
                        }
                    }
                });
    }

    /**
     * Code 0 means the server accepted the captcha; code 1 means the user cancelled.
     */
    protected abstract void onCaptchaResult(int code);

    @Override
    protected void initData() {
        // These fields are bound here and used by reloadCaptcha and submitCaptcha, so neither can
        // run before initData.
        messageView = (TextView) findViewById(ResourceHelper2.viewId("m4399_ope_pay_captcha_message"));
        editText = (EditText) findViewById(ResourceHelper2.viewId("m4399_ope_pay_captcha_edt"));
        editText.clearFocus();
        // The first image is requested as soon as the views are bound.
        reloadCaptcha();

        setOnClick(ResourceHelper2.viewId("m4399_ope_pay_captcha_iv"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reloadCaptcha();
                    }
                });
    }

    /**
     * Shows the message and clears the input, so after an error the user has to type the captcha
     * again.
     */
    private void showMessage(String msg) {
        TextView tv = (TextView) findViewById(ResourceHelper2.viewId("m4399_ope_pay_captcha_message"));
        tv.setVisibility(View.VISIBLE);
        tv.setText(msg);
        TextView et = (TextView) findViewById(ResourceHelper2.viewId("m4399_ope_pay_captcha_edt"));
        et.setText("");
    }

    // Swaps the positive button for a progress indicator while a request runs
    private void setLoading(boolean loading) {
        // Hiding the confirm button while a request runs keeps the user from submitting a second
        // time.
        setVisible(ResourceHelper2.viewId("m4399_id_tv_positive"), !loading);

        ImageView cpb = (ImageView) findViewById(ResourceHelper2.viewId("m4399_id_iv_cpb"));
        if (loading) {
            ImageLoader.showProgress(cpb);
            setVisible(ResourceHelper2.viewId("m4399_id_iv_cpb"), true);
        } else {
            setVisible(ResourceHelper2.viewId("m4399_id_iv_cpb"), false);
            // Removes the progress drawable once the spinner is hidden.
            cpb.setImageDrawable(null);
        }
    }

    private void showMessageRes(int msgRes) {
        this.showMessage(ResourceHelper2.getString(msgRes));
    }

    /**
     * Clears the old input and hides any earlier message before asking the server for a new image.
     */
    private void reloadCaptcha() {
        editText.setText("");
        messageView.setVisibility(View.GONE);
        setLoading(true);

        final HashMap<String, String> body = new HashMap<String, String>();
        body.put("ac", "captcha");
        body.put("label", "u");
        body.put("uid", SdkCore.getInstance().getUser().uid);
        body.put("time", String.valueOf(System.currentTimeMillis()));

        ApiRequest.post()
                .setUrl(PayApi.payApiUrl)
                .addBodyParams(body)
                .executeAsync(new ResponseCallback<NetworkResponse>() {
                    @Override
                    public void onResult(Result<NetworkResponse> result) {
                        // A transport failure and a body that does not decode as an image both
                        // show the same request-failed message. The spinner is hidden in every
                        // case.
                        if (result.isSuccess()) {
                            final CaptchaImage captcha = new CaptchaImage(result.getData());
                            if (captcha.isValid()) {
                                final ImageView iv = (ImageView) findViewById(ResourceHelper2.viewId("m4399_ope_pay_captcha_iv"));
                                iv.setImageBitmap(captcha.bitmap);
                            } else {
                                showMessageRes(ResourceHelper2.stringId("m4399_ope_pay_captcha_msg_request_failed"));
                            }
                        } else {
                            showMessageRes(ResourceHelper2.stringId("m4399_ope_pay_captcha_msg_request_failed"));
                        }
                        setLoading(false);
                    }
                });
    }

    private void submitCaptcha() {
        TextView captchaView = (TextView) findViewById(ResourceHelper2.viewId("m4399_ope_pay_captcha_edt"));
        CharSequence captcha = captchaView.getText();

        // Input of fewer than 4 characters is rejected locally without a request; for example,
        // "abc" shows the length error and clears the field.
        if (TextUtils.isEmpty(captcha) || captcha.length() < 4) {
            this.showMessageRes(ResourceHelper2.stringId("m4399_ope_pay_captcha_error_length"));
            return;
        }

        messageView.setText(ResourceHelper2.stringId("m4399_ope_pay_captcha_msg_validating"));
        setLoading(true);

        // Unlike the image request, this one also sends the user's access token along with the
        // typed text.
        final HashMap<String, String> body = new HashMap<String, String>();
        body.put("ac", "checkcap");
        body.put("label", "u");
        body.put("captcha", String.valueOf(captcha));
        UserModel userModel = SdkCore.getInstance().getUser();
        body.put("uid", userModel.uid);
        body.put("token", userModel.accessToken);
        body.put("time", String.valueOf(System.currentTimeMillis()));

        ApiRequest.post()
                .setUrl(PayApi.payApiUrl)
                .addBodyParams(body)
                .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {

                    @Override
                    public void onResult(Result<JsonResult> result) {
                        // A failed request or an empty parsed result stops the spinner and shows
                        // the network error.
                        if (!result.isSuccess() || result.getData() == null) {
                            setLoading(false);
                            showMessageRes(ResourceHelper2.stringId("m4399_ope_pay_captcha_error_network"));
                            return;
                        }
                        JSONObject data = result.getData().getData();
                        // A missing stat falls back to "error", so only an explicit "success"
                        // counts as passing.
                        if ("success".equals(data.optString("stat", "error"))) {
                            CaptchaDialog.this.onCaptchaResult(0);
                            CaptchaDialog.this.dismiss();
                        } else {
                            // The reload comes first because reloadCaptcha hides the message view;
                            // showing the reason afterwards keeps it visible. The spinner is
                            // turned off by the reload's own callback.
                            CaptchaDialog.this.reloadCaptcha();
                            final String reason = data.optString("msg",
                                    ResourceHelper2.getString(ResourceHelper2.stringId("m4399_ope_pay_captcha_error_network")));
                            CaptchaDialog.this.showMessage(reason);
                        }
                    }
                });
    }

    /**
     * Decodes the raw response bytes of a captcha request into a bitmap.
     */
    static class CaptchaImage {
        Bitmap bitmap;

        public CaptchaImage(NetworkResponse resp) {
            final byte[] data = resp.getBody();
            // decodeByteArray returns null when the bytes are not a decodable image, and isValid
            // reports exactly that case.
            this.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        boolean isValid() {
            return bitmap != null;
        }
    }
}
