// Stand-in for the operator's servers: the endpoints of recharge: pay config, orders, coupons and pay pages.
package cn.m4399.operate.server;

final class PayRoutes {
    private PayRoutes() {
    }

    static void install(final StandInServer server) {
    }
}
