/*
 * Immutable record of one role's entry in ranking data, read from role_* keys plus rank and score.
 */
package cn.m4399.operate.api;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * 排行数据中的这条数据。
 */
public class RoleInfo {
    /**
     * 角色头像。
     */
    public final String avatar;
    /**
     * 角色 id。
     */
    public final String roleId;
    /**
     * 角色昵称。
     */
    public final String roleName;
    /**
     * 排行的序号。
     */
    public final String rank;
    /**
     * 排行分值。
     */
    public final float score;

    public RoleInfo(@NonNull JSONObject object) {
        avatar = object.optString("role_avatar");
        roleId = object.optString("role_id");
        roleName = object.optString("role_name");
        // rank stays text even when sent as a number.
        rank = object.optString("rank");
        // optDouble falls back to 0 for a missing or non-numeric score; a string like "12.5" is
        // parsed, then narrowed to float.
        score = (float) object.optDouble("score", 0);
    }
}
