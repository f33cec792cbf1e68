/*
 * Validates a cloud pay request given as string parameters, logs the user in with its state and
 * uid, and hands the order to the recharge manager. handleCloudPay first shows a progress dialog.
 * It then runs parseOrder, checkUserArgs and checkDeviceInfo; each reports a failure to delegate
 * and stops the flow. On success it adds the SDK version to the device JSON and stores it in the
 * SDK core and the recharge manager. forwardPay goes the other way: it packs an order and the
 * stored user into a broadcast under the same keys, then reports result code 42 as success.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ProgressDialog;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CloudPayHandler {
    private static final String ACTION_CLOUD_PAY = "PayForCloud.ACTION_CLOUD_PAY";
    /**
     * Receives every validation failure through reportError, and is passed to the recharge manager
     * once login succeeds.
     */
    final OperateSdk4.ResultCallback delegate;

    public CloudPayHandler(OperateSdk4.ResultCallback callback) {
        delegate = callback;
    }

    /**
     * Builds an order from the money, mark, support_excess, commodity and passthrough entries, or
     * reports an error and returns null. Example: money "600" with mark "m1" gives an order of 600
     * with excess false, unless support_excess is "true".
     */
    private PayOrder2 parseOrder(Map<String, String> params) {
        int money = 0;
        String fen = params.get("money");
        if (fen != null) {
            try {
                money = Integer.parseInt(fen);
            } catch (Throwable ignored) {
            }
        }
        // A missing or non-numeric money string leaves money at 0, so it is rejected the same way
        // as an explicit zero; only zero is checked.
        if (money == 0) {
            reportError(ResourceIds.stringId("m4399_ope_pay_cloud_error_order_args"));
            return null;
        }
        String mark = params.get("mark");
        if (TextUtils.isEmpty(mark)) {
            reportError(ResourceIds.stringId("m4399_ope_pay_cloud_error_order_args"));
            return null;
        }
        final PayOrder2 order = new PayOrder2(money, mark);
        boolean excess = false;
        String escess = params.get("support_excess");
        // Boolean.parseBoolean gives true only for "true", ignoring case; any other text leaves
        // excess false.
        if (escess != null) {
            try {
                excess = Boolean.parseBoolean(escess);
            } catch (Throwable ignored) {
            }
        }
        order.setSupportExcess(excess);
        String commodity = params.get("commodity");
        if (!TextUtils.isEmpty(commodity)) {
            order.setCommodity(commodity);
        }
        // Passthrough is always set, to a JSON object string carrying a source entry, even when
        // the caller sent none.
        order.setPassthrough(appendSource(params.get("passthrough")));

        return order;
    }

    /**
     * Parses passthrough as a JSON object, falling back to an empty object when it is empty or not
     * valid JSON, then sets source to 8002, overwriting any existing source. Example: {"a":1}
     * becomes {"a":1,"source":8002}, and "xyz" becomes {"source":8002}.
     */
    private String appendSource(String passthrough) {
        JSONObject data = null;
        try {
            if (!TextUtils.isEmpty(passthrough)) {
                data = new JSONObject(passthrough);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (data == null) {
            data = new JSONObject();
        }
        try {
            data.put("source", 8002);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data.toString();
    }

    private void reportError(int strres) {
        // Failure goes to the delegate with code 5 and the resolved message text; callers return
        // false or null right after.
        delegate.onResult(false, 5, ResourceIds.getString(strres));
    }

    private boolean checkUserArgs(String state, String uid) {
        if (!StringKit.allNotEmpty(state, uid)) {
            reportError(ResourceIds.stringId("m4399_ope_pay_cloud_error_user_args"));
            return false;
        }
        return true;
    }

    /**
     * Accepts device only when it parses as a JSON object with a non-empty DEVICE_MODEL; null,
     * unparseable text and a missing or empty model each report the device error.
     */
    private boolean checkDeviceInfo(String device) {
        try {
            String deviceModel = device == null ? "" : new JSONObject(device).optString("DEVICE_MODEL", "");
            if (TextUtils.isEmpty(deviceModel)) {
                reportError(ResourceIds.stringId("m4399_ope_pay_cloud_error_device_error"));
                return false;
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            reportError(ResourceIds.stringId("m4399_ope_pay_cloud_error_device_error"));
            return false;
        }
    }

    public void handleCloudPay(final Activity caller, final Map<String, String> params) {
        Logger.verbose("Handle cloud pay request: %s", params);

        final String state = params.get("state");
        final String uid = params.get("uid");
        String dev = params.get("device");

        // The dialog is shown before validation, so every early exit must dismiss it; on success
        // it is handed to prepareRecharge.
        final ProgressDialog progress = ProgressDialog.show3(caller, ResourceIds.stringId(
                "m4399_ope_pay_cloud_message_processing"));
        final PayOrder2 order = parseOrder(params);
        // Checks short-circuit in this order, so only the first failing check reports an error to
        // the delegate.
        if (order == null || !checkUserArgs(state, uid) || !checkDeviceInfo(dev)) {
            // Invalid params.
            progress.dismiss();
            return;
        }
        try {
            // dev has passed checkDeviceInfo and so parses here; if re-serialising fails, the
            // unmodified string is kept.
            JSONObject deviceModel = new JSONObject(dev);
            deviceModel.putOpt("SDK_VERSION", SdkCore.getVersion());
            dev = deviceModel.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final SdkCore sdk = SdkCore.getInstance();
        // Both holders get the same device string before login, whatever the login result.
        sdk.setDeviceId(dev);
        final RechargeManager manager = RechargeManager.getInstance();
        manager.setExtra(dev, uid);
        // Login answers asynchronously; server_id is stored on the user before recharge starts,
        // because forwardPay reads it back from there.
        sdk.login(state, uid, new ResponseCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (result.isSuccess()) {
                    sdk.updateActivity(caller);
                    sdk.getUser().server = params.get("server_id");
                    manager.prepareRecharge(caller, progress, order, delegate);
                } else {
                    reportError(ResourceIds.stringId("m4399_ope_pay_cloud_error_user"));
                    progress.dismiss();
                }
            }
        });
    }

    /**
     * Needs a user stored by an earlier login, since state, uid and server are read from SdkCore's
     * current user rather than from the order.
     */
    public void forwardPay(PayOrder2 order) {
        Logger.error("4399 Operate SDK: recharge forward to game box client");

        Intent intent = new Intent(ACTION_CLOUD_PAY);

        // Numbers and booleans are sent as strings, the form parseOrder expects for money and
        // support_excess.
        intent.putExtra("money", String.valueOf(order.getMoney()));
        intent.putExtra("mark", order.getMark());
        intent.putExtra("commodity", order.getCommodity());
        intent.putExtra("support_excess", String.valueOf(order.isSupportExcess()));
        intent.putExtra("passthrough", order.getPassthrough());

        SdkCore sdk = SdkCore.getInstance();
        UserModel user = sdk.getUser();
        intent.putExtra("state", user.state);
        intent.putExtra("uid", user.uid);
        intent.putExtra("server_id", user.server);

        OperateConfig config = OperateSdk4.getInstance().getAccountCallback();
        intent.putExtra("orientation", String.valueOf(config.getOrientation()));
        intent.putExtra("game_key", config.getGameKey());
        intent.putExtra("game_union", RechargeManager.getInstance().getSdkConfig().gameUnion);
        intent.putExtra("device", sdk.getDeviceInfo());

        OperateSdk2.getAppContext().sendBroadcast(intent);

        Logger.verbose("Forward pay request: %s", intent.getExtras());

        RechargeManager.getInstance().notifyResult(new Result<Void>(42, true,
                ResourceIds.stringId("m4399_ope_pay_cloud_message_forward")));
    }
}
