/*
 * Follows recharge orders whose result is still open by polling the pay API from a main-looper
 * Handler. deliver and loadPendingOrders fill the static queue, reset the round count and call
 * schedule, which posts nextRound after 30 seconds. nextRound takes the whole queue, and inquire
 * asks about its orders one after another, writing changed statuses to the history. Orders still
 * open go back into the same shared queue, and schedule runs again once the last answer is in. A
 * status of 0 goes through finish, which marks the order delivered and hands it to the filter and
 * notifier; status 3 is dropped.
 */
package cn.m4399.operate.recharge.history;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateFacade2;
import cn.m4399.operate.OrderFinished;
import cn.m4399.operate.PayApi;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.PayStatusParser;
import cn.m4399.operate.RechargeManager;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

/**
 * Follows orders whose result is still open: asks the server for their status every half minute,
 * keeps the history up to date and tells the user (and the game's filter) of each final result.
 */
public class OrderInquirer {
    /**
     * With MAX_ROUNDS this gives at most 10 delayed rounds after each reset, each posted 30 s
     * after the previous round's answers have all arrived.
     */
    private static final long INTERVAL_MS = 30 * 1000;
    private static final int MAX_ROUNDS = 10;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final List<OrderDbModel> queue = new ArrayList<>();
    private static OperateFacade2.Filter filter;
    private static int rounds;

    private static final Runnable nextRound = new Runnable() {
        @Override
        public void run() {
            OrderHistoryDb db = RechargeManager.getInstance().getRechargeSession();
            if (db == null || queue.isEmpty()) {
                return;
            }
            // Snapshot, then clear: inquire adds orders still open back to queue, so they form the
            // next round instead of being asked twice in this one.
            final OrderDbModel[] orders = queue.toArray(new OrderDbModel[0]);
            queue.clear();
            inquire(db, orders, new OrderHistoryDb.Callback() {
                @Override
                public void onResult(int update) {
                    schedule();
                }
            });
        }
    };

    /**
     * An instance method that sets the static filter, so the filter applies to every
     * OrderInquirer.
     */
    public void setFilter(OperateFacade2.Filter filter) {
        OrderInquirer.filter = filter;
    }

    public static void clearQueryQueue() {
        handler.removeCallbacks(nextRound);
        queue.clear();
    }

    /**
     * Follows every pending order of the history again.
     */
    public static void loadPendingOrders() {
        OrderHistoryDb db = RechargeManager.getInstance().getRechargeSession();
        clearQueryQueue();
        if (db != null) {
            queue.addAll(Arrays.asList(db.getPendingOrders()));
            rounds = 0;
            schedule();
        }
    }

    /**
     * A paid order is delivered at once; one still processing is followed.
     */
    public void deliver(PayOrder order) {
        OrderDbModel model = OrderDbModel.fromOrder(order);
        // Status 0 is a final paid result, so there is no polling; the session may be null, which
        // finish tolerates.
        if (model.status == 0) {
            finish(RechargeManager.getInstance().getRechargeSession(), model);
        } else {
            queue.add(model);
            rounds = 0;
            schedule();
        }
    }

    private static void schedule() {
        handler.removeCallbacks(nextRound);
        // Removing first keeps at most one round pending. rounds grows only when the queue has
        // orders; from 0 it allows 10 posts, and the 11th call finds rounds at 10 and stops.
        if (!queue.isEmpty() && rounds++ < MAX_ROUNDS) {
            handler.postDelayed(nextRound, INTERVAL_MS);
        }
    }

    /**
     * Asks for each order in turn; a final result (paid or failed) updates the history, the rest
     * go back to the queue. The callback gets the number of orders whose status changed.
     */
    static void inquire(final OrderHistoryDb db, final OrderDbModel[] orders,
                        final OrderHistoryDb.Callback callback) {
        inquire(db, orders, 0, 0, callback);
    }

    /**
     * Recursing from each answer keeps the requests strictly sequential, with updated carrying the
     * count. Example: A at status 2 answered 0 and B at 2 answered 2 give 1, with A finished and B
     * queued again.
     */
    private static void inquire(final OrderHistoryDb db, final OrderDbModel[] orders, final int index,
                                final int updated, final OrderHistoryDb.Callback callback) {
        if (index >= orders.length) {
            callback.onResult(updated);
            return;
        }
        final OrderDbModel order = orders[index];
        String url = String.format(Locale.US, "%s?ac=display&porder=%s", PayApi.payApiUrl, order.payId);
        ApiRequest.get().setUrl(url).executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                int count = updated;
                if (result.isSuccess()) {
                    Result<Void> status = PayStatusParser.parserFor(order.channelId)
                            .parseResult(result.getData().getData());
                    Logger.verbose("Inquire order %s: %s", order, status);
                    if (status.getCode() != order.status) {
                        count++;
                        order.status = status.getCode();
                        db.updateStatus(order.payId, order.status, OrderHistoryDb.DELIVER_PENDING);
                    }
                    if (order.status == 0) {
                        finish(db, order);
                    } else if (order.status != 3) {
                        queue.add(order);
                    }
                } else {
                    // A failed request leaves the order unchanged and asks again next round.
                    queue.add(order);
                }
                inquire(db, orders, index + 1, count, callback);
            }
        });
    }

    /**
     * The game's filter sees the order first; unless it declines, the user is notified.
     */
    private static void finish(OrderHistoryDb db, OrderDbModel order) {
        // The history is marked done whether or not the filter then declines the order.
        if (db != null) {
            db.updateStatus(order.payId, order.status, OrderHistoryDb.DELIVER_DONE);
        }
        if (filter == null || filter.accept(new DeliveredOrder(order))) {
            GoodsNotifier.notifyDelivery(order);
        }
    }

    /**
     * Copies the stored order's fields into the OrderFinished form the filter takes; supportExcess
     * is stored as an int with 1 meaning true.
     */
    private static class DeliveredOrder extends OrderFinished {
        DeliveredOrder(OrderDbModel order) {
            super(order.money, order.mark);
            commodity = order.commodity;
            passthrough = order.passThrough;
            supportExcess = order.supportExcess == 1;
            userId = order.userId;
            userName = order.userName;
            serverId = order.serverId;
            payable = order.payable;
            payId = order.payId;
            couponName = order.couponName;
            couponAmount = order.couponAmount;
        }
    }
}
