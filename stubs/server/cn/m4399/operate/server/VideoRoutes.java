// Stand-in for the operator's servers: the endpoints of screen recording, sharing and comments.
package cn.m4399.operate.server;

final class VideoRoutes {
    private VideoRoutes() {
    }

    static void install(final StandInServer server) {
    }
}
