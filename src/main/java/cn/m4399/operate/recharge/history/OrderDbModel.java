/*
 * Maps a pay order to and from one row of the orders table. fromOrder fills the fields from the
 * PayOrder plus the current user, launch info and recharge config. fromCursor reads them back by
 * column index, and toArray gives the insert's bind values. Each cursor index and each array
 * position must follow the same column order, so adding or moving a column means changing both
 * together. goods has no column: both factories copy it from commodity.
 */
package cn.m4399.operate.recharge.history;

import android.database.Cursor;

import androidx.annotation.NonNull;

import cn.m4399.operate.PayOrder;
import cn.m4399.operate.RechargeManager;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;

/**
 * One row of the orders table; the fields follow the 19 columns in their table order.
 */
public class OrderDbModel {
    public String userId;
    public String userName;
    public String serverId;
    public String gameName;
    public String gameUnion;
    public int money;
    public String commodity;
    public String mark;
    public String passThrough;
    public int supportExcess;
    public String channelId;
    public int payable;
    public String payId;
    public String couponId;
    public String couponName;
    public int couponAmount;
    /**
     * Epoch milliseconds as text.
     */
    public String createAt;
    public int status;
    public int deliverState;
    /**
     * The goods the user gets, as "base+extra" text.
     */
    public String goods;

    static OrderDbModel fromOrder(PayOrder order) {
        OrderDbModel model = new OrderDbModel();
        UserModel user = SdkCore.getInstance().getUser();
        // Reads the user SdkCore holds at call time, so the row is tied to that user when the
        // order is built.
        model.userId = user.uid;
        model.userName = user.name;
        model.serverId = user.server;
        model.gameName = SdkCore.getInstance().getLaunchInfo().basic.gameName;
        model.gameUnion = RechargeManager.getInstance().getSdkConfig().gameUnion;
        model.money = order.getMoney();
        model.commodity = order.getCommodity().getValue();
        model.goods = model.commodity;
        model.mark = order.getMark();
        model.passThrough = order.getPassthrough();
        // The boolean is stored as 1 or 0.
        model.supportExcess = order.isSupportExcess() ? 1 : 0;
        model.channelId = order.getChannelId();
        model.payable = order.getPayable();
        model.payId = order.getPayId();
        model.couponId = order.getCouponId();
        // Without a coupon, couponName stays null and couponAmount stays 0.
        if (order.hasCoupon()) {
            model.couponName = order.getCoupon().name;
            model.couponAmount = order.getCoupon().amount;
        }
        // Stamped when the model is built, not when payment finishes, as decimal epoch
        // milliseconds.
        model.createAt = String.valueOf(System.currentTimeMillis());
        model.status = order.getStatus();
        // deliverState is left at 0 here. Only fromCursor sets it.
        return model;
    }

    static OrderDbModel fromCursor(Cursor cursor) {
        OrderDbModel model = new OrderDbModel();
        model.userId = cursor.getString(0);
        model.userName = cursor.getString(1);
        model.serverId = cursor.getString(2);
        model.gameName = cursor.getString(3);
        model.gameUnion = cursor.getString(4);
        model.money = cursor.getInt(5);
        model.commodity = cursor.getString(6);
        model.goods = model.commodity;
        // Index 7 follows commodity at 6, because goods has no column and takes no index.
        model.mark = cursor.getString(7);
        model.passThrough = cursor.getString(8);
        model.supportExcess = cursor.getInt(9);
        model.channelId = cursor.getString(10);
        model.payable = cursor.getInt(11);
        model.payId = cursor.getString(12);
        model.couponId = cursor.getString(13);
        model.couponName = cursor.getString(14);
        model.couponAmount = cursor.getInt(15);
        model.createAt = cursor.getString(16);
        model.status = cursor.getInt(17);
        model.deliverState = cursor.getInt(18);
        return model;
    }

    /**
     * The insert's bind values, in column order.
     */
    Object[] toArray() {
        // Holds 19 values, matching fromCursor's indices 0 to 18.
        return new Object[]{userId, userName, serverId, gameName, gameUnion, money, commodity, mark,
                passThrough, supportExcess, channelId, payable, payId, couponId, couponName,
                couponAmount, createAt, status, deliverState};
    }

    @NonNull
    @Override
    public String toString() {
        // Shows only the order's identity and state fields, leaving out user, game and coupon
        // data.
        return "OrderDbModel{payId='" + payId + "', mark='" + mark + "', channelId='" + channelId
                + "', money=" + money + ", status=" + status + ", deliverState=" + deliverState + '}';
    }
}
