package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.SdkCore;

/**
 * Holds the money, order id and optional card of an expected order, together with the uid of the
 * user signed in when the matcher was created, and tests whether a PayOrder is that order.
 */
class OrderMatcher {
    final int money;
    final String orderId;
    String cardSerial;
    int denomination;
    final String userUid = SdkCore.getInstance().getUser().uid;

    OrderMatcher(int money, String orderId) {
        this.money = money;
        this.orderId = orderId;
    }

    void setCard(String type, int denomination) {
        this.cardSerial = type;
        this.denomination = denomination;
    }

    boolean matches(PayOrder order) {
        if (order.isCardPay()) {
            return TextUtils.equals(order.getCardSerial(), cardSerial) &&
                    this.denomination == order.getCardDenomination();
        } else {
            // A non-card order matches only when no card serial has been set.
            return TextUtils.isEmpty(cardSerial);
        }
    }

    boolean matchesOrder(PayOrder order) {
        PayOrder2 po = order.payInfo;
        String user = SdkCore.getInstance().getUser().uid;
        // Compares the order's mark plus the current uid against orderId plus the uid captured at
        // creation, so the match depends on both the order and the signed-in user.
        return TextUtils.equals(po.getMark() + user, orderId + userUid);
    }
}
