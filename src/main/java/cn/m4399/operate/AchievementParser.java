/*
 * Turns an achievement response into two optional result objects: a completed/total count pair and
 * a completion record holding a formatted time and a step. A caller first checks isSuccess, then
 * calls parse. After parse, each public field stays null when its JSON section is absent.
 */
package cn.m4399.operate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import cn.m4399.operate.api.UserInfo;

public class AchievementParser implements ResponseParser {

    public UserInfo.UserPoints achievementRarity;
    public UserInfo.UserAddress userAchievement;

    @Override
    public boolean isSuccess(int state, JSONObject json) {
        // Success depends only on the status code; the JSON body is not inspected.
        return state == 200;
    }

    @Override
    public void parse(JSONObject info) {
        JSONObject rarity = info.optJSONObject("achievement_rarity");
        if (rarity != null) {
            achievementRarity = new UserInfo.UserPoints();
            achievementRarity.total = rarity.optInt("count_all");
            achievementRarity.completed = rarity.optInt("count_completed");
        }

        JSONObject achievement = info.optJSONObject("user_achievement");
        if (achievement != null) {
            userAchievement = new UserInfo.UserAddress();
            // complete_time is read as seconds, so it is scaled to milliseconds below. For
            // example, 1 becomes 1000 ms. A missing or zero value takes the else branch and yields
            // the literal "0".
            long millis = achievement.optLong("complete_time");
            int step = achievement.optInt("step");
            String date;
            if (millis != 0) {
                Date d = new Date(millis * 1000);
                // 格式化日期
                date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA).format(d);
            } else {
                date = "0";
            }
            userAchievement.time = date;
            // optInt yields 0 when step is absent, so the stored text is then "0".
            userAchievement.step = String.valueOf(step);
        }
    }
}
