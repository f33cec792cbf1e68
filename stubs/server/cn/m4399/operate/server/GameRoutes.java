// Stand-in for the operator's servers: the endpoints of upgrade, downloads, game APIs, stats and crash reports.
package cn.m4399.operate.server;

final class GameRoutes {
    private GameRoutes() {
    }

    static void install(final StandInServer server) {
    }
}
