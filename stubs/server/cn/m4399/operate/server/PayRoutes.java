// Stand-in for the operator's servers: the endpoints of recharge: pay config, orders, coupons and pay pages.
package cn.m4399.operate.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pay API answers at /api.php by its "ac" action; the other endpoints are pages of the
 * openapiv2 server. Orders are kept on the server ({@link StandInServer#orders}), numbered from
 * the game's mark; every order is unpaid until a test's own call puts its number or mark in
 * {@link StandInServer#paidOrders}.
 */
final class PayRoutes {
    /** The captcha every check expects. */
    static final String CAPTCHA = "4399";

    private PayRoutes() {
    }

    static void install(final StandInServer server) {
        // Init config is StandInServer's: only func=pay is answered here.
        final StandInServer.Route[] conf = new StandInServer.Route[1];
        conf[0] = server.route("/openapiv2/conf.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                if (!"pay".equals(request.param("func", ""))) {
                    return conf[0].answer(request);
                }
                return StandInServer.ok(new JSONObject().put("pay", new JSONObject()
                        .put("currency_name", "元宝").put("currency_rate", 10).put("pay_order_lifetime", 48)
                        .put("game_union", "u" + request.device.optString("GAME_KEY")).put("customer_tel", "400-000-0000")
                        .put("customer_qq", "10000").put("common_problem_url", server.url("/pay/faq.html"))
                        .put("virtual_recharge_switch", 0).put("virtual_recharge_url", server.url("/api.php"))
                        .put("coupon_select_url", server.url("/pay/coupons.html"))));
            }
        });
        server.route("/api.php", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                return api(server, request);
            }
        });
        server.route("/openapiv2/pay-index.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                JSONObject user = server.sessions.get(request.param("state", ""));
                if (user == null) {
                    return StandInServer.envelope(99, "登录已失效，请重新登录", null);
                }
                // A verified minor is stopped before paying: the popup's buttons close it.
                if (server.minors.containsKey(user.optString("uid"))) {
                    return StandInServer.envelope(11323, "未成年人充值受限", new JSONObject()
                            .put("content", "根据防沉迷规定，未成年人充值受到限制").put("tips", "")
                            .put("link", new JSONObject().put("name", "防沉迷说明")
                                    .put("url", server.url("/pay/faq.html")))
                            .put("buttons", new JSONArray()
                                    .put(new JSONObject().put("name", "取消").put("func", "exit_popup"))
                                    .put(new JSONObject().put("name", "知道了").put("func", "exit_popup"))));
                }
                return StandInServer.ok(new JSONObject().put("yun_game", server.cloudGame ? 1 : 0));
            }
        });
        server.route("/openapiv2/pay-virtualRecharge.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                return StandInServer.ok(new JSONObject().put("is_white", 0));
            }
        });
        server.route("/openapiv2/pay-couponList.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                JSONObject user = server.sessions.get(request.param("state", ""));
                int money = Integer.parseInt(request.param("money", "0"));
                JSONArray usable = new JSONArray();
                JSONArray unusable = new JSONArray();
                JSONArray own = user == null ? null : server.coupons.get(user.optString("uid"));
                for (int i = 0; own != null && i < own.length(); i++) {
                    JSONObject coupon = own.getJSONObject(i);
                    (coupon.optInt("min_recharge") <= money ? usable : unusable).put(coupon);
                }
                return StandInServer.ok(new JSONObject().put("useAbleList", usable)
                        .put("vipUseAbleList", new JSONArray()).put("unUseAbleList", unusable));
            }
        });
        server.route("/openapiv2/pay-info.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                return StandInServer.ok(new JSONObject()
                        .put("status", new JSONObject().put("config", new JSONObject()
                                .put("pay_url", server.url("/pay/receive.html"))))
                        .put("config", new JSONObject().put("level", "0"))
                        .put("pay_info", new JSONObject().put("receiver_name", "领券中心"))
                        .put("retain", new JSONObject().put("title", "确定放弃支付吗？")
                                .put("content", "订单还未完成支付，离开后需重新下单")
                                .put("negative_text", "放弃").put("positive_text", "继续支付")));
            }
        });
        server.route("/openapiv2/pay-tips.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                return StandInServer.ok(new JSONObject().put("detail", "渠道 " + request.param("channel_id", "")
                        + " 状态 " + request.param("status", "")).put("tips", new JSONArray()
                        .put("到账可能有延迟，可在充值记录中查看").put("如有疑问请联系客服")));
            }
        });
        server.route("/openapiv2/pay-followUp.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                return StandInServer.ok(new JSONObject().put("vip", new JSONObject()).put("coupon_box", new JSONObject())
                        .put("coupons", new JSONArray()));
            }
        });
        // The VIP notice: a user above level 0 hears of their level's benefits.
        server.route("/openapiv2/boxVip-notice.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                JSONObject user = server.sessions.get(request.param("state", ""));
                String level = user == null ? "0" : user.getJSONObject("vip_info").optString("level", "0");
                if ("0".equals(level)) {
                    return StandInServer.envelope(10601, "暂无会员通知", null);
                }
                return StandInServer.ok(new JSONObject().put("title", "恭喜升级 VIP" + level)
                        .put("tips", "以下会员权益已为你开启").put("content", new JSONArray()
                                .put(new JSONObject().put("title", "充值代金券").put("corner_mark", "VIP" + level)))
                        .put("button", new JSONObject().put("name", "查看权益").put("url", server.url("/pay/vip.html"))));
            }
        });
        // New-coupon popups after login: the user's coupons marked "new" (VIP ones through vipNew, the
        // first other one through getNew); a coupon is offered once.
        server.route("/openapiv2/gbcoupon-vipNew.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                JSONArray offered = newCoupons(server, request, true, Integer.MAX_VALUE);
                return offered.length() == 0 ? StandInServer.envelope(10601, "暂无新券", null)
                        : StandInServer.ok(new JSONObject().put("coupons", offered).put("config", popup("会员专属代金券")));
            }
        });
        server.route("/openapiv2/gbcoupon-getNew.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                JSONArray offered = newCoupons(server, request, false, 1);
                return offered.length() == 0 ? StandInServer.envelope(10601, "暂无新券", null)
                        : StandInServer.ok(offered.getJSONObject(0).put("config", popup("新到代金券")));
            }
        });
        // The coupon granted after a delay (the ball's prompt): the user's coupons marked "delay", told once.
        server.route("/openapiv2/coupon-delay.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                JSONObject user = server.sessions.get(request.param("state", ""));
                JSONArray own = user == null ? null : server.coupons.get(user.optString("uid"));
                JSONArray granted = new JSONArray();
                for (int i = 0; own != null && i < own.length(); i++) {
                    if (own.getJSONObject(i).optInt("delay") == 1) {
                        granted.put(own.getJSONObject(i).put("delay", 0));
                    }
                }
                return granted.length() == 0 ? StandInServer.envelope(10601, "暂无延时代金券", null)
                        : StandInServer.ok(new JSONObject().put("coupons", granted));
            }
        });
        // Labels are shared: only the pay VIP notice's cycle (seconds after a paid order) is answered here.
        final StandInServer.Route[] labels = new StandInServer.Route[1];
        labels[0] = server.route("/openapiv2/label-index.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                if ("sdk_pay_vip_notice".equals(request.param("key", ""))) {
                    return StandInServer.ok(new JSONObject().put("cycle", "2"));
                }
                return labels[0] == null ? null : labels[0].answer(request);
            }
        });
        // The pay pages: each sends the user on to the order's display address, as the real pages
        // do once the payment is made.
        StandInServer.Route page = new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) {
                String display = server.url("/api.php?ac=display&porder=" + request.param("porder", ""));
                return "<html><body><p>订单 " + request.param("porder", "") + "</p><a href=\"" + display
                        + "\">已完成支付</a></body></html>";
            }
        };
        server.route("/pay/web.html", page);
        server.route("/pay/card.html", page);
        // The coupon selector: the user's coupons; the page hands the choice to opeNativeApi.couponSelector.
        server.route("/pay/coupons.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) {
                StringBuilder page = new StringBuilder("<html><body><h3>选择代金券</h3><ul>");
                synchronized (server.coupons) {
                    for (JSONArray own : server.coupons.values()) {
                        for (int i = 0; i < own.length(); i++) {
                            page.append("<li>").append(own.optJSONObject(i).optString("name")).append("</li>");
                        }
                    }
                }
                return page.append("</ul></body></html>").toString();
            }
        });
        server.route("/pay/faq.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) {
                return "<html><body><h3>充值常见问题</h3><p>到账可能有延迟，可在充值记录中查看。</p></body></html>";
            }
        });
    }

    /** Takes up to max of the user's new coupons, VIP ones or the others; each is offered once. */
    static JSONArray newCoupons(StandInServer server, StandInServer.Request request, boolean vip, int max)
            throws JSONException {
        JSONObject user = server.sessions.get(request.param("state", ""));
        JSONArray own = user == null ? null : server.coupons.get(user.optString("uid"));
        JSONArray offered = new JSONArray();
        for (int i = 0; own != null && i < own.length() && offered.length() < max; i++) {
            JSONObject coupon = own.getJSONObject(i);
            if (coupon.optInt("new") == 1 && (coupon.optInt("vip") == 1) == vip) {
                coupon.put("new", 0);
                offered.put(new JSONObject(coupon.toString()));
            }
        }
        return offered;
    }

    private static JSONObject popup(String title) throws JSONException {
        return new JSONObject().put("title", title)
                .put("btn_ok", new JSONObject().put("name", "去使用").put("func", "close"))
                .put("btn_cancel", new JSONObject().put("name", "知道了").put("func", "close"));
    }

    /** The pay API: one endpoint, the action in "ac". */
    static Object api(StandInServer server, StandInServer.Request request) throws JSONException {
        String uid = request.param("uid", "");
        switch (request.param("ac", "")) {
            case "payconfig":
                return new JSONObject().put("code", 200).put("perm_num", 3).put("pay_config", new JSONObject()
                        .put("0", channel("游戏币", 1, "1-50000", "6,30,68"))
                        .put("77", channel("支付宝", 2, "1-50000", "6,30,68"))
                        .put("54", channel("微信", 3, "1-50000", "6,30,68"))
                        .put("126", channel("网银", 4, "1-50000", "6,30,68"))
                        .put("160", channel("骏网一卡通", 5, "10,20,30,50,100", "10,20,30,50,100")));
            case "amount":
                Integer coins = server.coins.get(uid);
                return new JSONObject().put("stat", "success")
                        .put("amount", new JSONObject().put("u_avallable_amount", coins == null ? 0 : coins));
            case "captcha":
                return captcha();
            case "checkcap":
                if (CAPTCHA.equals(request.param("captcha", ""))) {
                    server.payCaptcha = false;
                    return new JSONObject().put("stat", "success");
                }
                return new JSONObject().put("stat", "error").put("msg", "验证码错误");
            case "api":
            case "department":
            case "coupon":
                return order(server, request);
            case "display":
                JSONObject order = server.orders.get(request.param("porder", ""));
                if (order == null) {
                    return new JSONObject().put("stat", "error").put("msg", "订单不存在");
                }
                boolean paid = server.paidOrders.contains(order.getString("order"))
                        || server.paidOrders.contains(order.getString("mark"));
                return new JSONObject().put("stat", "success").put("upstat", paid ? 1 : 0)
                        .put("order_stat", paid ? "1" : "0").put("msg", paid ? "支付成功" : "订单未支付");
            default:
                return null;
        }
    }

    /** Creates an order from the request: numbered after the game's mark, so a mark is used once. */
    private static JSONObject order(StandInServer server, StandInServer.Request request) throws JSONException {
        if (!server.sessions.containsKey(request.param("state", ""))
                && !tokenKnown(server, request.param("token", ""))) {
            return new JSONObject().put("stat", "error").put("msg", "登录已失效");
        }
        if (server.payCaptcha) {
            return new JSONObject().put("stat", "request_unusual").put("msg", "请输入验证码");
        }
        // A user without a real name is sent to verify it first.
        JSONObject user = server.user(request.param("uid", ""));
        if (user != null && !user.optBoolean("id_checked", true)) {
            return new JSONObject().put("stat", "idcard_none").put("msg", "请先完成实名认证")
                    .put("data", new JSONObject().put("tips", "根据防沉迷规定，充值前需完成实名认证")
                            .put("button_num", 2).put("button1_content", "取消").put("button2_content", "去实名"));
        }
        String number = "p" + request.param("mark", "");
        if (server.orders.containsKey(number)) {
            return new JSONObject().put("stat", "mark_repeat").put("msg", "订单号重复");
        }
        JSONArray own = server.coupons.get(request.param("uid", ""));
        int held = -1;
        for (int i = 0; own != null && i < own.length(); i++) {
            held = own.getJSONObject(i).optString("id").equals(request.param("coupon_id", "")) ? i : held;
        }
        // A coupon is the user's own and fits the order: its minimum reached, its quota the whole money when it pays alone.
        int money = Integer.parseInt(request.param("pay_money", "0"));
        if (!request.param("coupon_id", "").isEmpty() && (held < 0 || own.getJSONObject(held).optInt("min_recharge") > money
                || "coupon".equals(request.param("ac", "")) && own.getJSONObject(held).optInt("quota") < money)) {
            return new JSONObject().put("stat", "error").put("msg", "代金券不可用");
        }
        String type = request.param("pay_type", "");
        JSONObject order = new JSONObject().put("order", number).put("mark", request.param("mark", ""))
                .put("pay_type", type).put("uid", request.param("uid", ""))
                .put("money", request.param("pay_money", "0")).put("coupon_id", request.param("coupon_id", ""));
        server.orders.put(number, order);
        // A coupon is used up by the order that takes it.
        if (held >= 0) {
            own.remove(held);
        }
        JSONObject answer = new JSONObject().put("stat", "success").put("order", number)
                .put("url", server.url("/pay/" + ("160".equals(type) ? "card" : "web") + ".html?porder=" + number));
        if ("77".equals(type)) {
            answer.put("params", "out_trade_no=" + number + "&total_fee=" + order.getString("money")).put("sign", number);
        }
        return answer;
    }

    /** The captcha as a PNG image: a bar for each digit, as tall as the digit (no font needed). */
    private static byte[] captcha() {
        BufferedImage image = new BufferedImage(96, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 96, 32);
        graphics.setColor(Color.BLACK);
        for (int i = 0; i < CAPTCHA.length(); i++) {
            int digit = CAPTCHA.charAt(i) - '0';
            graphics.fillRect(12 + i * 20, 30 - digit * 3, 12, digit * 3);
        }
        graphics.dispose();
        return StandInServer.png(image);
    }

    private static boolean tokenKnown(StandInServer server, String token) {
        synchronized (server.sessions) {
            for (JSONObject user : server.sessions.values()) {
                if (token.equals(user.optString("access_token"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JSONObject channel(String name, int rank, String allow, String handy) throws JSONException {
        return new JSONObject().put("sdk_name", name).put("ico_url", "").put("sdk_allow_money", allow)
                .put("sdk_hand_money", handy).put("sdk_rank", rank).put("stat", 1).put("sdk_finish_time", 6)
                .put("intro", "").put("introduction", name);
    }
}
