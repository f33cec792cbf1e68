package cn.m4399.operate;

/**
 * The VIP score an order earns: one point per yuan the user pays.
 */
public class ScoreConfig {

    public int getScoreRate() {
        PayOrder order = RechargeManager.getInstance().getOrder();
        return order == null ? 0 : order.getPayable();
    }
}
