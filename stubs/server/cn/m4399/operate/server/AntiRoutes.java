// Stand-in for the operator's servers: the endpoints of anti-addiction, real-name, authentication and face verification.
package cn.m4399.operate.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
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
                // The launch config's anti-addiction secret and the health dialog's texts and buttons.
                JSONObject answer = (JSONObject) conf.answer(request);
                JSONObject config = answer.optJSONObject("result");
                if (config != null && config.has("fcm") && config.has("health")) {
                    config.getJSONObject("fcm").put("secret", server.fcmSecret).put("underage_retry_times", 0);
                    config.getJSONObject("health").put("switch", 1).put("config", new JSONObject()
                            .put("title", "健康系统").put("content", "防沉迷系统暂时无法连接，请稍后重试")
                            .put("buttons", new JSONArray().put(button("重试", "retry")).put(button("退出游戏", "kill_process"))));
                }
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
        final StandInServer.Route label = server.route("/openapiv2/label-index.html", null);
        server.route("/openapiv2/label-index.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                return anti.label(request, label);
            }
        });
        server.route("/openapiv2/oauth-realname.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                return anti.realName(request);
            }
        });
        server.route("/openapiv2/flex-index.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                return anti.authentication(request);
            }
        });
        StandInServer.Route page = new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) {
                return "<html><body><form method=\"post\"><input name=\"value\"><button>提交</button></form></body></html>";
            }
        };
        server.route("/auth/idcard.html", page);
        server.route("/auth/phone.html", page);
        server.route("/openapiv2/faceDetect-index.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                return anti.faceStatus(request);
            }
        });
        server.route("/facedetector/index.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                return anti.faceStart(request);
            }
        });
        server.route("/facedetector/index-result.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) {
                String uid = request.param("uid", "");
                if (!server.faceChecks.containsKey(uid)) {
                    return StandInServer.envelope(201, "已验证", null);
                }
                if ("1".equals(request.param("isSuccess", "0"))) {
                    server.faceChecks.remove(uid);
                }
                return StandInServer.ok(null);
            }
        });
        server.route("/online/heartbeat", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                JSONObject answer = anti.heartbeat(request);
                // Down, it answers as an overloaded gateway does: a page, no JSON.
                return answer == null ? "<html><body>502 Bad Gateway</body></html>" : anti.sign(answer);
            }
        });
    }

    /** The real-name windows; other keys are the account helper's. */
    private Object label(StandInServer.Request request, StandInServer.Route prev) throws JSONException {
        String key = request.param("key", "");
        if (key.equals("sdk_smrz_window_v2")) {
            return StandInServer.ok(popup(3, "实名认证", "", button("提交", "commit"))
                    .put("tips", "根据国家规定，游戏用户需要进行实名认证").put("label_name", "姓名").put("label_idcard", "身份证号")
                    .put("input_name_placeholder", "请输入真实姓名").put("input_idcard_placeholder", "请输入身份证号")
                    .put("close_button", button("关闭", "pop_back")));
        } else if (key.equals("sdk_smrz_window_ok")) {
            return StandInServer.ok(new JSONObject().put("title", "温馨提示")
                    .put("under_age_tip", "你填写的身份信息未满 18 周岁，将受到防沉迷限制，确认提交吗？")
                    .put("btn_ok", button("确认提交", "commit")).put("btn_cancel", button("返回修改", "cancel")));
        }
        return prev == null ? null : prev.answer(request);
    }

    /** Checks a real name and ID number (as the SDK encodes them) and marks the user verified. */
    private JSONObject realName(StandInServer.Request request) throws JSONException {
        JSONObject user = server.sessions.get(request.param("state", ""));
        if (user == null) {
            return StandInServer.envelope(99, "登录已失效，请重新登录", null);
        }
        String name = decode("zExv8", request.param("real_name", ""));
        String id = decode("UPaGq", request.param("id_serial", ""));
        if (name.length() < 2) {
            return StandInServer.envelope(501, "请输入真实姓名", null);
        } else if (!validId(id)) {
            return StandInServer.envelope(502, "身份证号码格式错误", null);
        }
        user.put("id_checked", true).put("id_checked_real", true).put("idcard_state", 1);
        int birth = Integer.parseInt(id.substring(6, 14));
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()));
        if (today - birth < 180000) {
            server.minors.put(user.optString("uid"), server.minorLimit);
        }
        return StandInServer.ok(new JSONObject().put("id_info", new JSONObject().put("idcard_state", 1)
                .put("id_checked_real", true).put("idcard_editable", false).put("validateState", 1)));
    }

    /** The authentication a user still owes: a real name, a bound phone, both (in turn), or none (status 1). */
    private JSONObject authentication(StandInServer.Request request) throws JSONException {
        JSONObject user = server.sessions.get(request.param("state", ""));
        if (user == null) {
            return StandInServer.envelope(99, "登录已失效，请重新登录", null);
        }
        JSONArray steps = new JSONArray();
        if (!user.optBoolean("id_checked")) {
            steps.put(new JSONObject().put("type", "idcard").put("value", server.url("/auth/idcard.html")));
        }
        if (user.optInt("phone_bound") != 1) {
            steps.put(new JSONObject().put("type", "phone").put("value", server.url("/auth/phone.html")));
        }
        if (steps.length() == 0) {
            return StandInServer.ok(new JSONObject().put("status", 1));
        }
        return StandInServer.ok(new JSONObject().put("status", 0).put("config", new JSONObject()
                .put("title", "账号认证").put("content", "为了你的账号安全，请先完成认证").put("btn_x", button("关闭", "close"))
                .put("buttons", new JSONArray().put(button("去认证", "link").put("url", steps)))));
    }

    /** The face verification popup of a status (success, fail, limit, maintain). */
    private JSONObject faceStatus(StandInServer.Request request) throws JSONException {
        JSONObject user = server.sessions.get(request.param("state", ""));
        if (user == null) {
            return StandInServer.envelope(99, "登录已失效，请重新登录", null);
        }
        String status = request.param("key", "");
        JSONObject popup = status.equals("success")
                ? popup(7, "人脸识别成功", "验证通过，祝你游戏愉快", button("进入游戏", "fv_exit_popup"))
                : popup(7, "人脸识别未通过", "请本人重新进行人脸识别",
                button("重新识别", "face_detect").put("order_no", "fv" + user.optString("uid")), button("退出游戏", "exit_game"));
        return StandInServer.ok(popup.put("icon", status.equals("success") ? "face_detect_success" : "face_detect_fail"));
    }

    /** Starts a face verification: the face SDK's input for the user's order (its face id fails for a face that does not match). */
    private JSONObject faceStart(StandInServer.Request request) throws JSONException {
        String uid = request.param("uid", "");
        Boolean match = server.faceChecks.get(uid);
        if (match == null) {
            return StandInServer.envelope(201, "已验证", new JSONObject().put("isSuccess", 1));
        }
        String order = request.param("orderNo", "");
        return StandInServer.ok(new JSONObject().put("faceId", (match ? "face" : "fail") + order)
                .put("agreementNo", order).put("openApiAppId", request.param("appid", "")).put("openApiAppVersion", "1.0.0")
                .put("openApiNonce", md5(order + uid).substring(0, 16)).put("openApiUserId", uid)
                .put("openApiSign", md5(order + uid + server.fcmSecret)).put("verifyMode", "GRADE").put("keyLicence", "licence"));
    }

    /** The reverse of the SDK's ApiClient.encodeParam: URL-safe base64, then XOR with the key. */
    static String decode(String key, String value) {
        byte[] v = Base64.getUrlDecoder().decode(value);
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < v.length; i++) {
            v[i] ^= k[i % k.length];
        }
        return new String(v, StandardCharsets.UTF_8);
    }

    /** An 18-digit ID number: a date of birth and the ISO 7064 mod 11-2 check character. */
    static boolean validId(String id) {
        if (!id.matches("[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[0-9Xx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private boolean adult(JSONObject user) {
        return user.optBoolean("id_checked") && !server.minors.containsKey(user.optString("uid"));
    }

    private JSONObject heartbeat(StandInServer.Request request) throws JSONException {
        if (server.heartbeatDown) {
            return null;
        }
        String uid = request.param("uid", "");
        JSONObject user = null;
        synchronized (server.sessions) {
            for (JSONObject session : server.sessions.values()) {
                if (session.optString("uid").equals(uid)
                        && session.optString("access_token").equals(request.param("access_token", ""))) {
                    user = session;
                }
            }
        }
        if (user == null) {
            return StandInServer.envelope(401, "登录已失效", new JSONObject());
        }
        if (server.faceChecks.containsKey(uid)) {
            // A face verification is due before play goes on.
            JSONObject face = popup(7, "人脸识别验证", "为保障账号安全，请本人进行人脸识别",
                    button("开始验证", "face_detect").put("order_no", "fv" + uid), button("切换账号", "switch_account"));
            return StandInServer.envelope(201, "需要人脸识别", new JSONObject().put("pop_config", new JSONArray().put(face.put("icon", "face_detect"))));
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
                return StandInServer.envelope(402, "token 已失效", new JSONObject());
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
            JSONObject moment = new JSONObject().put("type", 2).put("moment", remaining / 2)
                    .put("content", "你今日的游戏时间即将用完");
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

    /** With a secret set, signs the answer: md5 of its text and the secret in braces, as the last field. */
    JSONObject sign(JSONObject answer) throws JSONException {
        return server.fcmSecret.isEmpty() ? answer : answer.put("sign", md5(answer + "{" + server.fcmSecret + "}"));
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
