/*
 * Turns a response's "list" array into UserInfo entries holding achievement id, name, hidden flag,
 * target step, rarity counts and, when present, the user's progress. isSuccess accepts only code
 * 200, and parse fills the public achievements list that callers read afterwards.
 */
package cn.m4399.operate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.api.UserInfo;

public class AchievementParser2 implements ResponseParser {
    public List<UserInfo> achievements = new ArrayList<>();

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return code == 200;
    }

    @Override
    public void parse(JSONObject json) {
        JSONArray array = json.optJSONArray("list");
        // A missing or non-array "list" returns early and leaves the previous achievements list in
        // place; otherwise the list is replaced, not appended to.
        if (null == array) {
            return;
        }

        achievements = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            UserInfo ach = new UserInfo();
            try {
                // An entry that raises JSONException or is not an object is skipped, and the
                // remaining entries are still parsed.
                JSONObject obj = (JSONObject) array.get(i);
                if (null == obj) {
                    continue;
                }
                ach.id = obj.optString("achievement_id");
                ach.hidden = 0 != obj.optInt("is_hide");
                ach.targetStep = obj.optInt("target_step");

                // Rarity.
                JSONObject rarityObj = obj.optJSONObject("achievement_rarity");
                // rarity is always set, so readers need no null check; without achievement_rarity
                // its counts keep the object's defaults.
                ach.rarity = new UserInfo.UserPoints();
                if (null != rarityObj) {
                    ach.rarity.completed = rarityObj.optInt("count_completed");
                    ach.rarity.total = rarityObj.optInt("count_all");
                }

                ach.name = obj.optString("achievement_name");
                JSONObject userAchievementObj = obj.optJSONObject("user_achievement");
                // progress is only created when user_achievement is present; otherwise it stays
                // unset on the new UserInfo.
                if (null != userAchievementObj) {
                    long complete = userAchievementObj.optLong("complete_time");
                    int step = userAchievementObj.optInt("step");
                    ach.progress = new UserInfo.UserAddress();
                    String completeTime = "0";
                    // complete_time arrives in seconds and is multiplied by 1000 for Date; a zero
                    // time keeps the string "0" instead of a formatted time. The step is stored as
                    // text, so step 3 becomes "3".
                    if (0 != complete) {
                        Date date = new Date(complete * 1000);
                        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                                Locale.CHINA);
                        completeTime = format.format(date);
                    }
                    ach.progress.time = completeTime;
                    ach.progress.step = String.valueOf(step);
                }
                achievements.add(ach);
            } catch (JSONException | ClassCastException e) {
            }
        }
    }
}
