/*
 * Fetches and caches the user's available pay amount from the pay API. queryAmount answers from
 * the cache while it holds a known amount less than five minutes old. Otherwise it resets the
 * cache and calls fetchAmount, which posts the request and parses the reply into an AmountResult.
 * A success replaces the cache, an unusual-request reply shows a captcha and refetches, and other
 * outcomes report the cached amount.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.result.Result;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.pay.captcha.CaptchaDialog;
import cn.m4399.operate.support.network.ApiRequest;

import org.json.JSONObject;

class PayAmountProvider {
    /**
     * Replaced as a whole and never mutated here; a fresh AmountResult has amount -1 and expiry 0,
     * so it counts as unknown and expired.
     */
    AmountResult cache = new AmountResult();

    final void fetchAmount(final Activity activity, final ResponseCallback<Double> o) {
        final UserModel user = SdkCore.getInstance().getUser();
        ApiRequest.post()
                .setUrl(PayApi.payApiUrl)
                .addBodyParam("ac", "amount")
                .addBodyParam("uid", user.uid)
                .addBodyParam("token", user.accessToken)
                .addBodyParam("game_union",
                        RechargeManager.getInstance().getSdkConfig().gameUnion)
                .executeAsyncTyped(AmountResult.class, new ResponseCallback<AmountResult>() {
                    @Override
                    public void onResult(Result<AmountResult> result) {
                        if (result.isSuccess()) {
                            handleResult(result);
                        } else {
                            // A failed request passes its failure on with the cached amount, which
                            // is -1 right after queryAmount reset the cache.
                            o.onResult(new Result<>(result, cache.amount));
                        }
                    }

                    private void handleResult(Result<AmountResult> result) {
                        AmountResult data = result.getData();
                        switch (data.status) {
                            case AmountResult.STATUS_SUCCESS:
                                cache = data;
                                o.onResult(new Result<>(result, data.amount));
                                break;
                            case AmountResult.STATUS_UNUSUAL:
                                // isSuccess accepted request_unusual, so this branch gets a
                                // successful result whose status asks for a captcha.
                                new CaptchaDialog(activity) {

                                    @Override
                                    protected void onCaptchaResult(int result) {
                                        // 1: the captcha was left without being passed
                                        if (result == 1) {
                                            o.onResult(new Result<>(1
                                                    , false
                                                    , ResourceHelper.getResId("m4399_ope_pay_captcha_msg_evaded")
                                                    , AmountResult.UNKNOWN_AMOUNT));
                                        } else {
                                            // Any other captcha result starts a new fetch with the
                                            // same callback, so the caller is answered only by
                                            // that later fetch.
                                            fetchAmount(activity, o);
                                        }
                                    }
                                }.show();
                                break;
                            default:
                                // Any other status reports the cached amount and leaves the cache
                                // unchanged.
                                o.onResult(new Result<>(result, cache.amount));
                                break;
                        }
                    }
                });
    }

    double getAmount() {
        return cache.amount;
    }

    void queryAmount(Activity activity, ResponseCallback<Double> o) {
        if (cache.isValid()) {
            o.onResult(new Result<>(Result.SUCCESS, cache.amount));
            return;
        }

        // Resetting first means a failed fetch reports -1 rather than a stale amount.
        cache = new AmountResult();
        fetchAmount(activity, o);
    }

    void clearCache() {
        cache = new AmountResult();
    }

    static class AmountResult implements ResponseParser {
        static final int STATUS_SUCCESS = 0;
        static final int STATUS_UNUSUAL = 1;
        static final int STATUS_ERROR = 2;

        static final double UNKNOWN_AMOUNT = -1;
        private static final double DEFAULT_AMOUNT = 0d;
        private static final long CACHE_DURATION_MS = 5 * 60 * 1000; // 5 minutes

        double amount = UNKNOWN_AMOUNT;
        int status;
        long expireTime;

        public boolean isValid() {
            // Example: an amount of 12.5 parsed at time T stays valid until T + 300000 ms; an
            // amount of -1 is never valid.
            return amount != UNKNOWN_AMOUNT && System.currentTimeMillis() < expireTime;
        }

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            String stat = json.optString("stat", "error");
            // Both stats count as success so that the captcha case reaches handleResult instead of
            // the failure branch.
            return "request_unusual".equals(stat) || "success".equals(stat);
        }

        @Override
        public void parse(JSONObject json) {
            String stat = json.optString("stat", "error");
            status = "success".equals(stat) ? PayAmountProvider.AmountResult.STATUS_SUCCESS
                    : "request_unusual".equals(stat) ? PayAmountProvider.AmountResult.STATUS_UNUSUAL
                    : PayAmountProvider.AmountResult.STATUS_ERROR;
            if ("success".equals(stat)) {
                JSONObject amountObj = json.optJSONObject("amount");
                // A success reply with no amount object gives 0; an amount object lacking
                // u_avallable_amount gives -1, which isValid treats as unknown even though the
                // expiry is set.
                amount = amountObj != null ? amountObj.optDouble("u_avallable_amount", UNKNOWN_AMOUNT)
                        : DEFAULT_AMOUNT;
                expireTime = System.currentTimeMillis() + CACHE_DURATION_MS;
            }
        }
    }
}
