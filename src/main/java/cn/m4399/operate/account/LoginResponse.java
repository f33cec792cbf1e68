/*
 * Parses a login response in two steps that must run in order. isSuccess records code and message
 * and accepts only the listed codes. parse then branches on that stored code to fill the user, a
 * VerifyModel, a SyncUiModel or the four verification URLs. isLoggedIn, needsVerify and
 * isSyncRequired later read the same stored code.
 */
package cn.m4399.operate.account;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.account.verify.VerifyModel;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * <pre>
 * Login success:
 *    "code":100 | 200, the whole response is parsed as the user.
 *
 * Require verification:
 *    "code":102 | 10219 | 101 | 103 | 104,
 *    "message":"XXXXX",
 *    "user":{ ... },  // Optional, only read with code:101 | 102 | 10219
 *    // Only read with code:102 | 10219
 *    "config":{
 *        "title":"XXXXX",
 *        "content":"XXXXX",
 *        "account":"XXXXX",
 *        "nickname":"XXXXX",
 *        "btn_ok":{
 *           "name":"XXXXX"
 *        }
 *    }
 *
 * Web page or sms verification:
 *    "code":607 | 608,
 *    "login_url": "XXXXX",
 *    "login_url_backup": "XXXXX",
 *    "login_url_phone": "XXXXX",
 *    "login_url_backup_phone": "XXXXX",
 *    "message": "XXXXX"
 * </pre>
 */
public class LoginResponse implements ResponseParser, Serializable {
    private static final int CODE_102 = 102;
    private static final int CODE_101 = 101;
    public static final int CODE_104 = 104;
    private static final int CODE_10219 = 10219;
    private static final int CODE_103 = 103;

    int code;
    String message;
    UserModel user;
    VerifyModel verifyModel;
    SyncUiModel syncUiModel;

    /**
     * True exactly for the codes where parse builds syncUiModel.
     */
    public boolean isSyncRequired() {
        return code == CODE_102 || code == CODE_10219;
    }

    /**
     * Set only for codes 607 and 608; for any other code they stay null.
     */
    String webMainUrl, webBackupUrl, smsMainUrl, smsBackupUrl;

    @Override
    public boolean isSuccess(int errorCode, JSONObject result) {
        // A missing "code" reads as 0, which is not in the accepted set, so such a response is
        // rejected.
        code = result.optInt("code");
        message = result.optString("message");
        // Runs on every response, including ones this method goes on to reject.
        LoginBindPhone.parseConfig(result);
        return code == 200
                || code == 100
                || code == CODE_101
                || code == CODE_102
                || code == CODE_10219
                || code == CODE_103
                || code == CODE_104
                || code == 607
                || code == 608;
    }

    @Override
    public void parse(JSONObject result) {
        // These two run for every accepted code, before the code-specific branch.
        SdkCore.getInstance().getAccountWrapper().applyAssistConfig(result);
        ActionLauncher.setCloudRuntime(result);
        // user is never null after parse, even for 103, 104, 607 and 608, where it stays an
        // unparsed model.
        user = new UserModel();
        if (code == 100 || code == 200) {
            user.parse(result);
        } else if (code == CODE_101) {
            // Optional for 101.
            JSONObject userObject = result.optJSONObject("user");
            // For 101 the user object may be absent, but the verify model is still built from the
            // whole response.
            if (userObject != null) {
                user.parse(userObject);
            }
            verifyModel = new VerifyModel();
            verifyModel.parse(result, message);
        } else if (code == CODE_103 || code == CODE_104) {
            verifyModel = new VerifyModel();
            verifyModel.parse(result, message);
        } else if (code == CODE_102 || code == CODE_10219) {
            // Optional for 102/10219.
            JSONObject userObject = result.optJSONObject("user");
            if (userObject != null) {
                user.parse(userObject);
            }

            // syncUiModel is created even without "config". Its fields then stay null instead of
            // "".
            syncUiModel = new SyncUiModel();
            JSONObject config = result.optJSONObject("config");
            if (config != null) {
                syncUiModel.parse5(config);
            }
        } else if (code == 607 || code == 608) {
            // optString returns "" for a missing key, so the URLs are empty strings rather than
            // null on this path.
            webMainUrl = result.optString("login_url");
            webBackupUrl = result.optString("login_url_backup");

            smsMainUrl = result.optString("login_url_phone");
            smsBackupUrl = result.optString("login_url_backup_phone");
        }
    }

    @NonNull
    @Override
    public String toString() {
        // message is not included in this text.
        return "OauthModel{" +
                ", code=" + code +
                ", user=" + user +
                ", verifyModel=" + verifyModel +
                ", syncUiModel=" + syncUiModel +
                ", webMainUrl='" + webMainUrl + '\'' +
                ", webBackupUrl='" + webBackupUrl + '\'' +
                ", smsMainUrl='" + smsMainUrl + '\'' +
                ", smsBackupUrl='" + smsBackupUrl + '\'' +
                '}';
    }

    /**
     * Codes 102, 10219, 607 and 608 make neither this method nor needsVerify return true.
     */
    public boolean isLoggedIn() {
        return code == 100 || code == 200;
    }

    public boolean needsVerify() {
        return code == CODE_101 || code == CODE_103 || code == CODE_104;
    }

    static class SyncUiModel {
        String title;
        String content;
        String account;
        String nickname;
        String btnOkName;

        /**
         * A missing key becomes "", and only the button name has a further fallback.
         */
        void parse5(JSONObject config) {
            title = config.optString("title", "");
            content = config.optString("content", "");

            account = config.optString("account", "");
            nickname = config.optString("nickname", "");

            JSONObject ok = config.optJSONObject("btn_ok");
            if (ok != null) {
                btnOkName = ok.optString("name", "");
            }

            // Covers both a missing btn_ok object and an empty name, and falls back to the
            // localized "m4399_action_confirm" string.
            if (TextUtils.isEmpty(btnOkName)) {
                btnOkName = ResourceHelper2.getString(ResourceHelper2.getResId("m4399_action_confirm"));
            }
        }
    }
}
