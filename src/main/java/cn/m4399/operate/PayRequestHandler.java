/*
 * Creates a payment order on the server and turns the reply into a Result for the caller. pay
 * merges the parameters from buildPayParams with the backup map, picks the endpoint and stores the
 * ApiRequest in a field. requestOrder sends it, and handleResponse branches on the reply's "stat"
 * value. Identity-card statuses open an anti-addiction dialog whose real-name flow can use the
 * coupon and finish the activity. A request_unusual status opens a captcha dialog that, when
 * passed, sends the same stored request again. Because the request field is shared by these
 * methods, pay must run before any of them.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.anti.AntiAddictionDialog;
import cn.m4399.operate.anti.BBSFragment;
import cn.m4399.operate.anti.RealNameDialogs;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.ServiceLauncher;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.pay.captcha.CaptchaDialog;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Do the creation of pay order and handle the result.
 */
public class PayRequestHandler {
    public static final String MARK_REPEAT = "mark_repeat";
    private static final String BZ_SUCCESS = "bz_success";
    public static final String REQUEST_UNUSUAL = "request_unusual";
    private static final String ID_CARD_NONE = "idcard_none";
    private static final String ID_CARD_LESS_8 = "idcard_less_8";
    private static final String ID_CARD_LESS_16 = "idcard_less_16";
    private static final String ID_CARD_LESS_18 = "idcard_less_18";

    /**
     * Result code reported when the order is refused for one of the identity-card statuses.
     */
    public static final int CODE_IDCARD_FAILED = 256;

    private ApiRequest request;

    @NonNull
    private static String compactJson(String extend) {
        try {
            if (!TextUtils.isEmpty(extend)) {
                return new JSONObject(extend).toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject().toString();
    }

    public static Map<String, String> buildPayParams(PayOrder order) {
        String productName = order.getProduct().getValue();
        String payType = order.getPayType();
        Map<String, String> saved = SdkCore.getInstance().getSavedPair();
        // The order's extra params are written first, so the fixed keys put below override any of
        // them with the same name.
        Map<String, String> params = saved;
        params.putAll(order.extraParams);
        params.put("ac", "api");
        String mark = order.getMark();
        params.put("mark", mark);
        params.put("cp_mark", order.channel.getCpMark());
        params.put("pay_money", String.valueOf(order.getMoney()));
        params.put("jelock", "1");

        Coupon coupon = order.getCoupon();
        if (coupon != null) {
            params.put("coupon_id", order.getCouponId());
            params.put("coupon_quota", String.valueOf(coupon.quota));
        }

        // The product name is URL-encoded before it is sent as the subject.
        params.put("subject", StringEncoder.urlEncode(productName));
        params.put("pay_type", payType);

        UserModel user = SdkCore.getInstance().getUser();
        params.put("uid", user.uid);
        params.put("uname", user.name);
        params.put("token", user.accessToken);
        params.put("server", user.server);
        ConfigModel launchInfo = SdkCore.getInstance().getLaunchInfo();
        String gameUnion = RechargeManager.getInstance().getSdkConfig().gameUnion;
        params.put("game_union", gameUnion);
        params.put("game_name", launchInfo.basic.gameName);

        // The values are signed in this exact order: game union, pay type, money, mark, uid,
        // URL-encoded user name, access token. Characters 8 through 23 of the MD5 hex digest,
        // sixteen characters, are sent as sdk_sign.
        String preSign = StringEncoder.concatEncode(new Object[]{gameUnion, payType, order.getMoney(),
                mark, user.uid, StringEncoder.urlEncode(user.name), user.accessToken});
        params.put("sdk_sign", Md5Util2.md5Hex(preSign).substring(8, 24));
        params.put("backupInfo", compactJson(order.channel.getBackupInfo()));

        return params;
    }

    private void showIdCardDialog(final Activity activity, final PayOrder order, JSONObject data, String msg) {
        final AddictionModel model = new AddictionModel();
        model.parse(data);
        new AntiAddictionDialog(activity, model,
                msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAntiPage(activity, model.detailUrl, model.forumsId);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportAntiResult(activity, (AntiAddictionDialog) dialog, order);
            }
        }).show();
    }

    private void reportAntiResult(final Activity activity, AntiAddictionDialog dialog, final PayOrder order) {
        // Runs the real-name flow from the dialog. Only on success, and while the activity is
        // still alive, is the order's coupon marked as used and the pay activity finished.
        RealNameDialogs.showRealNameFlow(activity, dialog, new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess() && AppCheck.isActivityAlive(activity)) {
                    if (order.hasCoupon()) {
                        Coupon coupon = order.getCoupon();
                        coupon.use(order.channel.getCpMark(), order.getMoney(), order.getChannelId());
                    }
                    // Finish the pay activity
                    activity.finish();
                }
            }
        });
    }

    /**
     * An empty url only logs. Otherwise, when a game-box route is available, the post id after the
     * last '-' is parsed, so a url ending in "-123" gives 123. A missing or non-numeric suffix
     * leaves it at 0. Without the route, the url opens in an in-app forum fragment.
     */
    private void openAntiPage(Activity activity, String url, int forumsId) {
        if (TextUtils.isEmpty(url)) {
            Logger.debug("WARNING:  error for url isEmpty");
        } else if (GameBoxLauncher.isGameBoxAction("com.m4399.gamecenter.action.ROUTER")) {
            int postId = 0;
            if (url.contains("-")) {
                String postIdString = url.substring(url.lastIndexOf("-") + 1);
                try {
                    postId = Integer.parseInt(postIdString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            new GameBoxLauncher().withGameDetail(ResourceHelper2.getStringId("m4399_ope_game_box_from_recharge"))
                    // Open post detail for anti addiction.
                    .withPostDetail(postId, forumsId, "extra_pay_anti")
                    .launchOnUiThread(activity);
        } else {
            ServiceLauncher.builder().setFragmentClass(BBSFragment.class)
                    .setEntryUrl(url)
                    .setNavigation(1)
                    .show(activity, OperateActivity.class);
        }
    }

    private void handleResponse(FragmentActivity activity, PayOrder order, Result<JsonResult> result,
                                ResponseCallback<JsonResult> callback) {
        // Only called for a successful response, so a JSON payload is assumed to be present.
        JSONObject data = (result.getData().getData());
        String status = data.optString("stat", "error");
        // msg and error_msg are joined. An empty result becomes the parse-error text, and the
        // literal "null" becomes the data-error text.
        String details = data.optString("msg", "") + data.optString("error_msg", "");

        if (TextUtils.isEmpty(details)) {
            details = ResourceHelper2.getStringFromId(ResourceHelper2.getStringId("m4399_network_error_parse"));
        } else if (TextUtils.equals(details, "null")) {
            details = ResourceHelper2.getStringFromId(ResourceHelper2.getStringId("m4399_ope_pay_status_failed_details_e_data"));
        }

        Result out;
        switch (status) {
            case "success":
                // On success the caller gets the original response unchanged.
                callback.onResult(result);
                return;
            case ID_CARD_NONE:
            case ID_CARD_LESS_8:
            case ID_CARD_LESS_16:
            case ID_CARD_LESS_18:
                // The dialog is shown and the caller is also told at once, with
                // CODE_IDCARD_FAILED, that the order failed.
                showIdCardDialog(activity, order, data, details);
                out = new Result(CODE_IDCARD_FAILED, false,
                        ResourceHelper2.getStringId("m4399_ope_pay_status_failed_details_aga"), result.getData());
                break;
            case REQUEST_UNUSUAL:
                // The caller's callback is not called yet; the captcha dialog decides between a
                // failure result and a repeated request.
                showCaptchaDialog(activity, order, callback);
                return;
            case BZ_SUCCESS:
                // Code 41 reports that the order went through the alternate mode used when
                // recharge is unavailable; it is marked not successful.
                out = new Result(41, false,
                        ResourceHelper2.getStringId("m4399_ope_pay_status_bz_mode_details"));
                break;
            case MARK_REPEAT:
            default:
                // A repeated mark and any unknown status are reported with the request body and
                // raw reply, then returned as code 3 with the joined message.
                new ErrorReporter().withAction("pay.order")
                        .withParams(request.getBody())
                        .withErrorResponse(String.valueOf(data))
                        .withStatusCode(3)
                        .send();
                out = new Result(3, false, details, result.getData());
                break;
        }

        callback.onResult(out);
    }

    private void requestOrder(final FragmentActivity activity, final PayOrder order,
                              final ResponseCallback<JsonResult> callback) {
        // Reuses the request built in pay, so a captcha retry sends identical parameters.
        // Transport failures are reported with their own code and passed to the caller unchanged.
        request.executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> response) {
                if (response.isSuccess()) {
                    handleResponse(activity, order, response, callback);
                } else {
                    new ErrorReporter().withAction("pay.order")
                            .withParams(request.getBody())
                            .withErrorResponse(String.valueOf(response))
                            .withStatusCode(response.getCode())
                            .send();
                    callback.onResult(response);
                }
            }
        });
    }

    private void showCaptchaDialog(final FragmentActivity activity, final PayOrder order,
                                   final ResponseCallback<JsonResult> callback) {
        new CaptchaDialog(activity) {
            @Override
            protected void onCaptchaResult(int code) {
                // Code 1 means the captcha was left without passing and ends the order with a
                // failure result; any other code sends the order again.
                if (code == 1) {
                    callback.onResult(new Result(1, false,
                            ResourceHelper2.getStringId("m4399_ope_pay_captcha_msg_evaded")));
                } else {
                    requestOrder(activity, order, callback);
                }
            }
        }.show();
    }

    public void pay(FragmentActivity activity, PayOrder order, Map<String, String> backup,
                    ResponseCallback<JsonResult> callback) {
        RechargeManager rechargeManager = RechargeManager.getInstance();
        // The parameters: saved + defaults
        Map<String, String> params = buildPayParams(order);
        // Backup entries are added last and override any built parameter with the same key.
        params.putAll(backup);

        String url = PayApi.payApiUrl;
        // When recharge is unavailable, the same parameters go to the config's alternate URL with
        // ac set to "department"; handleResponse then may see bz_success.
        if (rechargeManager.isRechargeUnavailable()) {
            // Change ac to department when Recharge channel invalid
            params.put("ac", "department");
            url = rechargeManager.getSdkConfig().bzTestUrl;
        }

        request = ApiRequest.post().setUrl(url).addBodyParams(params);
        requestOrder(activity, order, callback);
    }
}
