/*
 * Extends a charge order with the details of a paid order: user, server, payable amount, payment
 * id, coupon and the virtual currency's name and rate. getPayInfo combines these with the
 * inherited money, commodity and supportExcess fields to decide the name to show and the coin
 * count the user receives.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Pair;

/**
 * The charge order consists of user name, server, item or charging money, amount of coins for the
 * virtual currency, or just charging money for users, etc, which is really paid by user.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class OrderFinished extends PayOrder2 {
    protected String userId;
    protected String userName;
    protected String serverId;
    protected boolean isCard;
    protected int payable;
    protected String payId;
    protected String couponName;
    protected int couponAmount;
    protected String cyName;
    // Coins granted per unit of money; every nonzero coin amount from getPayInfo is a multiple of
    // it.
    protected int cyRate;

    // Only amount and product go to the superclass; the other fields stay at null, 0 or false
    // until set by subclasses or same-package code.
    public OrderFinished(int amount, String product) {
        super(amount, product);
    }

    public int getCyRate() {
        return cyRate;
    }

    public int getPayable() {
        return payable;
    }

    public String getPayId() {
        return payId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getServerId() {
        return serverId;
    }

    // Presence is judged by the name alone, so a named coupon with couponAmount 0 still counts.
    public boolean hasCoupon() {
        return !TextUtils.isEmpty(couponName);
    }

    @Override
    @androidx.annotation.NonNull
    public String toString() {
        return "OrderFinished{"
                + "mUserId='"
                + userId
                + '\''
                + ", mUserName='"
                + userName
                + '\''
                + ", mServerId='"
                + serverId
                + '\''
                + ", mIsCard="
                + isCard
                + ", mPayable="
                + payable
                + ", mPayId='"
                + payId
                + '\''
                + ", mCouponName='"
                + couponName
                + '\''
                + ", mCouponAmount="
                + couponAmount
                + ", mCyName='"
                + cyName
                + '\''
                + ", mCyRate="
                + cyRate
                + ", mMoney="
                + money
                + ", mMark='"
                + mark
                + '\''
                + ", mCommodity='"
                + commodity
                + '\''
                + ", mPassthrough='"
                + passthrough
                + '\''
                + ", mSupportExcess="
                + supportExcess
                + "} ";
    }

    public String getCyName() {
        return cyName;
    }

    /**
     * Gets the detail info for paying, including the amount of coins to be received and the name
     * of the product.
     *
     * @return a pair involved the name of the product, the amount of coins to be received.
     */
    public Pair<String, Integer> getPayInfo() {
        // Coupon value adds coins only for a card payment that has a coupon name.
        boolean enableCardAmount = (hasCoupon() && isCard);
        String name = "";
        int coinAmount = 0;

        if (supportExcess) {
            // Only payment beyond the price earns coins: payable 30, money 25 and cyRate 10 give 5
            // * 10 = 50 coins, and underpaying clamps to 0.
            int diffPayable = Math.max(payable - money, 0);
            if (hasCommodity()) {
                name = commodity;
                if (enableCardAmount) {
                    coinAmount = diffPayable * cyRate + couponAmount * cyRate;
                } else {
                    coinAmount = diffPayable * cyRate;
                }
            } else {
                if (enableCardAmount) {
                    // Without a commodity the whole payable converts: payable 30, coupon 5, cyRate
                    // 10 on a card give 300 + 50 = 350 coins.
                    coinAmount = payable * cyRate + couponAmount * cyRate;
                } else {
                    coinAmount = payable * cyRate;
                }
            }
        } else {
            // Without excess support a commodity order earns no coins, while a plain charge
            // converts money at cyRate and leaves the name empty.
            if (hasCommodity()) {
                name = commodity;
            } else {
                coinAmount = money * cyRate;
            }
        }

        return new Pair<>(name, coinAmount);
    }

    public int getCouponAmount() {
        return couponAmount;
    }

    public String getCouponName() {
        return couponName;
    }
}
