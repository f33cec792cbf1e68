/*
 * Parses an anti-addiction response into public popup settings, and counts a status code of 200
 * alone as success. parse fills the token, timing and verification fields, one slot per popup type
 * from pop_config, an optional countdown table, an optional offline notice, and a map of named
 * popups. The map is built last, and then it also receives the text, image and float popups under
 * their ids. All these fields stay null, false or 0 until parse has run.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.faceverify.DialogModel;
import cn.m4399.operate.faceverify.SimplePopupConfig;

/**
 * 防沉迷弹窗。
 */
public class PopupConfig2 implements ResponseParser {
    /**
     * True only when both verify_status and idcard_status are 1 in the parsed data; a missing key
     * counts as 0.
     */
    public boolean verified;
    public String token;
    public int interval;
    public int timeRemaining;

    // 底部提示条
    public SimplePopupConfig bannerPopup;
    // 游戏弹窗
    public cn.m4399.operate.faceverify.PopupConfig noticePopup;
    // 全部弹窗
    public Map<String, Object> otherPopups;

    // 文案弹窗
    public NoticeInfo textPopup;
    // 图片弹窗
    public ImagePopup imagePopup;
    // 浮窗
    public AuthPageConfig2 floatPopup;
    // 网页弹窗
    public PopupConfig webPopup;
    // 持续顶部提示
    public PopupInfo actionPopup;

    // 倒计时临界点弹窗
    public CountdownConfig countdownConfig;

    /**
     * Holds the countdown popups by moment: momentOrder keeps moments in array order, duplicates
     * included, while moments keeps only the last popup for each moment.
     */
    public static class CountdownConfig {
        // 各配置弹窗
        public SparseArray<ImagePopup> moments = new SparseArray<>();
        // 有顺序的倒计时点
        public List<Integer> momentOrder = new ArrayList<>();

        // 解析倒计时弹窗
        private void parseCountdown(JSONArray array) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                final JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // Only type 2 entries become countdown popups; every other type is skipped.
                final int type = item.optInt("type");
                if (type != 2) {
                    continue;
                }

                // A missing moment is stored as -1, so several entries without one share that key.
                final int moment = item.optInt("moment", -1);
                final ImagePopup dialog = new ImagePopup();
                dialog.parse(item);
                momentOrder.add(moment);
                moments.put(moment, dialog);
            }
        }
    }

    // 离线弹窗
    public NoticeInfo offlinePopup;

    @Override
    public boolean isSuccess(int statusCode, JSONObject data) {
        // Success depends on the status code alone; the body is not checked.
        return statusCode == 200;
    }

    @Override
    public void parse(JSONObject data) {
        token = data.optString("token");
        interval = data.optInt("interval");
        timeRemaining = data.optInt("time_remaining");
        // 用户信息是否完善
        verified = data.optInt("verify_status", 0) == 1 && data.optInt("idcard_status", 0) == 1;

        // 弹窗配置
        final JSONArray popConfig = data.optJSONArray("pop_config");
        if (popConfig != null && popConfig.length() > 0) {
            // Each type from 1 to 7 fills one field. If a type appears twice, the later entry
            // replaces the earlier one, and unknown types are ignored.
            for (int i = 0, len = popConfig.length(); i < len; i++) {
                final JSONObject item = popConfig.optJSONObject(i);
                if (item == null) {
                    continue;
                }

                final int type = item.optInt("type");
                if (type == 1) {
                    textPopup = new NoticeInfo();
                    textPopup.parseButtons(item);
                } else if (type == 2) {
                    imagePopup = new ImagePopup();
                    imagePopup.parse(item);
                } else if (type == 3) {
                    floatPopup = new AuthPageConfig2();
                    floatPopup.parse(item);
                } else if (type == 4) {
                    webPopup = new PopupConfig();
                    webPopup.parse(item);
                } else if (type == 5) {
                    actionPopup = new PopupInfo();
                    actionPopup.parse(item);
                } else if (type == 6) {
                    bannerPopup = new SimplePopupConfig();
                    bannerPopup.parse(item);
                } else if (type == 7) {
                    noticePopup = new cn.m4399.operate.faceverify.PopupConfig();
                    noticePopup.parse(item);
                }
            }
        }

        // 倒计时临界点弹窗
        final JSONArray countdown = data.optJSONArray("countdown");
        // countdownConfig is created only for a non-empty array; otherwise it is left as it was.
        if (countdown != null && countdown.length() > 0) {
            countdownConfig = new CountdownConfig();
            countdownConfig.parseCountdown(countdown);
        }

        final JSONObject offline = data.optJSONObject("offline");
        if (offline != null) {
            final int type = offline.optInt("type");
            // Only a type 1 offline entry produces offlinePopup.
            if (type == 1) {
                offlinePopup = new NoticeInfo();
                offlinePopup.parseButtons(offline);
            }
        }

        final JSONObject other = data.optJSONObject("other_popups");
        // A new map is created on every parse, even when other_popups is absent, so after parse
        // callers can look up keys without a null check.
        otherPopups = new HashMap<>();
        if (other != null) {
            final Iterator<String> it = other.keys();
            while (it.hasNext()) {
                final String key = it.next();
                final JSONObject item = other.optJSONObject(key);
                if (item == null) {
                    // A key whose value is not a JSON object ends parse here, so the remaining
                    // keys and the id merge below are skipped.
                    return;
                }

                Object obj = null;
                // The type numbers here map to different classes than in pop_config: 1 builds a
                // ButtonConfig, 5 a NoticeInfo and 8 a DialogModel. Numbers outside 1 to 8 store
                // nothing.
                final int type = item.optInt("type");
                if (type == 1) {
                    obj = new ButtonConfig();
                    ((ButtonConfig) obj).parseButtons(item);
                } else if (type == 2) {
                    obj = new ImagePopup();
                    ((ImagePopup) obj).parse(item);
                } else if (type == 3) {
                    obj = new AuthPageConfig2();
                    ((AuthPageConfig2) obj).parse(item);
                } else if (type == 4) {
                    obj = new PopupConfig();
                    ((PopupConfig) obj).parse(item);
                } else if (type == 5) {
                    obj = new NoticeInfo();
                    ((NoticeInfo) obj).parseButtons(item);
                } else if (type == 6) {
                    obj = new SimplePopupConfig();
                    ((SimplePopupConfig) obj).parse(item);
                } else if (type == 7) {
                    obj = new cn.m4399.operate.faceverify.PopupConfig();
                    ((cn.m4399.operate.faceverify.PopupConfig) obj).parse(item);
                } else if (type == 8) {
                    obj = new DialogModel();
                    ((DialogModel) obj).parse(item);
                }

                if (obj != null) {
                    otherPopups.put(key, obj);
                }
            }
        }

        // pop_config 中带 ID 的弹窗也放入 otherPopups（不覆盖已有的）
        if (textPopup != null && !TextUtils.isEmpty(textPopup.id)) {
            // Entries from other_popups win, because a pop_config popup is added only when its id
            // is not already a key. For example, if other_popups has key "a" and textPopup.id is
            // "a", the map keeps the other_popups object. Only the text, image and float popups
            // are merged.
            if (!otherPopups.containsKey(textPopup.id)) {
                otherPopups.put(textPopup.id, textPopup);
            }
        }

        if (imagePopup != null && !TextUtils.isEmpty(imagePopup.id)) {
            if (!otherPopups.containsKey(imagePopup.id)) {
                otherPopups.put(imagePopup.id, imagePopup);
            }
        }

        if (floatPopup != null && !TextUtils.isEmpty(floatPopup.id)) {
            if (!otherPopups.containsKey(floatPopup.id)) {
                otherPopups.put(floatPopup.id, floatPopup);
            }
        }
    }
}
