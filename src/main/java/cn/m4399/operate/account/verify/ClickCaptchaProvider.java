/*
 * Fetches and checks a click captcha over the network. loadCaptcha GETs the given URL, decodes the
 * base64 image, stores the captcha id and hands the bitmap plus a formatted prompt to the
 * callback. submitPositions sends the clicked points together with that stored id and turns a
 * successful reply into FormParams. Both requests are asynchronous and report only through
 * ClickCaptchaCallback, so a load must have succeeded before a submit has an id to send.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.List;

import org.json.JSONObject;

class ClickCaptchaProvider {
    private final ClickCaptchaCallback callback;
    private static final String CLICK_CHECK_URL = "https://service.example/captcha/click-check.html";

    ClickCaptchaProvider(ClickCaptchaCallback callback) {
        this.callback = callback;
    }

    /**
     * This is written by each successful loadCaptcha and read by submitPositions. It stays null
     * until the first load succeeds.
     */
    private String captchaId;


    /**
     * Builds the v parameter by hand, with a fixed w of 544, a fixed h of 306 and one x/y object
     * per point. The points (10,20) and (30,40) give
     * {"w":544,"h":306,"c":[{"x":10,"y":20},{"x":30,"y":40}]}.
     */
    private String buildPositionJson(List<Pair<Integer, Integer>> points) {
        StringBuilder V = new StringBuilder();


        V.append("{");
        V.append("\"w\":").append("544");
        V.append(",");
        V.append("\"h\":").append("306");
        V.append(",");
        V.append("\"c\":").append("[");
        for (Pair<Integer, Integer> point : points) {
            V.append("{");
            V
                    .append("\"x\":")
                    .append(point.first);
            V.append(",");
            V
                    .append("\"y\":")
                    .append(point.second);
            V.append("},");
        }
        // Drop the trailing comma
        int index = V.lastIndexOf(",");


        V = V.replace(index, index + 1, "");


        V.append("]");
        V.append("}");

        return V.toString();
    }

    void loadCaptcha(String apiString) {


        ApiRequest.get()
                .setUrl(apiString)
                .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        // Success is judged by result code 100. Any other code passes the result
                        // message to onCaptchaError and leaves captchaId unchanged.
                        if (result.getCode() == 100) {
                            JSONObject jsonObject = result.getData().getData();


                            byte[] imgBuff = Base64.decode(jsonObject.optString("img"), Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imgBuff, 0, imgBuff.length);
                            captchaId = jsonObject.optString("captchaId");
                            String keywords = jsonObject.optString("text");
                            String message
                                    = ResourceIds.getFormattedString(ResourceIds
                                    .getStringId("m4399_ope_verify_click_captcha_text"), keywords);
                            callback.showCaptcha(bitmap, message);
                        } else {
                            callback.onCaptchaError(result.getMessage());
                        }
                    }
                });
    }

    void submitPositions(List<Pair<Integer, Integer>> points) {
        // The id is captured at send time, so a captcha reloaded before this reply arrives cannot
        // change the captcha_id paired with the returned token.
        final String sentCaptchaId = captchaId;
        ApiRequest.get()
                .setUrl(CLICK_CHECK_URL)
                .addParam("refer", "sdk")
                .addParam("captchaId", sentCaptchaId)

                .addParam("v", buildPositionJson(points))
                .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        if (result.getCode() == 100) {
                            JSONObject json = result.getData().getData();
                            // The token from the reply is paired with the id that was actually
                            // checked. The type field is always the fixed string 0.
                            FormParams data = new FormParams()
                                    .with("v_token", json.optString("token"))
                                    .with("captcha_id", sentCaptchaId)
                                    .with("type", "0");
                            callback.onVerifySuccess(data);
                        } else {
                            callback.onVerifyError(result.getMessage());
                        }
                    }
                });
    }

    /**
     * Load results arrive through showCaptcha or onCaptchaError, and submit results through
     * onVerifySuccess or onVerifyError.
     */
    public interface ClickCaptchaCallback {
        void showCaptcha(Bitmap bitmap, String message);

        void onVerifySuccess(FormParams data);

        void onVerifyError(String message);

        void onCaptchaError(String message);
    }
}
