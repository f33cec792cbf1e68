/*
 * Holds the signed-in account fields: parse fills them from a login response, and persist saves
 * them through SerializableStore. isSuccess treats status 200 or 100 as success, and isValid
 * requires a non-empty uid and state. clear wipes the account and persists it at once, and toUser
 * turns the model into the public UserInfo.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.UserInfo;
import cn.m4399.operate.SerializableStore;
import cn.m4399.operate.ResponseParser;

import java.io.Serializable;

import org.json.JSONObject;

@Keep
public class UserModel implements Serializable, ResponseParser {
    public static final long serialVersionUID = 8627285752132208436L;

    public static final String KEY_CLOUD_EXT = "key_cloud_ext";
    public static final String KEY_LOGIN_TYPE = "key_login_type";

    public String state = "";
    public String code = "";
    public String name = "";
    public String nick = "";
    public String uid = "";
    public String phone = "";
    /**
     * Defaults to "0", and parse and clear reset it to "0"; only setServer gives it another value.
     */
    public String server = "0";
    public String avatar = "";
    public String accessToken = "";
    public String accountType = "";
    public String greeting = "";
    public int phoneBound;

    /**
     * Filled from id_checked and reset by clear, but neither toString nor toUser exposes it.
     */
    boolean idChecked;
    public boolean idCheckedReal;
    public int idCardState;

    public String vipQq = "";
    public String vipQqName = "";

    public boolean idCardEditable;

    public int validateState;

    /**
     * Null until parse or clear sets it. parse takes it from the level key inside the vip_info
     * object, or "" when that object is absent.
     */
    public String level;

    /**
     * 会员信息
     */
    public String vipInfo = "";

    /**
     * Updates only the in-memory fields; call persist to save them.
     */
    public void change(int idCardState, boolean idCheckedReal, boolean idCardEditable,
                       int validateState) {
        this.idCardState = idCardState;
        this.idCheckedReal = idCheckedReal;
        this.idCardEditable = idCardEditable;
        this.validateState = validateState;
    }

    /**
     * Leaves phoneBound, idCheckedReal and idCardState unchanged, then writes the cleared model to
     * storage before returning it for chaining.
     */
    public UserModel clear() {
        this.state = "";
        this.code = "";
        this.name = "";
        this.nick = "";
        this.uid = "";
        this.phone = "";
        this.server = "0";
        this.avatar = "";
        this.greeting = "";
        this.accessToken = "";
        this.accountType = "";

        this.idCardEditable = false;
        this.validateState = 0;

        this.vipQq = "";
        this.vipQqName = "";
        this.level = "";
        this.vipInfo = "";

        this.idChecked = false;

        this.persist();
        return this;
    }

    /**
     * Only the status is checked, and content is ignored.
     */
    @Override
    public boolean isSuccess(int status, JSONObject content) {
        return status == 200 || status == 100;
    }

    /**
     * A new or cleared model is invalid, since both fields start empty.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(this.uid) && !TextUtils.isEmpty(this.state);
    }

    @Override
    public void parse(JSONObject responseJson) {
        // state and code keep their current values when their keys are absent. The other fields
        // are overwritten and fall back to empty, false or 0, or to -1 for phone_bound.
        this.state = responseJson.optString("state", this.state);
        this.code = responseJson.optString("code", this.code);
        // isNull is true for a missing key or a JSON null, so {"username":"a"} gives nick "a".
        this.nick = responseJson.isNull("nick") ?
                responseJson.optString("username", "") : responseJson.optString("nick", "");
        this.uid = responseJson.optString("uid");
        this.phone = responseJson.optString("bindedphone", "");
        this.name = responseJson.optString("username", "");
        this.avatar = responseJson.optString("avatar_middle", "");
        this.greeting = responseJson.optString("hello", "");
        this.accessToken = responseJson.optString("access_token", "");
        this.accountType = responseJson.optString("account_type");
        this.phoneBound = responseJson.optInt("phone_bound", -1);
        this.idChecked = responseJson.optBoolean("id_checked", false);
        this.idCheckedReal = responseJson.optBoolean("id_checked_real", false);
        this.idCardState = responseJson.optInt("idcard_state");
        this.idCardEditable = responseJson.optBoolean("idcard_editable");
        this.validateState = responseJson.optInt("validateState");

        this.vipQq = responseJson.optString("vip_qq", "");
        this.vipQqName = responseJson.optString("vip_qq_name", "");

        this.server = "0";

        final JSONObject vipJson = responseJson.optJSONObject("vip_info");
        // vip_info is read twice: as an object for level, and by optString as text. So vipInfo
        // holds the object's JSON text, e.g. {"level":"3"}, or "" when vip_info is absent.
        this.level = vipJson == null ? "" : vipJson.optString("level");
        this.vipInfo = responseJson.optString("vip_info", "");
    }

    public void persist() {
        SerializableStore.save(this);
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Omits idChecked and vipInfo.
     */
    @Override
    @NonNull
    public String toString() {
        return "UserModel{" +
                "state='" + state + '\'' +
                ", code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", nick='" + nick + '\'' +
                ", uid='" + uid + '\'' +
                ", phone='" + phone + '\'' +
                ", server='" + server + '\'' +
                ", avatar='" + avatar + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", accountType='" + accountType + '\'' +
                ", greeting='" + greeting + '\'' +
                ", phoneBound=" + phoneBound +
                ", idCheckedReal=" + idCheckedReal +
                ", idCardState=" + idCardState +
                ", vipQq='" + vipQq + '\'' +
                ", vipQqName='" + vipQqName + '\'' +
                ", idCardEditable=" + idCardEditable +
                ", validateState=" + validateState +
                ", level=" + level +
                '}';
    }

    /**
     * Reports idCardState as -1 when real-name is disabled. Requires the launch config to be loaded,
     * since getLaunchInfo() is dereferenced.
     */
    public UserInfo toUser() {
        return new UserInfo(
                this.uid, this.name, this.nick, this.state, this.phone,
                this.idCheckedReal, SdkCore.getInstance().getLaunchInfo().fcm.switched ? this.idCardState : -1,
                this.idCardEditable
        );
    }
}
