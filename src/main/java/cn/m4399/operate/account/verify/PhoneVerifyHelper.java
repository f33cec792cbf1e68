/*
 * Runs SMS phone verification in two requests. requestCaptcha asks the server to send a code to
 * the encoded phone number, and validateSmsCode posts the code back with the same encoding.
 * Outcomes reach the PhoneVerifyCallback given at construction. When the send request is answered
 * with a captcha config, that config goes to onCaptchaRequired.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.ParamEncoder;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

import org.json.JSONObject;

/**
 * 验证：手机
 */
class PhoneVerifyHelper {

  private static final String SMS_TYPE = "1";
  private static final String VALIDATE_URL =
      "https://api.example/openapiv2/oauth-doPhoneValidate.html";

  private final PhoneVerifyCallback callback;

  PhoneVerifyHelper(PhoneVerifyCallback callback) {
    this.callback = callback;
  }

  /**
   * The base body parameters come from SdkCore's lookupPair for secretKey, and the encoded phone
   * is added to them.
   */
  void requestCaptcha(String phone, String secretKey) {
    ApiRequest.post()
        .setUrl("https://api.example/openapiv2/oauth-captcha.html")
        .addBodyParams(SdkCore.getInstance().lookupPair(secretKey).with("phone", ParamEncoder.encodeParam("TiXOU", phone)))
        .executeAsyncTyped(
            JsonResult.class,
            new ResponseCallback<JsonResult>() {
              @Override
              public void onResult(Result<JsonResult> result) {
                // 200 means the SMS was sent. A special code shows a no-connection toast and calls
                // no callback. Any other code goes to onCaptchaRequired if the data holds a
                // "config" object, and otherwise to onError.
                if (result.getCode() == 200) {
                  callback.onSmsSent();
                } else if (result.isSpecialCode()) {
                  AppNavigator.showToast(ResourceIds.getString("m4399_network_error_no_connection"));
                } else {
                  // Both null checks send answers without data to onError instead of throwing.
                  JSONObject config = result.getData() == null || result.getData().getData() == null
                      ? null : result.getData().getData().optJSONObject("config");
                  if (config != null) {
                    callback.onCaptchaRequired(config);
                  } else {
                    callback.onError(result.getMessage());
                  }
                }
              }
            });
  }

  /**
   * 验证手机号
   */
  void validateSmsCode(String smsCode, String phone) {
    // onLoading fires before the request and onFinished after every response, whether it succeeded
    // or failed, so a caller can pair them around a progress display.
    callback.onLoading();
    Params<String, String> params = SdkCore.getInstance().getSavedPair()
        .with("phone", ParamEncoder.encodeParam("TiXOU", phone)).with("sms_code", smsCode);

    ApiRequest.post()
        .setUrl(VALIDATE_URL)
        .addBodyParams(params)
        .executeAsyncTyped(
            JsonResult.class,
            new ResponseCallback<JsonResult>() {
              @Override
              public void onResult(Result<JsonResult> result) {
                // Returns the raw phone and code, not the encoded phone sent in the request.
                if (result.getCode() == 200) {
                  // Verification is completed successfully.
                  callback.onVerified(
                      new FormParams()
                          .with("phone", phone)
                          .with("sms_code", smsCode)
                          .with("type", SMS_TYPE)
                          .with("message", result.getMessage()));
                } else {
                  callback.onError(result.getMessage());
                }
                callback.onFinished();
              }
            });
  }

  public interface PhoneVerifyCallback {

    /**
     * The SMS code was requested successfully.
     */
    void onSmsSent();

    /**
     * Begin to verify the SMS code.
     */
    void onLoading();

    /**
     * SMS is verified.
     *
     * @param params The params which passed by verifying.
     */
    void onVerified(FormParams params);

    /**
     * There's error with verification.
     */
    void onError(String message);

    /**
     * Verification request is finished.
     */
    void onFinished();

    /**
     * The SMS request was answered with a captcha config.
     *
     * @param captchaConfig The captchaConfig from server.
     */
    void onCaptchaRequired(JSONObject captchaConfig);
  }
}
