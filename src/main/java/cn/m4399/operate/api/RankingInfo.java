/*
 * Immutable ranking entry read once from a JSON object, with each field taken from a snake_case
 * key.
 */
package cn.m4399.operate.api;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * 排行列表的单项定义。
 */
public class RankingInfo {
    /**
     * 排行榜 id。
     */
    public final String rankingId;
    /**
     * 排行榜名称。
     */
    public final String rankingName;
    /**
     * 游戏 key。
     */
    public final String gameKey;
    /**
     * 周期。
     */
    public final String interval;
    /**
     * 策略。
     */
    public final String strategy;
    /**
     * 排序策略。
     */
    public final String order;
    /**
     * 排行榜版本。
     */
    public final String version;
    /**
     * Read from the maintain key like the other fields.
     */
    public final String maintain;
    /**
     * 过期时间。
     */
    public final String expiredAt;
    /**
     * 排行榜激活时间。
     */
    public final String activatedAt;

    /**
     * optString makes every field non-null: a missing key gives an empty string, and a number is
     * kept as text, so "version":3 becomes "3".
     */
    public RankingInfo(@NonNull JSONObject object) {
        rankingId = object.optString("ranking_id");
        rankingName = object.optString("ranking_name");
        gameKey = object.optString("game_key");
        interval = object.optString("interval");
        strategy = object.optString("strategy");
        order = object.optString("order");
        version = object.optString("version");
        maintain = object.optString("maintain");
        expiredAt = object.optString("expired_at");
        activatedAt = object.optString("activated_at");
    }
}
