package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * The Order you have.
 */
public class PayOrder2 {

    /**
     * money and mark are fixed at construction. commodity starts empty and passthrough starts as
     * "{}".
     */
    protected final int money;
    protected final String mark;
    protected String commodity = "";
    protected String passthrough = "{}";
    protected boolean supportExcess;

    public static int maxLength = 32;
    public static String ALPHABET = "1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM_|-";

    /**
     * Create an Order.
     *
     * @param mark  The mark of the order.
     * @param money The money of the order.
     */
    public PayOrder2(int money, String mark) {
        this.money = money;
        this.mark = mark;
        // The excess flag is seeded from the account config at construction. It is false when no
        // config is registered, and setSupportExcess can override it later.
        final OperateConfig accounts = OperateSdk4.getInstance().getAccountCallback();
        this.supportExcess = accounts != null && accounts.isSupportExcess();
    }

    /**
     * The commodity you sold to purchaser.
     *
     * @param commodity Commodity name.
     */
    public PayOrder2 setCommodity(String commodity) {
        // Setters return this so calls can be chained. A null or empty commodity makes
        // hasCommodity false.
        this.commodity = commodity;
        return this;
    }

    /**
     * Set up whether support excess.
     *
     * @param excess true if support excess, false otherwise.
     */
    public PayOrder2 setSupportExcess(boolean excess) {
        this.supportExcess = excess;
        return this;
    }

    /**
     * The commodity you sold to purchaser.
     */
    public String getCommodity() {
        return commodity;
    }

    /**
     * The value of support excess.
     */
    public boolean isSupportExcess() {
        return supportExcess;
    }

    @Override
    @NonNull
    public String toString() {
        return "Order{" +
                "mMoney=" + money +
                ", mMark='" + mark + '\'' +
                ", mCommodity='" + commodity + '\'' +
                ", mPassthrough='" + passthrough + '\'' +
                ", mSupportExcess=" + supportExcess +
                '}';
    }

    public String getMark() {
        return mark;
    }

    /**
     * The passthrough message.
     *
     * @param passthrough The passthrough message provided by you.
     */
    public PayOrder2 setPassthrough(String passthrough) {
        this.passthrough = passthrough;
        return this;
    }

    /**
     * The commodity is not empty.
     */
    public boolean hasCommodity() {
        // TextUtils.isEmpty treats both null and "" as empty.
        return !TextUtils.isEmpty(commodity);
    }

    public int getMoney() {
        return money;
    }

    public String getPassthrough() {
        return passthrough;
    }
}
