// Stand-in for the operator's servers: the endpoints of floating ball, user center, customer service and popups.
package cn.m4399.operate.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ShellRoutes {
    private static final String[] EXIT_TITLES = {"论坛", "礼包", "优惠券", "攻略", "活动"};

    /** A 1x1 GIF (its bytes are all ASCII, so it goes out as a page). */
    private static final StandInServer.Route GIF = new StandInServer.Route() {
        @Override
        public Object answer(StandInServer.Request request) {
            return "GIF89a\u0001\u0000\u0001\u0000\u0000\u0000\u0000,\u0000\u0000\u0000\u0000\u0001\u0000\u0001\u0000\u0000\u0002\u0002D\u0001\u0000;";
        }
    };

    private ShellRoutes() {
    }

    static void install(final StandInServer server) {
        // The pages: plain HTML that calls the SDK's JS bridges as the real pages do.
        page(server, "/assist/index.html", "用户中心", "<p id=n></p>"
                + "<button onclick=opeNativeApi.openNewWindow(JSON.stringify({title:'礼包',url:'/assist/gift.html',showNavigationBar:true}))>礼包</button>"
                + "<button onclick=opeNativeApi.serviceClick(JSON.stringify({serviceUrl:'/customer/index.html'}))>客服</button>"
                + "<button onclick=opeNativeApi.switchAccount()>切换账号</button><button onclick=opeNativeApi.logoutClick()>退出登录</button>"
                + "<button onclick=opeNativeApi.hideWindow()>返回游戏</button>",
                "document.getElementById('n').textContent=JSON.parse(opeNativeApi.user()).nick;opeNativeApi.hidePlaceholder();");
        page(server, "/assist/gift.html", "礼包", "<button onclick=opeNativeApi.closeNewWindow()>关闭</button>", "");
        page(server, "/complaint/complaint.html", "举报违规", "<p id=a></p><button onclick=CommitComplaintsSuccess.onCommitSuccess()>提交</button>",
                "document.getElementById('a').textContent=reportViolationNatives.arg();");
        page(server, "/complaint/complaintAdd.html", "反馈详情", "<button onclick=CommitComplaintsSuccess.onCommitSuccess()>提交</button>", "");
        server.route("/complaint/complaintList.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) {
                String id = server.unreadReply;
                return html("信息中心", id == null ? "<p>暂无消息</p>" : "<p>你的反馈 " + id + " 已有回复</p>", "");
            }
        });
        for (String path : new String[]{"/customer/index.html", "/customer/report.html"}) {
            page(server, path, "客服", "<a href=# onclick=customerService.browserByIntent('vendor.example/help.html')>帮助</a>", "");
        }
        page(server, "/coupon/my.html", "我的优惠券", "<p id=t></p>",
                "document.getElementById('t').textContent=JSON.parse(opeNativeApi.user()).gameBoxToken;");
        server.route("/openapiv2/game-reddot.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                boolean dot = server.redDot && server.user(request.param("uid", "")) != null;
                return StandInServer.ok(new JSONObject().put("result", dot));
            }
        });
        server.route("/openapiv2/recommend-cunstomrecommend.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                String title = server.recommend;
                if (title == null || !server.sessions.containsKey(request.param("state", ""))) {
                    return StandInServer.envelope(10605, "暂无推荐", null);
                }
                return StandInServer.ok(new JSONObject().put("time", String.valueOf(title.hashCode()))
                        .put("title", title).put("content", title)
                        .put("url", server.url("/assist/index.html#/gift?gamekey=" + request.param("gamekey", "")))
                        .put("enterUc", true));
            }
        });
        server.route("/openapiv2/complaint-newinformation.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                String id = server.unreadReply;
                if (id == null || !server.sessions.containsKey(request.param("state", ""))) {
                    return StandInServer.envelope(10605, "暂无新消息", null);
                }
                return StandInServer.ok(new JSONObject().put("id", id));
            }
        });
        server.route("/openapiv2/game-geturl.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                String type = request.param("type", "");
                if (!server.sessions.containsKey(request.param("state", ""))) {
                    return StandInServer.envelope(99, "登录已失效，请重新登录", null);
                }
                String title = "complaintList".equals(type) ? "信息中心" : "complaintAdd".equals(type) ? "反馈详情" : "举报违规";
                return StandInServer.ok(new JSONObject().put("title", title)
                        .put("url", server.url("/complaint/" + type + ".html?top_bar=" + request.param("top_bar", "0"))));
            }
        });
        final StandInServer.Route conf = server.route("/openapiv2/conf.html", null);
        server.route("/openapiv2/conf.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                if (!"customer".equals(request.param("func", ""))) {
                    // The game box's download prompt and tips go with its basic config.
                    Object answer = conf.answer(request);
                    JSONObject result = answer instanceof JSONObject ? ((JSONObject) answer).optJSONObject("result") : null;
                    JSONObject box = result == null ? null : result.optJSONObject("gamebox");
                    if (box != null && box.optJSONObject("basic") != null) {
                        String name = result.getJSONObject("basic").optString("name");
                        box.getJSONObject("basic").put("download", prompt("下载游戏盒", "下载", "取消"))
                                .put("upgrade", prompt("升级游戏盒", "升级", "取消"))
                                .put("tips", new JSONObject().put("game_box_down_msg_ask", "安装游戏盒，畅玩" + name)
                                        .put("game_box_game_forum_msg", "安装游戏盒，进入" + name + "论坛")
                                        .put("game_box_gift_bag_msg", "安装游戏盒，领取" + name + "礼包")
                                        .put("game_box_user_raiders_msg", "安装游戏盒，查看" + name + "攻略")
                                        .put("game_box_website_msg", "安装游戏盒，访问" + name + "官网")
                                        .put("game_box_coupon_tip", "安装游戏盒，领取优惠券")
                                        .put("game_box_login", "安装游戏盒，一键登录")
                                        .put("game_box_switch", "安装游戏盒，切换账号"));
                        if (server.boxGameId > 0) {
                            box.getJSONObject("basic").put("box_id", server.boxGameId).put("forums_id", server.boxGameId)
                                    .put("circle_id", server.boxGameId);
                            box.put("gift", new JSONObject().put("action", "com.m4399.gamecenter.action.GIFT")
                                    .put("wap", server.url("/gamebox/gift.html?id=" + server.boxGameId)));
                        }
                    }
                    return answer;
                }
                return StandInServer.ok(new JSONObject().put("customer", new JSONObject()
                        .put("enter_url", server.url("/customer/report.html"))
                        .put("config", new JSONObject().put("title", "举报").put("navigation", 1)
                                .put("orientation", 1).put("alternate_link", server.url("/customer/index.html"))
                                .put("customer_vip", 0))));
            }
        });
        final StandInServer.Route label = server.route("/openapiv2/label-index.html", null);
        server.route("/openapiv2/label-index.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                if (!"sdk_enter_default".equals(request.param("key", ""))) {
                    return label == null ? null : label.answer(request);
                }
                return StandInServer.ok(new JSONObject().put("key", "sdk_enter_default")
                        .put("fallback_args", download(server)));
            }
        });
        server.route("/openapiv2/exit-index.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                if (!server.sessions.containsKey(request.param("state", ""))) {
                    return StandInServer.envelope(99, "登录已失效，请重新登录", null);
                }
                JSONArray list = new JSONArray();
                for (String type : server.exitItems.split(",")) {
                    if (type.isEmpty()) {
                        continue;
                    }
                    String title = EXIT_TITLES[Integer.parseInt(type) - 1];
                    list.put(box(server, "m4399://" + type + "/" + request.param("state", ""))
                            .put("type", Integer.parseInt(type)).put("title", title).put("desc", "去游戏盒看" + title));
                }
                return StandInServer.ok(new JSONObject().put("title", "确定退出游戏吗？").put("empty_title", "确定退出游戏吗？")
                        .put("isEmpty", list.length() == 0 ? 1 : 0).put("list", list)
                        .put("left_button", new JSONObject().put("name", "退出游戏").put("func", ""))
                        .put("right_button", new JSONObject().put("name", "继续游戏").put("func", "")));
            }
        });
        server.route("/openapiv2/popup-image.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                if (server.popupImages.isEmpty() || !server.sessions.containsKey(request.param("state", ""))) {
                    return StandInServer.envelope(10605, "暂无弹窗", null);
                }
                JSONArray list = new JSONArray();
                for (String image : server.popupImages.split(",")) {
                    server.route("/popup/" + image + ".gif", GIF);
                    list.put(new JSONObject().put("id", image).put("image", server.url("/popup/" + image + ".gif"))
                            .put("action", new JSONObject().put("action_type", "inner_link")
                                    .put("action_args", new JSONObject().put("url", server.url("/popup/" + image + ".html")).put("title", image)
                                            .put("intent_external_trace", "popup_" + image).put("location", "popup"))));
                }
                return StandInServer.ok(new JSONObject().put("list", list));
            }
        });
    }

    static void page(StandInServer server, String path, final String title, final String body, final String script) {
        server.route(path, new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) {
                return html(title, body, script);
            }
        });
    }

    static String html(String title, String body, String script) {
        return "<html><head><meta charset=utf-8><title>" + title + "</title></head><body><h3>" + title + "</h3>"
                + body + "<script>" + script + "</script></body></html>";
    }

    /** An action that opens the game box at a link, falling back to its download prompt. */
    static JSONObject box(StandInServer server, String link) throws JSONException {
        return new JSONObject().put("action_type", "box").put("fallback_type", "download")
                .put("action_args", new JSONObject().put("action", "android.intent.action.VIEW").put("uri_data", link)
                        .put("package", "com.m4399.gamecenter").put("intent_external_trace", link).put("location", "sdk"))
                .put("fallback_args", download(server));
    }

    static JSONObject prompt(String title, String positive, String negative) throws JSONException {
        return new JSONObject().put("title", title).put("tips", title)
                .put("buttons", new JSONArray().put(new JSONObject().put("name", negative)).put(new JSONObject().put("name", positive)));
    }

    static JSONObject download(StandInServer server) throws JSONException {
        return new JSONObject().put("url", server.url("/gamebox.apk")).put("title", "下载游戏盒")
                .put("prompt", "需要先安装游戏盒，是否下载？").put("positive_text", "下载").put("negative_text", "取消")
                .put("intent_external_trace", "sdk_download").put("location", "sdk");
    }
}
