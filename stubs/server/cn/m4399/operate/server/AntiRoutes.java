// Stand-in for the operator's servers: the endpoints of anti-addiction, real-name, authentication and face verification.
package cn.m4399.operate.server;

final class AntiRoutes {
    private AntiRoutes() {
    }

    static void install(final StandInServer server) {
    }
}
