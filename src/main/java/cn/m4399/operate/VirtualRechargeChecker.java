/*
 * Decides whether the current user may use virtual recharge. A disabled SDK switch answers false,
 * and a uid already cached answers true. Otherwise it asks the server, and an is_white value of 1
 * adds the uid to a static cache shared by all instances. The answer always reaches the callback
 * as a Result carrying a Boolean.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** 虚拟充值检查  */
class VirtualRechargeChecker {
    /** 虚拟充值白名单查询地址 */
    private static final String virtualRechargeUrl =
            "https://m.sdkapi.example/openapiv2/pay-virtualRecharge.html";

    /** 已确认在白名单中的用户 uid */
    protected static final Set<String> whiteListUids = new HashSet<>();

    /**
     * Set only by successful server replies from this instance, so cache hits and disabled-switch
     * answers leave it unchanged.
     */
    private WhiteListResult latestResult;

    void checkWhiteList(final ResponseCallback<Boolean> callback) {
        SdkCore sdk = SdkCore.getInstance();
        final boolean sdkSupport = RechargeManager.getInstance().getSdkConfig().bzTestSwitched;
        final UserModel user = sdk.getUser();
        Logger.verbose("%s, %s, %s", whiteListUids, sdkSupport, user.uid);

        if (!sdkSupport) {
            callback.onResult(new Result<>(Result.SUCCESS, false));
            return;
        }
        // 已在白名单中
        if (whiteListUids.contains(user.uid)) {
            callback.onResult(new Result<>(Result.SUCCESS, true));
            return;
        }

        // Casts the saved pairs to Params to use with, which adds the user's state to the request
        // body.
        Params<String, String> params = (Params<String, String>) sdk.getSavedPair();
        params = params.with("state", user.state);

        ApiRequest.post()
                .setUrl(virtualRechargeUrl)
                .addBodyParams(params)
                .executeAsyncTyped(WhiteListResult.class, new ResponseCallback<WhiteListResult>() {
                    @Override
                    public void onResult(Result<WhiteListResult> result) {
                        if (result.isSuccess()) {
                            // A success result here passed WhiteListResult's isSuccess check, so
                            // code was 200 and result existed.
                            latestResult = result.getData();
                            // 缓存，防止重复请求
                            if (latestResult.whiteListed) {
                                whiteListUids.add(user.uid);
                            }
                            // Keeps the server result's status and replaces its data with the
                            // boolean.
                            callback.onResult(new Result<>(result, latestResult.whiteListed));
                        } else {
                            // On failure the answer is false, with the original result's status,
                            // and nothing is cached.
                            callback.onResult(new Result<>(result, false));
                        }
                    }
                });
    }

    boolean isWhiteListed() {
        return latestResult != null && latestResult.whiteListed;
    }

    private static class WhiteListResult implements ResponseParser {
        boolean whiteListed = false;

        /** code 为 200 且包含 result 时视为成功 */
        @Override
        public boolean isSuccess(int code, JSONObject jsonObject) {
            return new JsonChecker()
                    .requireEqual(200, "code")
                    .requireExists(new String[]{"result"})
                    .check(jsonObject);
        }

        @Override
        public void parse(JSONObject jsonObject) {
            // A missing is_white counts as 0, so only an explicit 1 marks the user whitelisted.
            int virtual = jsonObject.optInt("is_white", 0);
            whiteListed = virtual == 1;
        }
    }
}
