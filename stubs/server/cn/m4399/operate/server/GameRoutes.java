// Stand-in for the operator's servers: the endpoints of upgrade, downloads, game APIs, stats and crash reports.
package cn.m4399.operate.server;

import org.json.JSONException;
import org.json.JSONObject;

final class GameRoutes {
    private GameRoutes() {
    }

    static void install(final StandInServer server) {
        final StandInServer.Route[] noUpgrade = new StandInServer.Route[1];
        noUpgrade[0] = server.route("/openapiv2/check-upgrade.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                byte[] apk = server.files.get("/files/game.apk");
                if (server.upgradeCode != 200 || apk == null) {
                    return noUpgrade[0].answer(request);
                }
                String md5 = StandInServer.md5(apk);
                JSONObject result = new JSONObject().put("id", String.valueOf(server.upgradeVersion))
                        .put("version", "1." + server.upgradeVersion).put("versioncode", server.upgradeVersion)
                        .put("dateline", System.currentTimeMillis() / 1000).put("is_compel", "0")
                        .put("applog", "修复了一些问题").put("packag", "game-" + server.upgradeVersion)
                        .put("md5_file", server.badMd5 ? StandInServer.md5(md5.getBytes()) : md5)
                        .put("size", String.format("%.2fMB", apk.length / 1048576f)).put("size_byte", apk.length)
                        .put("downurl", server.url("/files/game.apk"))
                        .put("config", new JSONObject().put("alt_url", server.url("/upgrade/index.html"))
                                .put("game_box_only", 0).put("game_box_show", 0));
                // A patch only applies to the build it was made from.
                byte[] patch = server.files.get("/files/game.apk.patch");
                if (patch != null && request.param("md5File", "").equals(server.installedMd5)) {
                    result.put("patch", server.url("/files/game.apk.patch")).put("patchMd5", server.badMd5 ? md5 : StandInServer.md5(patch))
                            .put("patchSize", String.format("%.2fMB", patch.length / 1048576f))
                            .put("patchSizeByte", patch.length);
                }
                return StandInServer.ok(result);
            }
        });
        StandInServer.Route file = new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) {
                return server.files.get(request.path);
            }
        };
        server.route("/files/game.apk", file);
        server.route("/files/game.apk.patch", file);
        // The beacons and reports: each is kept as "<kind> <what it says>".
        report(server, "/stats/click.html", "click", "id");
        report(server, "/playtime/report_error.html", "error", "action");
        report(server, "/playtime/collect_dujia.html", "action", "action");
        report(server, "/c.jpg", "dujia", "mark");
        report(server, "/8010/o.jpg", "stat", "action");
        report(server, "/openapiv2/report-index.html", "crash", "device_id");
    }

    private static void report(final StandInServer server, String path, final String kind, final String field) {
        final StandInServer.Route[] prev = new StandInServer.Route[1];
        prev[0] = server.route(path, new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                server.reports.add(kind + " " + request.param(field, request.params.toString()));
                System.out.println("REPORT " + kind + " " + request.params);
                return prev[0] == null ? StandInServer.ok(null) : prev[0].answer(request);
            }
        });
    }
}
