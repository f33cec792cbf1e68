package cn.m4399.operate.recharge.history;

import cn.m4399.operate.Logger;
import cn.m4399.operate.PayOrder;

/**
 * The local history of recharge orders, kept in SQLite for a week.
 */
public class OrderHistoryDb {
    private static final int EXPIRE_MS = 7 * 24 * 60 * 60 * 1000;

    /**
     * Delivering: the order's final result is still to be told to the user.
     */
    static final int DELIVER_PENDING = 0;
    static final int DELIVER_DONE = 1;

    final OrderDatabase database = new OrderDatabase("m4399_ope_orders.db", "orders", EXPIRE_MS);

    public interface Callback {
        void onResult(int update);
    }

    public void saveOrder(PayOrder order) {
        database.insert(OrderDbModel.fromOrder(order));
    }

    public void removeOrder(String payId) {
        database.deleteByPayId(payId);
    }

    public void markDelivering(PayOrder order) {
        database.updateStatus(order.getPayId(), order.getStatus(), DELIVER_PENDING);
    }

    public OrderDbModel[] getAllOrders() {
        return database.queryAll();
    }

    OrderDbModel[] getPendingOrders() {
        return database.queryPending();
    }

    void updateStatus(String payId, int status, int deliverState) {
        database.updateStatus(payId, status, deliverState);
    }

    /**
     * Asks the server once for every pending order; the callback gets how many changed.
     */
    public void checkAbnormal(Callback callback) {
        OrderInquirer.inquire(this, getPendingOrders(), callback);
    }

    /**
     * Keeps a failed payment in history as failed.
     */
    public void record(String payId, String tradeId, int money) {
        Logger.verbose("Record failed order: %s, %s, %s", payId, tradeId, money);
        database.updateStatus(payId, 3, DELIVER_PENDING);
    }
}
