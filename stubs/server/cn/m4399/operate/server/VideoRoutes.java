// Stand-in for the operator's servers: the endpoints of screen recording, sharing and comments.
package cn.m4399.operate.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;

final class VideoRoutes {
    /** The share picture: a plain 120x80 solid green PNG. */
    private static final StandInServer.Route PICTURE = new StandInServer.Route() {
        @Override
        public Object answer(StandInServer.Request request) {
            return Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAHgAAABQCAIAAABd+SbeAAAAg0lEQVR42u3QQQ0AAAgEoEtkIbuZ1RbOBxsJSE1zIApEi0a0aNEWRItGtGjRFkSLRrRo0YgWjWjRohEtGtGiRSNaNKJFi0a0aESLFo1o0YgWLRrRohEtWjSiRSNatGhEi0a0aNGIFo1o0aIRLRrRokUjWjSiRYtGtGhEixaNaNGI/mMB1245BtdPIXsAAAAASUVORK5CYII=");
        }
    };

    private VideoRoutes() {
    }

    static void install(final StandInServer server) {
        // The ffmpeg library for the caller's ABI: the one the build made. This server has no
        // signing key, so the answer carries no sign and the SDK must refuse it.
        server.route("/openapiv2/abiLoad-get.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                if (user(server, request) == null) {
                    return StandInServer.envelope(99, "登录已失效，请重新登录", null);
                }
                String type = request.param("type", "");
                if (!type.matches("[1-4]")) {
                    return StandInServer.envelope(400, "不支持的架构", null);
                }
                String md5 = md5(new File(System.getProperty("java.library.path", ""), "libffmpeg.so"));
                return StandInServer.ok(new JSONObject().put("md5", md5)
                        .put("url", server.url("/ffmpeg/ffmpeg_" + type + ".so"))
                        .put("isUpgrade", md5.equals(request.param("md5", "")) ? 0 : 1)
                        .put("time", String.valueOf(System.currentTimeMillis() / 1000)));
            }
        });
        // The texts of the screencap label: the editor's tips and the minimum length for the game box.
        final StandInServer.Route labels = server.route("/openapiv2/label-index.html", null);
        server.route("/openapiv2/label-index.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                if (!"screencap".equals(request.param("key", ""))) {
                    return labels == null ? null : labels.answer(request);
                }
                return StandInServer.ok(new JSONObject().put("video_edit_tips", "拖动两端的滑块，剪出想要的片段")
                        .put("video_share_time", server.videoShareTime)
                        .put("video_share_tips", "视频需要至少" + server.videoShareTime + "秒才能发布到游戏盒"));
            }
        });
        server.route("/openapiv2/share.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                JSONObject user = user(server, request);
                if (user == null) {
                    return StandInServer.envelope(99, "登录已失效，请重新登录", null);
                }
                String picture = "/share/" + user.optString("uid") + ".png";
                server.route(picture, PICTURE);
                return StandInServer.ok(new JSONObject()
                        .put("detail", new JSONObject()
                                .put("4399", channels("feed", "动态", "group", "群组", "pm", "私信"))
                                .put("other", channels("make", "生成图片", "qq", "QQ好友", "qzone", "QQ空间",
                                        "wxhy", "微信好友", "wxpyq", "朋友圈")))
                        .put("pic", new JSONObject()
                                .put("4399", channels("feed", "动态", "group", "群组", "pm", "私信"))
                                .put("other", channels("save", "保存图片", "qq", "QQ好友", "qzone", "QQ空间",
                                        "wxhy", "微信好友", "wxpyq", "朋友圈"))
                                .put("url", server.url(picture)))
                        .put("share", new JSONObject().put("title", "分享给好友")
                                .put("not_gamebox", "请先安装游戏盒").put("not_qq", "请先安装QQ")
                                .put("not_qq_space", "请先安装QQ空间").put("not_weixin", "请先安装微信")
                                .put("save_success", "图片已保存").put("save_fail", "图片保存失败")
                                .put("share_success", "分享成功"))
                        .put("config", ""));
            }
        });
        // The comment prompt: type 1 is the player's own request, type 2 the timed one.
        server.route("/openapiv2/comment.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                if (user(server, request) == null) {
                    return StandInServer.envelope(99, "登录已失效，请重新登录", null);
                }
                JSONObject prompt = new JSONObject().put("times", 1).put("total_times", 3).put("cycle", 600)
                        .put("content", "喜欢这款游戏吗？去游戏盒给它写条评价吧")
                        .put("btn_x", new JSONObject())
                        .put("buttons", new JSONArray()
                                .put(new JSONObject().put("name", "去游戏盒评价").put("func", "comment"))
                                .put(new JSONObject().put("name", "不再提醒").put("func", "never"))
                                .put(new JSONObject().put("name", "以后再说").put("func", "later")));
                return StandInServer.ok(new JSONObject()
                        .put("2".equals(request.param("type", "1")) ? "auto" : "manual", prompt)
                        .put("comment", new JSONObject().put("not_comment", "还没有评价哦")
                                .put("comment_success", "评价成功，感谢支持")));
            }
        });
        // Whether the player has commented: a raw {code, result, message}, result true when done.
        server.route("/openapiv2/comment-check.html", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Request request) throws JSONException {
                JSONObject user = user(server, request);
                boolean done = user != null && server.commented.contains(user.optString("uid"));
                return new JSONObject().put("code", user == null ? 99 : 200).put("result", done)
                        .put("message", done ? "已经评价过了" : "还没有评价");
            }
        });
    }

    private static JSONObject user(StandInServer server, StandInServer.Request request) {
        return server.sessions.get(request.param("state", ""));
    }

    /** Channels as {key: {name, func}}, from key/name pairs. */
    private static JSONObject channels(String... keysAndNames) throws JSONException {
        JSONObject channels = new JSONObject();
        for (int i = 0; i < keysAndNames.length; i += 2) {
            channels.put(keysAndNames[i], new JSONObject().put("name", keysAndNames[i + 1]).put("func", keysAndNames[i]));
        }
        return channels;
    }

    private static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            return "";
        }
    }
}
