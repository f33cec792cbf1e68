package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.recharge.history.OrderHistoryDb;
import cn.m4399.operate.result.Result;

/**
 * The order of one recharge: the game's order, the pay channel (channelId), the coupon id (extra)
 * and the ids the server hands out.
 */
public class PayOrder {
    public final PayOrder2 payInfo;
    /**
     * Sent with the pay request; card numbers and extras set through the manager go here too.
     */
    public final Map<String, String> extraParams = new HashMap<>();
    public final Map<String, String> params = extraParams;
    /**
     * The game's side of the order: its mark and its pass-through info.
     */
    public final GameMark channel = new GameMark();
    public final Price price = new Price();
    public final OrderNumSource orderNumSource = new OrderNumSource();

    private int money;
    private String channelId;
    private String extra;
    private String payId;
    private String orderNum;
    private CurrencyInfo currency;
    private Commodity commodity;

    private PayOrder(PayOrder2 payInfo) {
        this.payInfo = payInfo;
        this.money = payInfo.getMoney();
    }

    public static PayOrder create(PayOrder2 order) {
        return new PayOrder(order);
    }

    /**
     * Recomputes the commodity from the money, the currency and the game's commodity.
     */
    public void load() {
        int rate = currency == null ? 1 : currency.currencyRate;
        String unit = currency == null ? "" : currency.currencyName;
        if (payInfo.hasCommodity()) {
            commodity = new Commodity(payInfo.getCommodity());
            // Money above the game's price is exchanged into currency.
            if (payInfo.isSupportExcess() && money > payInfo.getMoney()) {
                commodity.setExtra((money - payInfo.getMoney()) * rate + unit);
            }
        } else {
            commodity = new Commodity(money * rate + unit);
        }
    }

    public String getMark() {
        return payInfo.getMark();
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(Integer money) {
        this.money = money;
    }

    public int getAmount() {
        return money;
    }

    /**
     * The money less the selected coupon's quota, never below 0.
     */
    public int getPayable() {
        Coupon coupon = getCoupon();
        return coupon == null ? money : Math.max(money - coupon.amount, 0);
    }

    public String getPassthrough() {
        return payInfo.getPassthrough();
    }

    public boolean isSupportExcess() {
        return payInfo.isSupportExcess();
    }

    public void setCurrency(CurrencyInfo currency) {
        this.currency = currency;
    }

    public Commodity getCommodity() {
        if (commodity == null) {
            load();
        }
        return commodity;
    }

    public Commodity getProduct() {
        return getCommodity();
    }

    public Price getPriceInfo() {
        return price;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public PayChannel getChannel() {
        return RechargeManager.getInstance().getSdkConfig().findChannel(channelId);
    }

    public String getPayType() {
        return channelId;
    }

    /**
     * A channel fits when it is configured and its money rules take this order's money.
     */
    public boolean supportsChannel(String id) {
        PayChannel channel = RechargeManager.getInstance().getSdkConfig().findChannel(id);
        return channel != null && channel.canPay(payInfo.getMoney(), payInfo.isSupportExcess(), false);
    }

    public boolean isCardPay() {
        return StateGroups.isSupportedChannel(channelId);
    }

    public String getCardSerial() {
        return params.get("kastr");
    }

    public int getCardDenomination() {
        return money;
    }

    public void putParam(String key, CharSequence value) {
        params.put(key, String.valueOf(value));
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String couponId) {
        this.extra = couponId;
    }

    public String getCouponId() {
        return extra;
    }

    public Coupon getCoupon() {
        return TextUtils.isEmpty(extra) ? null
                : RechargeManager.getInstance().getSessionInfo().findCoupon(extra);
    }

    public boolean hasCoupon() {
        return getCoupon() != null;
    }

    public Coupon getSelectedCoupon() {
        return getCoupon();
    }

    public boolean hasSelectedCoupon() {
        return hasCoupon();
    }

    /**
     * The selected coupon covers the whole money, so the coupon task pays it.
     */
    public boolean isCloudPay() {
        return hasCoupon() && getPayable() == 0;
    }

    public String getOrderId() {
        return payId;
    }

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getTradeId() {
        return orderNum;
    }

    public boolean isOrderNumPending() {
        return orderNum == null;
    }

    public OrderNumSource getOrderNumFetcher() {
        return orderNumSource;
    }

    public Map<String, String> getOrderNumParams() {
        return extraParams;
    }

    public String getOrderInfo() {
        return payId;
    }

    /**
     * The status of the current pay result.
     */
    public int getStatus() {
        return RechargeManager.getInstance().getPayResult().code;
    }

    /**
     * A paid order can't be paid again.
     */
    public boolean isMarkable() {
        return getStatus() != 0;
    }

    public void markProcessing() {
        RechargeManager.getInstance().getPayResult().setCode(2);
    }

    public boolean hasPayData() {
        return !price.isUnavailable();
    }

    /**
     * Only an order the server numbered is kept in history.
     */
    public boolean shouldReport() {
        return !TextUtils.isEmpty(payId);
    }

    public OrderHistoryDb getHistory() {
        return RechargeManager.getInstance().getRechargeSession();
    }

    @NonNull
    @Override
    public String toString() {
        return "PayOrder{" + payInfo + ", money=" + money + ", channelId='" + channelId + '\''
                + ", extra='" + extra + '\'' + ", payId='" + payId + '\'' + ", orderNum='" + orderNum + '\''
                + ", params=" + params + '}';
    }

    public class GameMark {
        public String getCpMark() {
            return payInfo.getMark();
        }

        public String getBackupInfo() {
            return payInfo.getPassthrough();
        }
    }

    public class Price {
        public int getTotal() {
            return money;
        }

        public int getAmount() {
            return money;
        }

        /**
         * The selected coupon asks for more than the money.
         */
        public boolean isUnavailable() {
            Coupon coupon = getCoupon();
            return money <= 0 || (coupon != null && coupon.minRecharge > money);
        }
    }

    /**
     * The local trade number: made from the mark and the time on the first payment of this order.
     */
    public class OrderNumSource {
        public String getValue() {
            return orderNum != null ? orderNum : payInfo.getMark();
        }

        public void request(String seed, Map<String, String> params, ResponseCallback<String> callback) {
            callback.onResult(new Result<String>(Result.SUCCESS, seed + System.currentTimeMillis()));
        }
    }
}
