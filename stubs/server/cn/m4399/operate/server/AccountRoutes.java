// Stand-in for the operator's servers: the endpoints of sign-in, accounts, captchas and bind phone.
package cn.m4399.operate.server;

final class AccountRoutes {
    private AccountRoutes() {
    }

    static void install(final StandInServer server) {
    }
}
