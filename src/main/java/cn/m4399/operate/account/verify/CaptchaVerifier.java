/*
 * Runs a captcha whose answer is a single x position. loadCaptcha fetches a BlockCaptcha and keeps
 * it. submitPosition then encrypts the chosen x and sends it, with that captcha's id, to the check
 * endpoint. Every outcome reaches the CaptchaCallback given at construction. A successful
 * loadCaptcha must come before submitPosition, because submitPosition reads the stored captcha's
 * id.
 */
package cn.m4399.operate.account.verify;

import android.util.Base64;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

class CaptchaVerifier {

  /**
   * Sent as the "type" field in the params handed to onVerified.
   */
  public static final String CAPTCHA_TYPE = "0";
  static final String CHECK_URL = "https://api.example/captcha/jigsaw-check.html";
  static final String VALIDATE_URL =
      "https://api.example/openapiv2/oauth-validateCaptchaToken.html";

  private final CaptchaCallback callback;
  /**
   * Set only by a successful loadCaptcha response, and null until then.
   */
  private BlockCaptcha captcha;

  CaptchaVerifier(CaptchaCallback callback) {
    this.callback = callback;
  }

  /**
   * Encrypts with AES/CBC/PKCS5Padding and Base64-encodes the result. The key is the MD5 digest of
   * a fixed string, which gives 16 bytes and so AES-128, and the IV is a fixed 16-byte string. If
   * any crypto step throws, raw still holds the plain bytes of x, and those are what get
   * Base64-encoded.
   */
  private String encrypt(String x) {
    byte[] raw = x.getBytes();
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("MD5");
      messageDigest.update("KEY_PLACEHOLDER".getBytes("utf-8"));
      byte[] key = messageDigest.digest();
      SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
      IvParameterSpec iv = new IvParameterSpec("IV_PLACEHOLDER16".getBytes());
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);
      raw = cipher.doFinal(x.getBytes());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return Base64.encodeToString(raw, Base64.DEFAULT);
  }

  /**
   * 提交验证
   */
  void submitPosition(int result) {
    // For result 42 the payload is {"x":42}; Locale.US keeps the digits ASCII whatever the device
    // locale.
    String json = String.format(Locale.US, "{\"x\":%d}", result);
    // Base64.DEFAULT inserts line breaks, and removing them keeps the value a single line for the
    // query parameter.
    String encryptStr = encrypt(json).replace("\n", "");
    // Captured once so the callback reports the id that was actually sent, even if a later
    // loadCaptcha replaces captcha before this response arrives.
    final String sentCaptchaId = captcha.captchaId;

    ApiRequest.get()
        .setUrl(CaptchaVerifier.CHECK_URL)
        .addParam("refer", "sdk")
        .addParam("captchaId", sentCaptchaId)
        .addParam("v", encryptStr)
        .executeAsyncTyped(
            JsonResult.class,
            new ResponseCallback<JsonResult>() {
              @Override
              public void onResult(Result<JsonResult> result) {
                // Only code 100 counts as passed here; every other code goes to onVerifyFailed
                // with the result's message.
                if (result.getCode() != 100) {
                  callback.onVerifyFailed(result.getMessage());
                  return;
                }
                JSONObject data = result.getData().getData();

                callback.onVerified(
                    new FormParams()
                        .with("v_token", data.optString("token"))
                        .with("captcha_id", sentCaptchaId)
                        .with("type", CaptchaVerifier.CAPTCHA_TYPE));
              }
            });
  }

  /**
   * 请求验证码数据
   */
  void loadCaptcha(String api) {
    ApiRequest.get().setUrl(api).executeAsyncTyped(
        BlockCaptcha.class,
        new ResponseCallback<BlockCaptcha>() {
          @Override
          public void onResult(Result<BlockCaptcha> result) {
            if (result.isSuccess()) {
              // Stored before notifying, so a submitPosition call made from inside onCaptchaLoaded
              // already sees the new captcha.
              captcha = result.getData();
              callback.onCaptchaLoaded(captcha);
            } else {
              callback.onLoadFailed(result.getMessage());
            }
          }
        });
  }

  /**
   * Two methods report loadCaptcha's outcome and two report submitPosition's.
   */
  public interface CaptchaCallback {

    /**
     * Verified successfully.
     *
     * @param params The params which passed by verifying.
     */
    void onVerified(FormParams params);

    /**
     * Captcha is ready to be solved.
     *
     * @param model BlockCaptcha model.
     */
    void onCaptchaLoaded(BlockCaptcha model);

    /**
     * Verifying failed.
     *
     * @param message The error message
     */
    void onVerifyFailed(String message);

    /**
     * Captcha loading failed.
     */
    void onLoadFailed(String message);
  }
}
