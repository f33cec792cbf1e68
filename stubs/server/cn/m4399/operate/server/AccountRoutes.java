// Stand-in for the operator's servers: the endpoints of sign-in, accounts, captchas and bind phone.
package cn.m4399.operate.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.server.StandInServer.Request;
import cn.m4399.operate.server.StandInServer.Route;

import static cn.m4399.operate.server.StandInServer.envelope;
import static cn.m4399.operate.server.StandInServer.ok;

/**
 * Accounts live in {@link StandInServer#accounts}; the web login page posts what was typed to the
 * OAuth callback, which checks it against them and signs the user in.
 */
final class AccountRoutes {
    /** The callback the SDK's login page intercepts (a host the SDK names; it fetches it itself). */
    static final String CALLBACK = "https://m.gameapi.example/openapi/oauth-callback.html";

    private AccountRoutes() {
    }

    static void install(final StandInServer server) {
        final Captchas captchas = new Captchas(server);
        chain(server, "/openapiv2/label-index.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                return label(server, request);
            }
        });
        chain(server, "/openapiv2/oauth.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                // A known session signs in again; a new login gets the web login pages.
                if (server.sessions.containsKey(request.param("state", "")) || !"1".equals(request.param("top_bar", ""))) {
                    return null;
                }
                return envelope(607, "请登录", new JSONObject()
                        .put("login_url", server.url("/openapi/login.html"))
                        .put("login_url_backup", server.url("/openapi/login-backup.html"))
                        .put("login_url_phone", server.url("/openapi/login.html?type=phone"))
                        .put("login_url_backup_phone", server.url("/openapi/login-backup.html?type=phone")));
            }
        });
        Route page = new Route() {
            @Override
            public Object answer(Request request) {
                return "<html><body><form action=\"" + CALLBACK + "\">"
                        + "<input name=\"username\" placeholder=\"用户名\"><input name=\"password\" type=\"password\">"
                        + "<button type=\"submit\">登录</button></form></body></html>";
            }
        };
        server.route("/openapi/login.html", page);
        server.route("/openapi/login-backup.html", page);
        server.route("/openapi/oauth-callback.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                String name = request.param("username", "").trim();
                JSONObject account = server.accounts.get(name);
                if (name.isEmpty()) {
                    return envelope(601, "请输入用户名", null);
                } else if (account == null || !account.getString("password").equals(request.param("password", ""))) {
                    return envelope(602, "用户名或密码错误", null);
                }
                if (server.captchaType == 1 && !smsVerified(server, request.param("captcha", "{}"))) {
                    return envelope(103, "请验证手机号", new JSONObject().put("type", 1).put("url", "")
                            .put("config", new JSONObject().put("content", "当前登录环境异常，请验证手机号")));
                } else if (server.captchaType > 1 && !captchas.passed(request.param("captcha", "{}"))) {
                    return envelope(103, "请完成安全验证", new JSONObject().put("type", 0)
                            .put("url", server.url(server.captchaType == 2 ? "/captcha/jigsaw-get.html" : "/captcha/click-get.html")));
                }
                JSONObject user = server.sessions.get(server.signIn(account.getString("uid"), name));
                JSONObject answer = envelope(100, "登录成功", user.put("phone_bound", account.has("phone") ? 1 : 0)
                        .put("hello", "欢迎回来，" + name));
                if (server.bindPhoneAtLogin && !account.has("phone")) {
                    // The login asks for a phone first: the bind page, with no skip button.
                    answer.put("connects", new JSONObject().put("event", new JSONObject().put("type", "redirect")
                            .put("title", "绑定手机").put("url", new JSONObject().put("type", "phone")
                                    .put("value", server.url("/openapi/bind-phone.html") + "#bind"))));
                }
                return answer;
            }
        });
        server.route("/openapiv2/oauth-userInfoCheck.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                JSONObject user = server.sessions.get(request.param("state", ""));
                return user == null ? envelope(606, "登录已失效，请重新登录", null)
                        : ok(new JSONObject().put("bind_phone", user.optInt("phone_bound") == 1 ? "1" : "0"));
            }
        });
        chain(server, "/openapiv2/oauth-geturl.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                JSONObject user = server.sessions.get(request.param("state", ""));
                if (!"SAFE_BIND_PHONE".equals(request.param("type", ""))) {
                    return null;
                } else if (user == null) {
                    return envelope(606, "登录已失效，请重新登录", null);
                } else if (user.optInt("phone_bound") == 1) {
                    return envelope(201, "已绑定手机", null);
                }
                return ok(new JSONObject().put("url", server.url("/openapi/bind-phone.html?state=" + user.getString("state"))));
            }
        });
        // The bind page: its form sends the phone back here; the answer's script tells the SDK's page.
        server.route("/openapi/bind-phone.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                JSONObject user = server.sessions.get(request.param("state", ""));
                String phone = request.param("phone", "");
                if (user != null && phone.matches("1[0-9]{10}")) {
                    user.put("phone_bound", 1).put("bindedphone", phone.substring(0, 3) + "****" + phone.substring(7));
                    JSONObject account = server.accounts.get(user.optString("username"));
                    if (account != null) {
                        account.put("phone", phone);
                    }
                    return "<html><body><script>bindPhoneCallback.onResult(1, '绑定成功')</script></body></html>";
                }
                return "<html><body><form><input type=\"hidden\" name=\"state\" value=\"" + request.param("state", "")
                        + "\"><input name=\"phone\" placeholder=\"手机号\">" + (phone.isEmpty() ? "" : "<p>请输入正确的手机号</p>")
                        + "<button type=\"submit\">绑定</button></form></body></html>";
            }
        });
        // Kick-off: a session signed out elsewhere is told so by the abnormal check and the reports.
        final Route[] conf = new Route[1];
        conf[0] = server.route("/openapiv2/conf.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                JSONObject answer = (JSONObject) conf[0].answer(request);
                answer.getJSONObject("result").getJSONObject("login").put("auth_login", server.gameCenterLogin > 0 ? 1 : 0)
                        .put("only_auth_login", server.gameCenterLogin > 1 ? 1 : 0);
                if (server.kickCheckSecs > 0) {
                    answer.getJSONObject("result").getJSONObject("protect").put("captcha_switch", 2)
                            .put("every_time", server.kickCheckSecs);
                }
                return answer;
            }
        });
        chain(server, "/openapiv2/oauth-abnormalCheck.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                String message = server.kicked.get(request.param("state", ""));
                return message == null ? null : envelope(105, message, new JSONObject()
                        .put("content", message).put("btn_ok", "确定").put("time", 30));
            }
        });
        chain(server, "/stats/collect.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                String message = server.kicked.get(request.param("state", ""));
                return message == null ? null : envelope(606, message, new JSONObject().put("msg", message));
            }
        });
        // A refresh token that the game center (or a carrier login) was granted signs its account in.
        server.route("/openapiv2/oauth-getinfobyrefresh.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                JSONObject grant = server.refreshTokens.get(request.param("refresh_token", ""));
                if (grant == null || grant.getLong("expires") < System.currentTimeMillis()) {
                    return envelope(603, "授权已过期，请重新登录", null);
                }
                return envelope(100, "登录成功", server.sessions.get(server.signIn(grant.getString("uid"), grant.getString("name"))));
            }
        });
        // SMS captcha: a code is "sent" to the phone (kept in smsCodes) and checked on validation.
        server.route("/openapiv2/oauth-captcha.html", new Route() {
            @Override
            public Object answer(Request request) {
                String phone = decode(request.param("phone", ""));
                if (!phone.matches("1[0-9]{10}")) {
                    return envelope(400, "手机号格式错误", null);
                }
                server.smsCodes.put(phone, String.valueOf(100000 + new java.util.Random().nextInt(900000)));
                return ok(null);
            }
        });
        server.route("/openapiv2/oauth-doPhoneValidate.html", new Route() {
            @Override
            public Object answer(Request request) {
                String code = server.smsCodes.get(decode(request.param("phone", "")));
                return code != null && code.equals(request.param("sms_code", "")) ? envelope(200, "验证成功", null)
                        : envelope(400, "验证码错误", null);
            }
        });
        // The after-login notice: the first one this user hasn't closed for good.
        chain(server, "/openapiv2/complaint-notice.html", new Route() {
            @Override
            public Object answer(Request request) {
                JSONObject user = server.sessions.get(request.param("state", ""));
                synchronized (server.notices) {
                    for (JSONObject notice : server.notices) {
                        if (user != null && !notice.optJSONObject("closed").has(user.optString("uid"))) {
                            return ok(notice);
                        }
                    }
                }
                return envelope(10605, "暂无公告", null);
            }
        });
        server.route("/openapiv2/complaint-closeNotice.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                JSONObject user = server.sessions.get(request.param("state", ""));
                int id = Integer.parseInt(request.param("nid", "0"));
                if (user == null || id < 1 || id > server.notices.size()) {
                    return envelope(400, "公告不存在", null);
                }
                server.notices.get(id - 1).getJSONObject("closed").put(user.getString("uid"), true);
                return ok(null);
            }
        });
        // One-key login: the carriers' config (DES with the key the SDK holds), and the token
        // exchange, which trusts the carrier's codes and looks the SIM's phone up in the accounts.
        server.route("/openapiv2/passport-config.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                // Each carrier's SIM is served by its own carrier SDK (CMCC's minor is "").
                String client = request.param("clientId", "");
                JSONObject config = new JSONObject()
                        .put("app", new JSONObject().put("tianyi", new JSONObject().put("appId", "ct" + request.param("appId", ""))
                                .put("secret", "cts" + client))
                                .put("unicom", new JSONObject().put("secret", "cus" + client).put("key", "cuk" + client))
                                .put("", new JSONObject().put("appId", "cm" + client).put("secret", "cms" + client)))
                        .put("provider", new JSONObject().put("telecom", new JSONArray().put("tianyi"))
                                .put("unicom", new JSONArray().put("unicom")).put("cmcc", new JSONArray().put("")));
                return envelope(100, "success", new JSONObject().put("config", des(config.toString())));
            }
        });
        Route passport = new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                if (request.param("accessCode", request.param("accessToken", "")).isEmpty()) {
                    return envelope(400, "授权无效", null);
                }
                JSONArray accounts = new JSONArray();
                String name = null;
                synchronized (server.accounts) {
                    for (String each : server.accounts.keySet()) {
                        JSONObject account = server.accounts.get(each);
                        if (server.carrierPhone != null && server.carrierPhone.equals(account.optString("phone"))) {
                            accounts.put(new JSONObject().put("uid", account.getString("uid")).put("username", each));
                            name = each;
                            if (account.getString("uid").equals(request.param("username", ""))) { // the account picked
                                accounts = new JSONArray().put(accounts.get(accounts.length() - 1));
                                break;
                            }
                        }
                    }
                }
                if (accounts.length() == 0) {
                    return envelope(400, "该手机号未注册", null);
                } else if (accounts.length() > 1) {
                    return ok(new JSONObject().put("phone", server.carrierPhone).put("accounts", accounts));
                }
                return envelope(100, "success", new JSONObject().put("uid", accounts.getJSONObject(0).getString("uid"))
                        .put("refresh_token", server.grant(name, 600)).put("registered", 1));
            }
        };
        server.route("/openapiv2/passport-tianyi.html", passport);
        server.route("/openapiv2/passport-unicom.html", passport);
        server.route("/openapiv2/passport-cmcc.html", passport);
        server.route("/openapiv2/oauth-oneKeyEnter.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                return ok(new JSONObject().put("agreement_checked", 0)
                        .put("buttons", new JSONArray().put(new JSONObject().put("name", "其他账号登录").put("url", server.url("/openapi/login.html")))
                                .put(new JSONObject().put("name", "密码登录").put("url", server.url("/openapi/login.html"))))
                        .put("privacies", new JSONArray().put(new JSONObject().put("name", "用户协议").put("url", server.url("/help/protocol.html")))));
            }
        });
        server.route("/openapiv2/oauth-out.html", new Route() {
            @Override
            public Object answer(Request request) {
                server.sessions.remove(request.param("state", ""));
                return ok(null);
            }
        });
        // The activation check: a posted code (OperateSdk4.init) against the codes set; the check at login (no code) from the state.
        server.route("/openapiv2/dujia-check.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                String code = request.params.get("code");
                if (code != null) {
                    return server.activationCodes.contains(code) ? envelope(0, "激活成功", null)
                            : envelope(10001, code.isEmpty() ? "请输入激活码" : "激活码无效", null);
                }
                return ok(new JSONObject().put("allow", server.activationAllowed).put("need_check", server.activationNeedCheck)
                        .put("config", new JSONObject().put("content", server.activationContent)
                                .put("buttons", new JSONArray().put(new JSONObject().put("name", "获取激活码").put("enter", new JSONObject()
                                        .put("action_type", "inner_link").put("action_args", new JSONObject().put("title", "获取激活码")
                                                .put("url", server.url("/activation/code.html")).put("intent_external_trace", "activation").put("location", "sdk"))))))
                        .putOpt("countdown", server.activationCountdown > 0 ? server.activationCountdown : null));
            }
        });
        ShellRoutes.page(server, "/activation/code.html", "获取激活码", "<p>激活码由游戏运营方发放</p>", "");
        server.route("/openapiv2/dujia-activated.html", new Route() {
            @Override
            public Object answer(Request request) {
                return ok(null);
            }
        });
    }

    /** Routes path to route, which hands a request it answers null to the route it replaces. */
    static void chain(StandInServer server, String path, final Route route) {
        final Route[] prev = new Route[1];
        prev[0] = server.route(path, new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                Object answer = route.answer(request);
                return answer != null || prev[0] == null ? answer : prev[0].answer(request);
            }
        });
    }

    /** A phone as the SDK sends it: XOR with its key, then URL-safe Base64. */
    static String decode(String encoded) {
        byte[] key = "TiXOU".getBytes(StandardCharsets.UTF_8);
        byte[] value;
        try {
            value = Base64.getUrlDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            return "";
        }
        for (int i = 0; i < value.length; i++) {
            value[i] ^= key[i % key.length];
        }
        return new String(value, StandardCharsets.UTF_8);
    }

    /** The one-key config as the SDK reads it: DES/CBC, its key "YOUR_KEY", a zero IV, Base64. */
    static String des(String json) {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec("YOUR_KEY".getBytes(StandardCharsets.UTF_8), "DES"),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a login's captcha answer carries the code last sent to its phone. */
    static boolean smsVerified(StandInServer server, String captcha) throws JSONException {
        JSONObject answer = new JSONObject(captcha);
        String code = server.smsCodes.get(answer.optString("phone"));
        return code != null && code.equals(answer.optString("sms_code"));
    }

    /** The labels of the account's windows by key; other keys go to the route installed before. */
    static Object label(StandInServer server, Request request) throws JSONException {
        String key = request.param("key", "");
        switch (key) {
            case "sdk_login_window":
                return ok(new JSONObject().put("title", "用户协议与隐私政策")
                        .put("content", "登录前请阅读<a href=\"" + server.url("/help/protocol.html") + "\">《用户协议》</a>")
                        .put("read", "点击同意即表示已阅读并同意")
                        .put("btn_ok", new JSONObject().put("name", "同意").put("func", "ok"))
                        .put("btn_cancel", new JSONObject().put("name", "不同意").put("func", "cancel")));
            case "sdk_third_login_swith":
                return ok(new JSONObject().put("func_switch", server.oneKeyLogin ? 1 : 0));
            case "sdk_captcha_sms":
                return ok(new JSONObject().put("tips", "验证码已发送至手机，请注意查收"));
            case "sdk_captcha_captcha":
                return ok(new JSONObject().put("tips", "请完成下方验证"));
            case "sdk_login_popup":
                return ok(new JSONObject().put("title", "提示").put("content", "登录后才能继续游戏")
                        .put("buttons", new JSONArray().put(new JSONObject().put("name", "去登录").put("func", "login"))));
            default:
                return null;
        }
    }
}
