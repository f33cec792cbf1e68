package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;

import java.util.Map;

import org.json.JSONObject;

class RechargePayment extends AbstractWechatPay {

    @Override
    protected Map<String, String> buildParams() {
        // Tags requests from this payment type with the value "chinaums" under "ac".
        return new Params().with("ac", "chinaums");
    }

    void launchMiniProgram(Activity act, MpArgs arg, ResponseCallback<PayStatus> callback) {
        Logger.verbose("****** %s", arg);
        IWXAPI wxapi = WXAPIFactory.createWXAPI(act, arg.appId);
        WXLaunchMiniProgram.Req request = new WXLaunchMiniProgram.Req();
        request.userName = arg.ghId;
        request.path = arg.path;
        request.miniprogramType = arg.env;

        // sendReq only hands the request to WeChat and returns, so the outcome is not known at
        // this point and the callback is passed to notifyProcessing.
        wxapi.sendReq(request);

        notifyProcessing(callback);
    }

    @Override
    protected void payWithOrder(FragmentActivity activity, JSONObject response, ResponseCallback<PayStatus> callback) {
        // Built up front so that every path falling through reports the same failure result.
        Result<PayStatus> wrong = new Result<>(3, false,
                ResourceHelper2.getResId("m4399_ope_pay_status_failed_details_e_data"));
        MpArgs arg = new MpArgs(response);
        // An OpenSDK order with missing fields does not fall back to the scheme route, since
        // scheme stays null in that case.
        if (arg.useOpenSDK) {
            if (arg.isValid()) {
                Logger.error("[recharge] recharge use OpenSDK....");
                launchMiniProgram(activity, arg, callback);
                return;
            }
        } else if (arg.isWeixinScheme()) {
            Logger.error("[recharge] recharge use scheme ....");
            launchWechat(activity, arg.scheme, callback);
            return;
        }

        callback.onResult(wrong);
    }

    private static class MpArgs {
        final boolean useOpenSDK;
        String scheme;
        String path;
        String appId;
        String ghId;
        int env;

        MpArgs(JSONObject order) {
            // Only is_client_jump equal to 1 selects the OpenSDK route; a missing field reads as
            // 0.
            useOpenSDK = order.optInt("is_client_jump") == 1;
            if (useOpenSDK) {
                appId = order.optString("client_appid");
                ghId = order.optString("gn_appid");
                path = order.optString("url");
                String envVer = order.optString("env_version", "0");
                // "develop" maps to the test build and "trial" to the preview build; "release",
                // the "0" default for a missing field and any other value map to the release
                // build.
                switch (envVer) {
                    case "release":
                    default:
                        env = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_RELEASE;
                        break;
                    case "develop":
                        env = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
                        break;
                    case "trial":
                        env = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
                        break;
                }

            } else {
                scheme = order.optString("url", "");
            }
        }

        boolean isValid() {
            // appId, ghId and path must all be non-empty for the mini program launch.
            return StringKit.allNotEmpty(appId, ghId, path);
        }

        boolean isWeixinScheme() {
            return scheme != null && scheme.startsWith("weixin://");
        }

        @Override
        @NonNull
        public String toString() {
            return "MpArgs{" +
                    "useOpenSDK=" + useOpenSDK +
                    ", scheme='" + scheme + '\'' +
                    ", path='" + path + '\'' +
                    ", appId='" + appId + '\'' +
                    ", ghId='" + ghId + '\'' +
                    ", env=" + env +
                    '}';
        }
    }

}
