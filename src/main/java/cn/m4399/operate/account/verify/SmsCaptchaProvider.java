/*
 * Talks to the captcha and SMS endpoints on behalf of the SMS dialog. loadCaptcha POSTs the
 * scene's parameters looked up through SdkCore, stores captcha_id and decodes the base64 image for
 * the callback. sendSmsCode POSTs that stored id with the typed code and the encoded phone number.
 * Results flow only through SmsCaptchaCallback, so sendSmsCode relies on a captcha having been
 * loaded first for its id.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.ApiClient;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

import org.json.JSONObject;

class SmsCaptchaProvider {
    private final SmsCaptchaCallback callback;
    private static final String SMS_SEND_URL = "https://service.example/openapiv2/oauth-smPhoneSms.html";

    SmsCaptchaProvider(SmsCaptchaCallback callback) {
        this.callback = callback;
    }

    /**
     * This is replaced on each successful load. A failed load keeps whatever id the previous load
     * stored.
     */
    private String captchaId;

    void loadCaptcha(String apiString) {
        ApiRequest.post()
                .setUrl("https://service.example/openapiv2/oauth-captcha.html")
                .addBodyParams(SdkCore.getInstance().lookupPair(apiString))
                .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        // Code 200 counts as success here, unlike the 100 checked by the click
                        // captcha provider.
                        if (result.getCode() == 200) {
                            JSONObject data = result.getData().getData();
                            captchaId = data.optString("captcha_id");
                            byte[] imgBuff = Base64.decode(data.optString("image"), Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imgBuff, 0, imgBuff.length);
                            callback.showCaptcha(bitmap);
                        } else {
                            callback.onCaptchaFailed(result.getMessage());
                        }
                    }
                });
    }

    void sendSmsCode(String code, String phone, String apiString) {
        // A null or empty code is sent as the empty string, so the captcha_code parameter is never
        // null.
        if (code == null || code.isEmpty()) {
            code = "";
        }
        ApiRequest.post()
                .setUrl(SMS_SEND_URL)
                .addBodyParams(
                        SdkCore.getInstance().lookupPair(apiString)
                                .with("captcha_id", captchaId)
                                .with("captcha_code", code)
                                .with("phone", ApiClient
                                        .encodeParam("TiXOU", phone)))
                .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        // This local code shadows the parameter. Code 10211 maps to the localized
                        // phone-number error, and any other non-200 code passes the server message
                        // on.
                        int code = result.getCode();
                        if (code == 200) {
                            callback.onSmsSent();
                        } else if (code == 10211) {
                            callback.onPhoneError(ResourceIds.getString(ResourceIds
                                    .getStringId("m4399_ope_verify_sms_phone_number_err_text")));
                        }else {
                            callback.onSmsError(result.getMessage());
                        }
                    }
                });
    }

    public interface SmsCaptchaCallback {
        void showCaptcha(Bitmap bitmap);

        void onPhoneError(String message);

        void onCaptchaFailed(String message);

        void onSmsError(String message);

        void onSmsSent();
    }
}
