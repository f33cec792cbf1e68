/*
 * Parses the pay follow-up reply into VIP info, an activity, a coupon box and up to two titled
 * coupon groups. isSuccess accepts a reply only when code equals 200 and result is non-empty.
 * parse then reads each section: a missing vip or activity object marks that section empty, and a
 * missing coupon box leaves the box at its defaults. hasCoupons and hasContent decide whether
 * there is anything to show, and hasContent also counts the activity and VIP sections.
 */
package cn.m4399.operate.recharge.paystatus;

import android.text.TextUtils;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayStatusData implements ResponseParser {
    /**
     * Section objects are created up front, so parse and the checks below never meet a null
     * section.
     */
    public VipInfo vipInfo = new VipInfo();
    public CouponBox couponBox = new CouponBox();
    public ActivityInfo activity = new ActivityInfo();
    public ArrayList<Coupon> firstCoupons = new ArrayList<>();
    public ArrayList<Coupon> secondCoupons = new ArrayList<>();
    public String firstGroupTitle = "";
    public String secondGroupTitle = "";

    /**
     * True when the coupon box has a button name or either group holds coupons. The activity and
     * VIP info don't count here.
     */
    public boolean hasCoupons() {
        return !TextUtils.isEmpty(couponBox.buttonName)
                || firstCoupons.size() > 0
                || secondCoupons.size() > 0;
    }

    @Override
    public boolean isSuccess(int code, JSONObject response) {
        return new JsonChecker()
                .requireEqual(200, "code")
                .requireNonEmpty("result")
                .check(response);
    }

    @Override
    public void parse(JSONObject result) {
        vipInfo.parse(result.optJSONObject("vip"));
        activity.parse(result.optJSONObject("activity"));
        couponBox.parse(result.optJSONObject("coupon_box"));
        // Without a coupons array, both groups stay empty and both titles keep their empty initial
        // values.
        JSONArray coupons = result.optJSONArray("coupons");
        if (coupons == null) {
            return;
        }
        // Only the first two entries are read, into the first and second group, and later entries
        // are skipped. For example, three entries give firstCoupons from index 0 and secondCoupons
        // from index 1, and index 2 is ignored.
        for (int i = 0; i < coupons.length(); ++i) {
            JSONObject obj = coupons.optJSONObject(i);
            // An entry that is not an object ends parsing there, so a bad first entry leaves both
            // groups empty.
            if (obj == null) {
                return;
            }
            if (i == 0) {
                firstGroupTitle = obj.optString("title");
                JSONArray ary = obj.optJSONArray("coupons");
                if (ary != null) {
                    for (int j = 0; j < ary.length(); ++j) {
                        JSONObject coupon = ary.optJSONObject(j);
                        // A coupon entry that is not an object still adds a Coupon, with every
                        // field left unset, because Coupon.parse returns early on null.
                        Coupon coupon1 = new Coupon();
                        coupon1.parse(coupon);
                        firstCoupons.add(coupon1);
                    }
                }

            } else if (i == 1) {
                secondGroupTitle = obj.optString("title");
                JSONArray ary = obj.optJSONArray("coupons");
                if (ary != null) {
                    for (int j = 0; j < ary.length(); ++j) {
                        JSONObject coupon = ary.optJSONObject(j);
                        Coupon coupon1 = new Coupon();
                        coupon1.parse(coupon);
                        secondCoupons.add(coupon1);
                    }
                }
            }
        }
    }

    /**
     * Extends hasCoupons with the activity and VIP sections, so a reply with only VIP info still
     * counts as content. PayFollowUpApi.hasFollowUp relies on this.
     */
    boolean hasContent() {
        return !TextUtils.isEmpty(couponBox.buttonName)
                || firstCoupons.size() > 0
                || secondCoupons.size() > 0
                || !activity.isEmpty
                || !vipInfo.isEmpty;
    }

    public static class ActivityInfo {
        public String title;
        public String url;
        JSONObject enter;
        /**
         * Set only when the reply had no activity object. A parsed activity leaves it false even
         * if its fields are empty.
         */
        boolean isEmpty;

        public void parse(JSONObject activity) {
            if (activity == null) {
                isEmpty = true;
                return;
            }

            title = activity.optString("title");
            url = activity.optString("url");
            enter = activity.optJSONObject("enter");
        }
    }

    public static class VipInfo {
        public String title, content, text;
        public int score, nextScore, type;
        /**
         * Same rule as ActivityInfo.isEmpty: true only when the reply had no vip object.
         */
        boolean isEmpty;

        public void parse(JSONObject vip) {
            if (vip == null) {
                isEmpty = true;
                return;
            }
            title = vip.optString("title");
            content = vip.optString("content");
            text = vip.optString("text");
            score = vip.optInt("score");
            nextScore = vip.optInt("nextScore");
            type = vip.optInt("type");
        }
    }

    static class CouponBox {
        String title = "";
        /**
         * Stays null when the box has no button object, which makes hasCoupons and hasContent
         * ignore the box.
         */
        String buttonName;
        String quota;
        String minRecharge;

        private void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            title = json.optString("title");
            quota = json.optString("quota");
            minRecharge = json.optString("min_recharge");
            JSONObject button = json.optJSONObject("button");
            if (button != null) {
                buttonName = button.optString("name");
            }
        }
    }

    static class Coupon {
        String couponId, name, quota, minRecharge, expireTime, useTime, limitGames, status, iconTitle;
        int iconType;
        CouponButton button;

        private void parse(JSONObject coupon) {
            if (coupon == null) {
                return;
            }
            couponId = coupon.optString("id");
            name = coupon.optString("name");
            quota = coupon.optString("quota");
            minRecharge = coupon.optString("min_recharge");
            expireTime = coupon.optString("expire_time");
            useTime = coupon.optString("use_time");
            limitGames = coupon.optString("limit_games");
            status = coupon.optString("status");
            iconTitle = coupon.optString("icon_title");
            iconType = coupon.optInt("icon_type");

            // A new button is made for every parsed coupon. Without a button object, its name and
            // action stay null and primaryStyle stays false.
            button = new CouponButton();
            button.parse(coupon.optJSONObject("button"));
        }
    }


    static class CouponButton {
        String name;
        String action;
        boolean primaryStyle;

        private void parse(JSONObject button) {
            if (button == null) {
                return;
            }
            name = button.optString("name");
            action = button.optString("func");
            // A style of 0, or a missing or non-numeric style, gives the primary look, and any
            // other value gives the secondary one.
            primaryStyle = button.optInt("style", 0) == 0;
        }

        /**
         * Fallback values: the localized use label, the action "exit" and the secondary look.
         */
        void useDefault() {
            name = ResourceIds.getString(ResourceIds.stringId("m4399_ope_coupon_use"));
            action = "exit";
            primaryStyle = false;
        }
    }
}
