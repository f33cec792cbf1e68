/*
 * Gathers the column names of an orders SQLite table as package-private constants so code that
 * creates and queries it shares one spelling; implementing BaseColumns adds the standard _ID and
 * _COUNT names.
 */
package cn.m4399.operate;

import android.provider.BaseColumns;

/**
 * The SQLite columns definitions for orders table
 */
final class OrderColumns implements BaseColumns {
    /**
     * Each value is the literal column name, so editing one changes the column that matching
     * queries refer to.
     */
    static final String USER_ID = "userId";
    static final String USER_NAME = "userName";
    static final String SERVER_ID = "serverId";
    static final String MONEY = "money";
    static final String CHANNEL_ID = "channelId";
    static final String MARK = "mark";
    static final String COMMODITY = "commodity";
    static final String CREATE_AT = "createAt";
    static final String PAY_ID = "payId";
    static final String DELIVER_STATE = "deliverState";
    static final String PAYABLE = "payable";
    static final String COUPON_NAME = "couponName";
    static final String COUPON_AMOUNT = "couponAmount";
    static final String GAME_NAME = "gameName";
    static final String GAME_UNION = "gameUnion";
    static final String SUPPORT_EXCESS = "supportExcess";
    static final String PASS_THROUGH = "passThrough";
    static final String STATUS = "status";
    static final String COUPON_ID = "couponId";
}
