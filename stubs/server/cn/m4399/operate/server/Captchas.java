// Stand-in for the operator's captcha service: draws the slider and click puzzles (solid shapes),
// keeps each one's answer by id and checks what the SDK sends back.
package cn.m4399.operate.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.server.StandInServer.Request;
import cn.m4399.operate.server.StandInServer.Route;

import static cn.m4399.operate.server.StandInServer.envelope;

final class Captchas {
    /** The pictures' size, which the SDK scales its answers to; a piece's and a shape's side. */
    static final int W = 544, H = 306, SIDE = 60;
    private static final Color BACK = new Color(0xB3E5FC);
    private static final String[] NAMES = {"红", "绿", "蓝", "黄"};
    private static final Color[] COLORS = {Color.RED, new Color(0x2E7D32), Color.BLUE, Color.YELLOW};

    private final StandInServer server;
    private final Random random = new Random();
    /** The captcha ids passed, by the token each check gave (good for one login). */
    private final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<String, String>());

    Captchas(final StandInServer server) {
        this.server = server;
        server.route("/captcha/jigsaw-get.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                return slider();
            }
        });
        server.route("/captcha/click-get.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                return click();
            }
        });
        server.route("/captcha/jigsaw-check.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                int[] hole = server.captchas.remove(request.param("captchaId", ""));
                String v = decrypt(request.param("v", ""));
                boolean right = hole != null && v != null && Math.abs(new JSONObject(v).optInt("x", -99) - hole[0]) <= 8;
                return checked(right, request.param("captchaId", ""));
            }
        });
        server.route("/captcha/click-check.html", new Route() {
            @Override
            public Object answer(Request request) throws JSONException {
                int[] shapes = server.captchas.remove(request.param("captchaId", ""));
                JSONArray taps = new JSONObject(request.param("v", "{}")).optJSONArray("c");
                boolean right = shapes != null && taps != null && taps.length() == shapes.length / 2;
                for (int i = 0; right && i < taps.length(); i++) {
                    right = Math.abs(taps.getJSONObject(i).optInt("x") - shapes[2 * i]) <= SIDE / 2
                            && Math.abs(taps.getJSONObject(i).optInt("y") - shapes[2 * i + 1]) <= SIDE / 2;
                }
                return checked(right, request.param("captchaId", ""));
            }
        });
    }

    /** Whether a login's captcha answer carries a token that a check gave for its captcha. */
    boolean passed(String captcha) throws JSONException {
        JSONObject answer = new JSONObject(captcha);
        String id = tokens.remove(answer.optString("v_token"));
        return id != null && id.equals(answer.optString("captcha_id"));
    }

    private JSONObject checked(boolean right, String id) throws JSONException {
        if (!right) {
            return envelope(400, "验证失败", null);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, id);
        return envelope(100, "验证通过", new JSONObject().put("token", token));
    }

    /** The slider's picture, of which the SDK shows the top third (the hole), and the piece strip. */
    private JSONObject slider() throws JSONException {
        int x = 100 + random.nextInt(300);
        int y = 20 + random.nextInt(H - SIDE - 40);
        BufferedImage back = picture(W, 3 * H);
        Graphics2D g = back.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(x, y, SIDE, SIDE);
        g.dispose();
        BufferedImage piece = new BufferedImage(SIDE, H, BufferedImage.TYPE_INT_ARGB);
        g = piece.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, y, SIDE, SIDE);
        g.setColor(Color.ORANGE);
        g.fillRect(2, y + 2, SIDE - 4, SIDE - 4);
        g.dispose();
        String id = UUID.randomUUID().toString();
        server.captchas.put(id, new int[]{x});
        return envelope(100, "success", new JSONObject().put("captchaId", id).put("img", png(back)).put("img2", png(piece)));
    }

    /** The click captcha: four coloured squares in random cells of a 4x2 grid, to tap in the order its text names them. */
    private JSONObject click() throws JSONException {
        BufferedImage image = picture(W, H);
        Graphics2D g = image.createGraphics();
        int[] cells = {0, 1, 2, 3, 4, 5, 6, 7};
        int[] answer = new int[8];
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int pick = i + random.nextInt(8 - i);
            int cell = cells[pick];
            cells[pick] = cells[i];
            cells[i] = cell;
            answer[2 * i] = (cell % 4) * (W / 4) + W / 8;
            answer[2 * i + 1] = (cell / 4) * (H / 2) + H / 4;
            g.setColor(COLORS[i]);
            g.fillRect(answer[2 * i] - SIDE / 2, answer[2 * i + 1] - SIDE / 2, SIDE, SIDE);
            text.append(i > 0 ? "、" : "").append(NAMES[i]);
        }
        g.dispose();
        String id = UUID.randomUUID().toString();
        server.captchas.put(id, answer);
        return envelope(100, "success", new JSONObject().put("captchaId", id).put("img", png(image)).put("text", text));
    }

    private static BufferedImage picture(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(BACK);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    private static String png(BufferedImage image) {
        return Base64.getEncoder().encodeToString(StandInServer.png(image));
    }

    /** The slider's answer as the SDK sends it: AES/CBC with the MD5 of its key, its IV, Base64. */
    private static String decrypt(String v) {
        try {
            byte[][] key = {MessageDigest.getInstance("MD5").digest("KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8)),
                    "IV_PLACEHOLDER16".getBytes(StandardCharsets.UTF_8)};
            return new String(GameRoutes.aes(Cipher.DECRYPT_MODE, key, Base64.getMimeDecoder().decode(v)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
