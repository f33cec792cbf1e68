/*
 * Fetches the coupon list for a payment amount and keeps the last successful result in couponList,
 * which findCoupon, hasCoupons and getCouponList read. fetchCoupons posts the saved SDK pairs plus
 * the user state and amount asynchronously. On success it replaces the whole list; on failure the
 * previous list stays. CouponList.parse merges the best, usable and member-usable coupons into
 * usableCoupons, and the rest into unusableCoupons.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.result.Result;

public class CouponManager {

    private static final String COUPON_LIST_URL = "https://m.gameapi.example/openapiv2/pay-couponList.html";

    public CouponList couponList = new CouponList();

    /**
     * Linear search of the usable coupons only, so an id that appears only among unusable coupons
     * returns null, as does no match.
     */
    public Coupon findCoupon(String couponId) {
        for (Coupon coupon : couponList.usableCoupons) {
            if (TextUtils.equals(couponId, coupon.id)) {
                return coupon;
            }
        }
        return null;
    }

    public void fetchCoupons(int amount, final ResponseCallback<Void> responseCallback) {
        Map<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("state", SdkCore.getInstance().getUser().state);
        // The amount is sent as its decimal string, for example 600 becomes "600".
        params.put("money", String.valueOf(amount));
        ApiRequest.post()
                .setUrl(COUPON_LIST_URL)
                .addBodyParams(params)
                .executeAsyncTyped(CouponList.class, new ResponseCallback<CouponList>() {
                    @Override
                    public void onResult(Result<CouponList> result) {
                        if (result.isSuccess()) {
                            // The list is replaced before the caller's callback runs, so the
                            // caller already sees the new coupons.
                            couponList = result.getData();
                        }
                        // The caller is notified on both success and failure, with a Result built
                        // from the typed result.
                        responseCallback.onResult(new Result<Void>(result));
                    }
                });
    }

    /**
     * Coupons are on when the SDK config switches the coupon module on.
     */
    public boolean isCouponEnabled() {
        return SdkCore.getInstance().getLaunchInfo().coupon.switched;
    }

    public boolean hasCoupons() {
        // Counts the best coupon too, since parse puts it into usableCoupons.
        return couponList.usableCoupons.size() > 0;
    }

    public CouponList getCouponList() {
        return couponList;
    }

    public static class CouponList implements ResponseParser {

        /**
         * Both lists start empty, so hasCoupons and findCoupon work before any fetch.
         */
        public List<Coupon> usableCoupons = new ArrayList<>();
        public List<Coupon> unusableCoupons = new ArrayList<>();

        @Override
        public boolean isSuccess(int i, JSONObject jsonObject) {
            // Any code other than 200, including a missing one, counts as failure.
            return jsonObject.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
            if (json == null) return;

            // 最优
            JSONObject bestJson = json.optJSONObject("best");
            // The best coupon is added first, so it sits at index 0 when present. The later lists
            // append in order with no de-duplication.
            if (bestJson != null) {
                Coupon coupon = new Coupon();
                coupon.parse(bestJson);
                usableCoupons.add(coupon);
            }
            // 可用
            JSONArray usableListJson = json.optJSONArray("useAbleList");
            if (usableListJson != null && usableListJson.length() > 0) {
                for (int i = 0; i < usableListJson.length(); i++) {
                    JSONObject couponJson = usableListJson.optJSONObject(i);
                    Coupon coupon = new Coupon();
                    coupon.parse(couponJson);
                    usableCoupons.add(coupon);
                }
            }
            // 会员可用
            JSONArray vipUseAbleListJson = json.optJSONArray("vipUseAbleList");
            if (vipUseAbleListJson != null && vipUseAbleListJson.length() > 0) {
                for (int i = 0; i < vipUseAbleListJson.length(); i++) {
                    JSONObject couponJson = vipUseAbleListJson.optJSONObject(i);
                    Coupon coupon = new Coupon();
                    coupon.parse(couponJson);
                    usableCoupons.add(coupon);
                }
            }

            // 不可用
            JSONArray unUseAbleListJson = json.optJSONArray("unUseAbleList");
            // Coupons from unUseAbleList go only into the unusable list, which findCoupon never
            // searches.
            if (unUseAbleListJson != null && unUseAbleListJson.length() > 0) {
                for (int i = 0; i < unUseAbleListJson.length(); i++) {
                    JSONObject couponJson = unUseAbleListJson.optJSONObject(i);
                    Coupon coupon = new Coupon();
                    coupon.parse(couponJson);
                    unusableCoupons.add(coupon);
                }
            }
        }
    }
}
