// Stand-in for the operator's servers: the endpoints of upgrade, downloads, game APIs, stats and crash reports.
package cn.m4399.operate.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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
                                .put("game_box_only", server.boxOnlyUpgrade ? 1 : 0).put("game_box_show", 0));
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
        server.route("/upgrade/index.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) {
                return "<html><body><h3>新版本 1." + server.upgradeVersion + "</h3><p>修复了一些问题</p><a href=\""
                        + server.url("/files/game.apk") + "\">下载</a></body></html>";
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
        // The game box: its download and upgrade prompts in the config, and its package.
        final StandInServer.Route[] config = new StandInServer.Route[1];
        config[0] = server.route("/openapiv2/conf.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                JSONObject answer = (JSONObject) config[0].answer(request);
                JSONObject box = answer.optJSONObject("result") == null ? null : answer.getJSONObject("result").optJSONObject("gamebox");
                if (box == null || box.optJSONObject("basic") == null) {
                    return answer;
                }
                JSONArray buttons = new JSONArray().put(new JSONObject().put("name", "以后再说")).put(new JSONObject().put("name", "下载游戏盒"));
                box.getJSONObject("basic")
                        .put("download", new JSONObject().put("title", "下载游戏盒").put("tips", "下载游戏盒，领取更多福利").put("buttons", buttons))
                        .put("upgrade", new JSONObject().put("title", "更新游戏盒").put("tips", "游戏盒版本过低，请更新").put("buttons", buttons))
                        .put("tips", new JSONObject().put("game_box_down_msg_ask", "邀请好友需要新版游戏盒，是否下载？"));
                return answer;
            }
        });
        server.files.put("/files/gamebox.apk", "stand-in game box package".getBytes(StandardCharsets.UTF_8));
        server.route("/files/gamebox.apk", file);
        // The beacons and reports: each is kept as "<kind> <what it says>".
        report(server, "/stats/click.html", "click", "id");
        report(server, "/playtime/report_error.html", "error", "action");
        report(server, "/playtime/collect_dujia.html", "action", "action");
        report(server, "/c.jpg", "dujia", "mark");
        report(server, "/8010/o.jpg", "stat", "action");
        report(server, "/openapiv2/report-index.html", "crash", "device_id");
        report(server, "/trace/com.example.quicklogin/v1.0/android/", "trace", "");
        achievements(server);
        rankings(server);
        cloudSaves(server);
        friends(server);
    }

    /** Who follows whom (uid to the uids followed), among the accounts the server knows. */
    private static void friends(final StandInServer server) {
        final Map<String, java.util.Set<String>> following = new HashMap<>();
        StandInServer.Route route = new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                JSONObject me = server.sessions.get(request.param("state", ""));
                if (me == null) {
                    return StandInServer.envelope(99, "登录已失效，请重新登录", null);
                }
                String uid = me.getString("uid");
                String page = request.path.substring(request.path.lastIndexOf("friend-") + 7, request.path.length() - 5);
                synchronized (following) {
                    if (!following.containsKey(uid)) {
                        following.put(uid, new java.util.LinkedHashSet<String>());
                    }
                    if (page.equals("follow") || page.equals("unfollow") || page.equals("invite")) {
                        String[] others = request.param("follow".equals(page) ? "uids" : "unfollow".equals(page) ? "uid" : "to_uid", "").split(",");
                        for (String other : others) {
                            if (server.user(other) == null) {
                                return StandInServer.envelope(404, "用户不存在", null);
                            }
                        }
                        for (String other : others) {
                            if (page.equals("follow")) {
                                following.get(uid).add(other);
                            } else if (page.equals("unfollow")) {
                                following.get(uid).remove(other);
                            } else {
                                server.reports.add("invite " + uid + " " + other);
                            }
                        }
                        return StandInServer.ok(null);
                    }
                    // Lists: following, follower, list (both ways); search by uid or name. Ten a page.
                    JSONArray found = new JSONArray();
                    for (JSONObject other : accounts(server)) {
                        String id = other.getString("uid");
                        boolean out = following.get(uid).contains(id);
                        boolean in = following.containsKey(id) && following.get(id).contains(uid);
                        boolean match = page.equals("search") ? !id.equals(uid) && (id.equals(request.param("uid", ""))
                                || other.optString("nick").contains(request.param("uid", "-"))) : page.equals("following") ? out
                                : page.equals("follower") ? in : page.equals("list") && in && out;
                        if (match) {
                            found.put(new JSONObject().put("pt_uid", id).put("nick", other.optString("nick"))
                                    .put("sface", server.url("/avatar/" + id + ".png")).put("facetime", "0")
                                    .put("isfriend", in && out ? "1" : "0").put("rela", (out ? 1 : 0) + (in ? 2 : 0))
                                    .put("dateline", "0"));
                        }
                    }
                    int first = (Integer.parseInt(request.param("page", "1")) - 1) * 10;
                    JSONArray list = new JSONArray();
                    for (int i = first; i < Math.min(first + 10, found.length()); i++) {
                        list.put(found.get(i));
                    }
                    return StandInServer.ok(null).put("result", list).put("count", found.length())
                            .put("more", found.length() > first + 10 ? 1 : 0);
                }
            }
        };
        for (String page : new String[]{"follow", "unfollow", "invite", "following", "follower", "list", "blackList", "search"}) {
            server.route("/openapiv2/friend-" + page + ".html", route);
        }
    }

    /** The accounts the server knows: those signed in, one each. */
    private static List<JSONObject> accounts(StandInServer server) {
        Map<String, JSONObject> accounts = new TreeMap<>();
        synchronized (server.sessions) {
            for (JSONObject user : server.sessions.values()) {
                accounts.put(user.optString("uid"), user);
            }
        }
        return new ArrayList<>(accounts.values());
    }

    /** The game's achievements (id to target steps); each role's steps by "server role uid". */
    private static void achievements(final StandInServer server) {
        server.achievements.put("first_win", 1);
        server.achievements.put("win_10", 10);
        final Map<String, Map<String, long[]>> roles = new HashMap<>();
        StandInServer.Route route = new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                JSONObject body = open(server, request, new byte[2][]);
                String action = request.path.substring(request.path.lastIndexOf('/') + 1);
                String role = body.optString("server_id") + " " + body.optString("role_id") + " " + body.optString("uid");
                synchronized (roles) {
                    if ("initialize".equals(action) || !roles.containsKey(role)) {
                        roles.put(role, new HashMap<String, long[]>());
                    }
                    String id = body.optString("achievement_id");
                    Integer target = server.achievements.get(id);
                    if ("list".equals(action)) {
                        JSONArray list = new JSONArray();
                        for (String each : server.achievements.keySet()) {
                            list.put(achievement(server, roles, role, each));
                        }
                        return StandInServer.ok(new JSONObject().put("list", list));
                    } else if (!"initialize".equals(action) && target == null) {
                        return new StandInServer.Status(StandInServer.envelope(404, "没有这个成就", null));
                    } else if (target != null) {
                        long[] progress = roles.get(role).get(id);
                        long step = progress == null ? 0 : progress[0];
                        int value = body.optInt("step");
                        step = "grow-steps".equals(action) ? step + value : "make-steps".equals(action) ? value : Math.max(step, value);
                        step = Math.min(step, target);
                        long done = progress != null && progress[1] > 0 ? progress[1] : step >= target ? System.currentTimeMillis() / 1000 : 0;
                        roles.get(role).put(id, new long[]{step, done});
                        return StandInServer.ok(achievement(server, roles, role, id));
                    }
                    return StandInServer.ok(new JSONObject().put("role_id", body.optString("role_id")));
                }
            }
        };
        for (String action : new String[]{"list", "initialize", "grow-steps", "make-steps", "reach"}) {
            server.route("/achievement/" + action, route);
        }
    }

    private static JSONObject achievement(StandInServer server, Map<String, Map<String, long[]>> roles, String role, String id)
            throws JSONException {
        int completed = 0;
        for (Map<String, long[]> each : roles.values()) {
            completed += each.containsKey(id) && each.get(id)[1] > 0 ? 1 : 0;
        }
        long[] progress = roles.get(role).get(id);
        return new JSONObject().put("achievement_id", id).put("achievement_name", id).put("is_hide", 0)
                .put("target_step", server.achievements.get(id))
                .put("achievement_rarity", new JSONObject().put("count_all", roles.size()).put("count_completed", completed))
                .put("user_achievement", new JSONObject().put("step", progress == null ? 0 : progress[0])
                        .put("complete_time", progress == null ? 0 : progress[1]));
    }

    /** Rankings of the game: each ranking's roles by "server role", with name, avatar and score. */
    private static void rankings(final StandInServer server) {
        final Map<String, Map<String, JSONObject>> rankings = new TreeMap<>();
        StandInServer.Route route = new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                JSONObject body = open(server, request, new byte[2][]);
                String ranking = body.optString("ranking_id");
                synchronized (rankings) {
                    if (request.path.endsWith("/list")) {
                        JSONArray list = new JSONArray();
                        for (String id : rankings.keySet()) {
                            list.put(new JSONObject().put("ranking_id", id).put("ranking_name", id)
                                    .put("game_key", body.optString("gamekey")).put("order", "desc"));
                        }
                        return StandInServer.ok(new JSONObject().put("list", list));
                    }
                    if (!rankings.containsKey(ranking)) {
                        rankings.put(ranking, new HashMap<String, JSONObject>());
                    }
                    Map<String, JSONObject> roles = rankings.get(ranking);
                    String serverId = body.optString("server_id");
                    if (request.path.endsWith("/update")) {
                        roles.put(serverId + " " + body.optString("role_id"), new JSONObject()
                                .put("role_id", body.optString("role_id")).put("role_name", body.optString("role_name"))
                                .put("role_avatar", body.optString("role_avatar")).put("score", body.optDouble("score")));
                        return StandInServer.ok(null);
                    }
                    // Ranks 1.. by score, highest first; range answers ranks start to stop.
                    List<JSONObject> ranked = new ArrayList<>();
                    for (Map.Entry<String, JSONObject> each : roles.entrySet()) {
                        if (each.getKey().startsWith(serverId + " ")) {
                            ranked.add(each.getValue());
                        }
                    }
                    java.util.Collections.sort(ranked, new java.util.Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject a, JSONObject b) {
                            return Double.compare(b.optDouble("score"), a.optDouble("score"));
                        }
                    });
                    JSONArray list = new JSONArray();
                    for (int rank = Math.max(body.optInt("start"), 1); rank <= Math.min(body.optInt("stop"), ranked.size()); rank++) {
                        list.put(new JSONObject(ranked.get(rank - 1).toString()).put("rank", String.valueOf(rank)));
                    }
                    return StandInServer.ok(new JSONObject().put("list", list));
                }
            }
        };
        for (String action : new String[]{"list", "range", "update"}) {
            server.route("/ranking/" + action, route);
        }
    }

    /** Cloud saves by "uid index": the reply is encrypted with the request's own key and signed. */
    private static void cloudSaves(final StandInServer server) {
        final Map<String, JSONObject> saves = new TreeMap<>();
        StandInServer.Route route = new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                byte[][] session = new byte[2][];
                JSONObject body = open(server, request, session);
                String key = body.optString("uid") + " " + body.optInt("index");
                synchronized (saves) {
                    if (request.path.endsWith("/save")) {
                        saves.put(key, new JSONObject().put("index", body.optInt("index")).put("title", body.optString("title"))
                                .put("updateTime", System.currentTimeMillis() / 1000).put("data", body.optString("data")));
                        return StandInServer.envelope(100, "success", null);
                    } else if (request.path.endsWith("/get")) {
                        JSONObject save = saves.get(key);
                        return save == null ? StandInServer.envelope(404, "存档不存在", null) : sealed(server, session, save);
                    }
                    JSONArray list = new JSONArray();
                    for (Map.Entry<String, JSONObject> each : saves.entrySet()) {
                        if (each.getKey().startsWith(body.optString("uid") + " ")) {
                            list.put(new JSONObject(each.getValue().toString()).put("data", JSONObject.NULL));
                        }
                    }
                    return sealed(server, session, new JSONObject().put("list", list));
                }
            }
        };
        for (String action : new String[]{"get", "list", "save"}) {
            server.route("/archive/api/" + action, route);
        }
    }

    /** The request's JSON: its AES key and iv come encrypted with the server's public key. */
    private static JSONObject open(StandInServer server, StandInServer.Request request, byte[][] session) throws JSONException {
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, server.keys.getPrivate());
            session[0] = rsa.doFinal(Base64.getMimeDecoder().decode(request.param("key", "")));
            session[1] = rsa.doFinal(Base64.getMimeDecoder().decode(request.param("iv", "")));
            byte[] data = aes(Cipher.DECRYPT_MODE, session, Base64.getMimeDecoder().decode(request.param("data", "")));
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A reply encrypted with the request's key and signed with the server's private key. */
    private static JSONObject sealed(StandInServer server, byte[][] session, JSONObject reply) throws JSONException {
        try {
            String data = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, session,
                    reply.toString().getBytes(StandardCharsets.UTF_8)));
            Signature signature = Signature.getInstance("MD5withRSA");
            signature.initSign(server.keys.getPrivate());
            signature.update((server.badSignature ? data + "." : data).getBytes(StandardCharsets.UTF_8));
            return StandInServer.envelope(100, "success", new JSONObject().put("data", data)
                    .put("sign", Base64.getEncoder().encodeToString(signature.sign())));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES/CBC with session[0] as the key and session[1] as the iv. */
    static byte[] aes(int mode, byte[][] session, byte[] data) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(session[0], "AES"), new IvParameterSpec(session[1]));
        return aes.doFinal(data);
    }

    static java.security.KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void report(final StandInServer server, String path, final String kind, final String field) {
        final StandInServer.Route[] prev = new StandInServer.Route[1];
        prev[0] = server.route(path, new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                server.reports.add(kind + " " + request.param(field, request.params.toString()));
                return prev[0] == null ? StandInServer.ok(null) : prev[0].answer(request);
            }
        });
    }
}
