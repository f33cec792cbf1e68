/*
 * Holds one coupon as parsed from a server JSON object, and can also fill in a random coupon
 * without a server. Coupon instances live in the recharge session's usable list, and use removes
 * this one from it.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.Random;

import org.json.JSONObject;

public class Coupon implements ResponseParser {
    public String id;
    public int type;
    public String name;
    public String quota;
    public int minRecharge;
    public int amount;
    public String iconText;
    public String expireTime;
    public String limitGames;
    public String tips;
    public int status;

    @Override
    public boolean isSuccess(int code, JSONObject response) {
        // Success depends only on a "result" object being present; the code argument is ignored.
        return response.optJSONObject("result") != null;
    }
    public static Coupon createRandom() {
        Coupon coupon2 = new Coupon();
        // nextFloat is above 0.8 about one time in five, giving type 0; otherwise the type is 1.
        coupon2.type = new Random().nextFloat() > 0.8 ? 0 : 1;
        coupon2.id = String.valueOf(System.currentTimeMillis());
        int quota = new Random().nextInt(10);
        coupon2.quota = String.valueOf(quota);
        // quota is 0 to 9 and the subtracted value 0 to 4, so minRecharge is 0 to 9; for example
        // quota 2 minus 4 gives 2 after abs.
        coupon2.minRecharge = Math.abs(quota - new Random().nextInt(5));
        coupon2.name = coupon2.quota + "元优惠券";
        // Expiry is ten seconds ahead but formatted to the day, so it usually shows today's date.
        coupon2.expireTime = StringKit.formatDate(System.currentTimeMillis() + 10000, "yyyy-MM-dd");
        coupon2.limitGames = "None";
        coupon2.tips = "这是一张100000000元优惠券，但是需要充值20000000元才能使用";
        return coupon2;
    }

    @Override
    public void parse(JSONObject response) {
        // limitGames and status are not set here and keep whatever values they already held.
        id = response.optString("id");
        type = response.optInt("type");
        quota = response.optString("quota", "");
        minRecharge = response.optInt("min_recharge");
        // The same "quota" key fills both the string quota and the integer amount; a non-numeric
        // quota leaves amount at 0.
        amount = response.optInt("quota");
        iconText = response.optString("icon_title", "");
        name = response.optString("name", "");
        expireTime = response.optString("expire_time", "");
        tips = response.optString("tips", "");
    }

    /**
     * Takes the coupon out of the usable list once an order has spent it.
     */
    public void use(String cpMark, int money, String channelId) {
        RechargeManager.getInstance().getSessionInfo().couponList.usableCoupons.remove(this);
    }

    @Override
    @NonNull
    public String toString() {
        return "Coupon{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", quota=" + quota +
                ", minRecharge=" + minRecharge +
                ", expireTime='" + expireTime + '\'' +
                ", limitGames='" + limitGames + '\'' +
                ", status=" + status +
                '}';
    }
}
