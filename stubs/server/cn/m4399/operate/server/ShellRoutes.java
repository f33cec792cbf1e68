// Stand-in for the operator's servers: the endpoints of floating ball, user center, customer service and popups.
package cn.m4399.operate.server;

final class ShellRoutes {
    private ShellRoutes() {
    }

    static void install(final StandInServer server) {
    }
}
