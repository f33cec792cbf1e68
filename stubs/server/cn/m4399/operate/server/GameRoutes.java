// Stand-in for the operator's servers: the endpoints of upgrade, downloads, game APIs, stats and crash reports.
package cn.m4399.operate.server;

import org.json.JSONException;
import org.json.JSONObject;

final class GameRoutes {
    private GameRoutes() {
    }

    static void install(final StandInServer server) {
        final StandInServer.Route noUpgrade = server.route("/openapiv2/check-upgrade.html", null);
        server.route("/openapiv2/check-upgrade.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                byte[] apk = server.files.get("/files/game.apk");
                if (server.upgradeCode != 200 || apk == null) {
                    return noUpgrade.answer(request);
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
                    result.put("patch", server.url("/files/game.apk.patch")).put("patchMd5", StandInServer.md5(patch))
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
    }
}
