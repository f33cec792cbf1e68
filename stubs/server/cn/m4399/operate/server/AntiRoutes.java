// Stand-in for the operator's servers: the endpoints of anti-addiction, real-name, authentication and face verification.
package cn.m4399.operate.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers from each user's verification state (the session's id_checked, {@link StandInServer#minors})
 * and online time ({@link StandInServer#onlineSeconds}, from the durations the heartbeats report).
 */
final class AntiRoutes {
    /** Heartbeat tokens: the uid and the online seconds the user had when the token was given. */
    private final Map<String, String> tokenUids = new HashMap<>();
    private final Map<String, Integer> tokenBases = new HashMap<>();
    private final StandInServer server;

    private AntiRoutes(StandInServer server) {
        this.server = server;
    }

    static void install(final StandInServer server) {
        final AntiRoutes anti = new AntiRoutes(server);
        final StandInServer.Route conf = server.route("/openapiv2/conf.html", null);
        server.route("/openapiv2/conf.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                JSONObject answer = (JSONObject) conf.answer(request);
                JSONObject config = answer.getJSONObject("result");
                config.getJSONObject("fcm").put("secret", server.fcmSecret).put("underage_retry_times", 0);
                config.getJSONObject("health").put("switch", 1).put("config", new JSONObject()
                        .put("title", "健康系统").put("content", "防沉迷系统暂时无法连接，请稍后重试")
                        .put("buttons", new JSONArray().put(button("重试", "retry")).put(button("退出游戏", "kill_process"))));
                return answer;
            }
        });
        server.route("/openapiv2/oauth-isAdult.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) {
                JSONObject user = server.sessions.get(request.param("state", ""));
                return user != null && anti.adult(user) ? StandInServer.ok(null) : StandInServer.envelope(201, "未成年", null);
            }
        });
        server.route("/online/heartbeat", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                return anti.sign(anti.heartbeat(request));
            }
        });
    }

    private boolean adult(JSONObject user) {
        return user.optBoolean("id_checked") && !server.minors.containsKey(user.optString("uid"));
    }

    private JSONObject heartbeat(StandInServer.Request request) throws JSONException {
        if (server.heartbeatDown) {
            return new JSONObject().put("code", 500);
        }
        String uid = request.param("uid", "");
        JSONObject user = server.user(uid);
        if (user == null || !user.optString("access_token").equals(request.param("access_token", ""))) {
            return StandInServer.envelope(401, "登录已失效", null);
        }
        if (adult(user)) {
            return StandInServer.envelope(100, "成年用户", null);
        }
        String token = request.param("token", "");
        int duration = Math.max(0, Integer.parseInt(request.param("duration", "0")));
        synchronized (this) {
            if (token.isEmpty()) {
                token = "hb" + uid + "n" + tokenUids.size();
                tokenUids.put(token, uid);
                tokenBases.put(token, online(uid));
            } else if (!uid.equals(tokenUids.get(token))) {
                return StandInServer.envelope(402, "token 已失效", null);
            }
            server.onlineSeconds.put(uid, tokenBases.get(token) + duration);
        }
        boolean verified = user.optBoolean("id_checked");
        JSONObject result = new JSONObject().put("token", token).put("interval", server.heartbeatInterval)
                .put("verify_status", verified ? 1 : 0).put("idcard_status", verified ? 1 : 0);
        if (!verified) {
            // Not yet verified: a notice that leads to the real-name window.
            JSONObject notice = popup(1, "实名认证", "根据国家规定，游戏用户需要进行实名认证",
                    button("切换账号", "switch_account"), button("去实名", "wssfxx"));
            return StandInServer.envelope(201, "未实名", result.put("pop_config", new JSONArray().put(notice)));
        }
        int remaining = server.minors.get(uid) - online(uid);
        result.put("time_remaining", Math.max(remaining, 0));
        if (remaining <= 0) {
            JSONObject notice = popup(1, "健康游戏提示", "你今日的游戏时间已用完，请注意休息",
                    button("切换账号", "switch_account"), button("退出游戏", "exit_game")).put("must", 1);
            return StandInServer.envelope(202, "游戏时间已用完", result.put("pop_config", new JSONArray().put(notice)));
        }
        if (remaining <= server.heartbeatInterval) {
            // The last interval: the SDK counts down and goes offline at the end.
            JSONObject offline = popup(1, "健康游戏提示", "你今日的游戏时间已用完，请注意休息",
                    button("退出游戏", "exit_game"));
            JSONObject moment = new JSONObject().put("type", 2).put("moment", 5 * ((remaining + 4) / 10))
                    .put("content", "你今日的游戏时间还剩不到 1 分钟");
            return StandInServer.envelope(202, "游戏时间即将用完", result.put("offline", offline)
                    .put("countdown", new JSONArray().put(moment)));
        }
        return StandInServer.ok(result);
    }

    private int online(String uid) {
        Integer seconds = server.onlineSeconds.get(uid);
        return seconds == null ? 0 : seconds;
    }

    /** A popup of the type; a notice (type 1) shows its content as the title and its tips below. */
    static JSONObject popup(int type, String title, String content, JSONObject... buttons) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject button : buttons) {
            array.put(button);
        }
        return type == 1 ? new JSONObject().put("type", type).put("content", title).put("tips", content).put("buttons", array)
                : new JSONObject().put("type", type).put("title", title).put("content", content).put("buttons", array);
    }

    static JSONObject button(String name, String func) throws JSONException {
        return new JSONObject().put("name", name).put("func", func);
    }

    /** With a secret set, signs the answer: md5 of its text and the secret, as the last field. */
    JSONObject sign(JSONObject answer) throws JSONException {
        return server.fcmSecret.isEmpty() ? answer : answer.put("sign", md5(answer.toString() + server.fcmSecret));
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
