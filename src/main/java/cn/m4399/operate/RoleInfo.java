/*
 * Builds a role record from a JSON object. Missing keys take the optInt and optString defaults,
 * and every field except score is fixed once read.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class RoleInfo {
    public final int serverId;
    public final String uid;
    public final String roleId;
    public final String roleName;
    public final String roleAvatar;
    /**
     * Only score is mutable, so it can be changed after parsing.
     */
    public float score;

    public RoleInfo(@NonNull JSONObject config) {
        serverId = config.optInt("server_id");
        uid = config.optString("uid");
        roleId = config.optString("role_id");
        roleName = config.optString("role_name");
        roleAvatar = config.optString("role_avatar");
        // A missing or non-numeric score counts as 0.
        score = (float) config.optDouble("score", 0);
    }
}
