/*
 * Turns a configuration response into typed, per-module settings objects. parse stores the
 * response object as rawConfig, and isSuccess decides beforehand whether that response is usable.
 * parseModules then builds every module section from two sources. Most sections take their on/off
 * flag from the object passed to parseModules and their detail fields from the same key in
 * rawConfig. Missing keys fall back to empty strings, zero or per-field defaults rather than
 * failing. parse is meant to run before parseModules; if it has not, each detail field keeps its
 * default while the flags are still read.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.GameCenterLauncher;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResponseParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the parsed sections as public mutable fields. Each call to parseModules or parsePrompt
 * replaces them with new objects, so readers should not cache a section across a re-parse.
 */
public class ConfigModel implements ResponseParser {
    public BasicConfig basic;
    public AssistConfig assist;
    public GameBoxConfig gameBox;
    /**
     * Not read from the response: parseModules fills it from the game key that the account
     * callback reports.
     */
    public String appId;
    public DuJiaConfig dujia;
    public StatisticsConfig statistics;
    public MaintainConfig maintain;
    /**
     * The response handed to parse, kept as-is and read only when parseModules runs. It stays null
     * until parse is called, and optObject turns that null into an empty object so the sections
     * still build.
     */
    private JSONObject rawConfig;
    public UpdateConfig update;
    public LoginConfig login;
    public ProtectConfig protect;
    public PayConfig pay;
    public OperateConfig operate;
    public CustomerConfig customer;
    public CouponConfig coupon;
    public FcmConfig fcm;
    public PromptConfig prompt;
    public HealthConfig health;

    public FuFeiConfig fufei;

    /**
     * Unlike the other sections this one has no on/off flag; every field comes from the "basic"
     * object in rawConfig.
     */
    public static class BasicConfig {
        public final String gameName;
        public final String gamePackage;
        public final String clientId;
        public final String runtime;
        public final int team;

        /**
         * The parameter is reassigned to the sub-object, so the field reads below look only inside
         * "basic". Absent keys give "" for strings and 0 for team.
         */
        BasicConfig(JSONObject rawConfig, String key) {
            rawConfig = optObject(rawConfig, key);
            gameName = rawConfig.optString("name");
            gamePackage = rawConfig.optString("package");
            clientId = rawConfig.optString("client_id");
            runtime = rawConfig.optString("runtime");
            team = rawConfig.optInt("team");
        }

        @NonNull
        @Override
        public String toString() {
            return "Basic{"
                    + "gameName='"
                    + gameName
                    + '\''
                    + ", gamePackage='"
                    + gamePackage
                    + '\''
                    + ", clientId='"
                    + clientId
                    + '\''
                    + ", runtime='"
                    + runtime
                    + '\''
                    + ", team='"
                    + team
                    + '\''
                    + '}';
        }
    }

    @NonNull
    private static JSONObject optObject(@Nullable JSONObject rawConfig, String key) {
        JSONObject item;
        if (null != rawConfig && (item = rawConfig.optJSONObject(key)) != null) {
            return item;
        }
        return new JSONObject();
    }

    /**
     * Shared on/off flag for the module sections, read from the object passed to parseModules
     * rather than from rawConfig. The parent object must be non-null here, because optJSONObject
     * is called on it directly without going through optObject.
     */
    private static class SwitchConfig {
        public boolean switched;

        public SwitchConfig(JSONObject rawConfig, String key) {
            rawConfig = rawConfig.optJSONObject(key);
            // True only when the sub-object exists and its "switch" is exactly 1. {"switch":1}
            // gives true; {"switch":2}, {"switch":0}, a missing key or a non-object value all give
            // false.
            switched = rawConfig != null && rawConfig.optInt("switch", 0) == 1;
        }
    }

    /**
     * Takes the flag from rawModel via the superclass and the collection settings from rawConfig
     * under the same key.
     */
    public static class StatisticsConfig extends SwitchConfig {
        public final String collectUrl;
        public final int heartbeatTime;
        public final int watcherTime;
        public final int foregroundTime;
        public final String clickUrl;

        StatisticsConfig(JSONObject rawConfig, JSONObject rawModel, String key) {
            super(rawModel, key);
            rawConfig = optObject(rawConfig, key);
            collectUrl = rawConfig.optString("collect_url");
            // The fallbacks 50, 5 and 30 apply only when the key is missing or not numeric. An
            // explicit 0 from the server is kept as 0, unlike the positive-only checks in
            // FcmConfig.
            heartbeatTime = rawConfig.optInt("heartbeat_time", 50);
            watcherTime = rawConfig.optInt("watcher_time", 5);
            foregroundTime = rawConfig.optInt("foreground_time", 30);
            clickUrl = rawConfig.optString("click_url");
        }

        @NonNull
        @Override
        public String toString() {
            return "Statistics{"
                    + "switched="
                    + switched
                    + ", collectUrl='"
                    + collectUrl
                    + '\''
                    + ", heartbeatTime="
                    + heartbeatTime
                    + ", watcherTime="
                    + watcherTime
                    + ", clickUrl="
                    + clickUrl
                    + "} "
                    + super.toString();
        }
    }

    public static class UpdateConfig extends SwitchConfig {
        public final boolean autoUpdate;

        UpdateConfig(JSONObject rawConfig, JSONObject rawModel, String key) {
            super(rawModel, key);
            rawConfig = optObject(rawConfig, key);
            // Only the value 1 turns auto update on; any other number, or no key, leaves it off.
            autoUpdate = rawConfig.optInt("auto_update", 0) == 1;
        }

        @NonNull
        @Override
        public String toString() {
            return "Update{" + "switched=" + switched + ", autoUpdate=" + autoUpdate + "} " + super.toString();
        }
    }

    public static class MaintainConfig extends SwitchConfig {
        public final boolean state;
        public final String title;
        public final String url;
        public final int duration;
        public final boolean cancelable;

        MaintainConfig(JSONObject rawConfig, JSONObject rawModel, String key) {
            super(rawModel, key);
            rawConfig = optObject(rawConfig, key);
            // state and cancelable follow the same rule as the flags: only 1 means true.
            state = rawConfig.optInt("state", 0) == 1;
            title = rawConfig.optString("title");
            url = rawConfig.optString("url");
            // Defaults to 0 when absent, so a zero duration cannot be told apart from a missing
            // one.
            duration = rawConfig.optInt("duration");
            cancelable = rawConfig.optInt("cancelable", 0) == 1;
        }

        @NonNull
        @Override
        public String toString() {
            return "Maintain{"
                    + "switched="
                    + switched
                    + ", state="
                    + state
                    + ", title='"
                    + title
                    + '\''
                    + ", url='"
                    + url
                    + '\''
                    + ", duration="
                    + duration
                    + ", cancelable="
                    + cancelable
                    + "} "
                    + super.toString();
        }
    }

    public static class LoginConfig extends SwitchConfig {
        public final boolean skipLogin;
        public final boolean authLogin;
        public final boolean onlyAuthLogin;
        public final boolean singleLogin;
        public final boolean isShowAge;
        public final String protocol;
        /**
         * Not final and left null unless "user_domain" is present as an object. If the object is
         * present but lacks "s" or "r", the matching field becomes "" instead of null.
         */
        public String userDomainS;
        public String userDomainR;

        LoginConfig(JSONObject rawConfig, JSONObject rawModel, String key) {
            super(rawModel, key);
            rawConfig = optObject(rawConfig, key);
            skipLogin = rawConfig.optInt("skip_login", 0) == 1;
            authLogin = rawConfig.optInt("auth_login", 0) == 1;
            onlyAuthLogin = rawConfig.optInt("only_auth_login", 0) == 1;
            singleLogin = rawConfig.optInt("single_login", 0) == 1;
            isShowAge = rawConfig.optInt("is_show_age", 0) == 1;
            protocol = rawConfig.optString("protocol");
            // Read through optJSONObject rather than optObject, which is why the two domain fields
            // can stay null.
            JSONObject userDomain = rawConfig.optJSONObject("user_domain");
            if (null != userDomain) {
                userDomainS = userDomain.optString("s");
                userDomainR = userDomain.optString("r");
            }
        }

        @NonNull
        @Override
        public String toString() {
            return "Login{"
                    + "switched="
                    + switched
                    + ", authLogin="
                    + authLogin
                    + ", onlyAuthLogin="
                    + onlyAuthLogin
                    + ", skipLogin="
                    + skipLogin
                    + ", isShowAge="
                    + isShowAge
                    + "} "
                    + super.toString();
        }
    }

    public static class ProtectConfig extends SwitchConfig {
        public final int everyTime;
        public final boolean kickCheckEnabled;
        public final int captchaType;

        ProtectConfig(JSONObject rawConfig, JSONObject rawModel, String key) {
            super(rawModel, key);
            rawConfig = optObject(rawConfig, key);
            everyTime = rawConfig.optInt("every_time");
            // Enabled for captcha_switch 2 or 3. Values 0 or 1, any other number, or a missing key
            // all leave it false.
            kickCheckEnabled =
                    rawConfig.optInt("captcha_switch") == 3
                            || rawConfig.optInt("captcha_switch") == 2;
            captchaType = rawConfig.optInt("captcha_type");
        }

        @NonNull
        @Override
        public String toString() {
            return "Protect{"
                    + "everyTime="
                    + everyTime
                    + ", kickCheckEnabled="
                    + kickCheckEnabled
                    + ", captchaType="
                    + captchaType
                    + "} "
                    + super.toString();
        }
    }

    public static class AssistConfig extends SwitchConfig {
        public final String enterUrl;

        AssistConfig(JSONObject rawConfig, JSONObject rawModel, String key) {
            super(rawModel, key);
            rawConfig = optObject(rawConfig, key);
            enterUrl = rawConfig.optString("enter_url");
        }

        @NonNull
        @Override
        public String toString() {
            return "Assist{" + "enterUrl='" + enterUrl + '\'' + "} " + super.toString();
        }
    }

    public static class GameBoxConfig extends SwitchConfig {
        public final int boxId;
        public final int forumsId;
        public final boolean forumsValid;
        public final int circleId;
        public final String downloadUrl;
        public final String apkDownloadUrl;
        public final String circleAction;
        public final String circleWap;
        public final String raiderAction;
        public final String raiderWap;
        public final String giftAction;
        public final String giftWap;

        GameBoxConfig(JSONObject rawConfig, JSONObject rawModel, String key) {
            super(rawModel, key);
            rawConfig = optObject(rawConfig, key);
            // Each nested object ("basic", "circle", "raiders", "gift") goes through optObject, so
            // a missing group only blanks its own fields.
            JSONObject basic = optObject(rawConfig, "basic");
            boxId = basic.optInt("box_id");
            forumsId = basic.optInt("forums_id");
            // Derived rather than read: a forums_id of 12 makes this true, while 0, a negative id
            // or a missing key make it false.
            forumsValid = forumsId > 0;
            circleId = basic.optInt("circle_id");
            downloadUrl = basic.optString("download_url");
            apkDownloadUrl = basic.optString("apk_download_url");

            JSONObject circle = optObject(rawConfig, "circle");
            circleAction = circle.optString("action");
            circleWap = circle.optString("wap");

            JSONObject raider = optObject(rawConfig, "raiders");
            raiderAction = raider.optString("action");
            raiderWap = raider.optString("wap");

            JSONObject gift = optObject(rawConfig, "gift");
            giftAction = gift.optString("action");
            giftWap = gift.optString("wap");

            // Building this section has a side effect: the "basic" group, empty if absent, is
            // passed to a newly created GameCenterLauncher. This happens every time parseModules
            // runs.
            new GameCenterLauncher().updateConfig(basic);
        }

        @NonNull
        @Override
        public String toString() {
            return "GameBox{"
                    + "boxId="
                    + boxId
                    + ", forumsId="
                    + forumsId
                    + ", circleId="
                    + circleId
                    + ", downloadUrl='"
                    + downloadUrl
                    + '\''
                    + ", apkDownloadUrl='"
                    + apkDownloadUrl
                    + '\''
                    + ", circleAction='"
                    + circleAction
                    + '\''
                    + ", circleWap='"
                    + circleWap
                    + '\''
                    + ", raiderAction='"
                    + raiderAction
                    + '\''
                    + ", raiderWap='"
                    + raiderWap
                    + '\''
                    + ", giftAction='"
                    + giftAction
                    + '\''
                    + ", giftWap='"
                    + giftWap
                    + '\''
                    + "} "
                    + super.toString();
        }
    }

    public static class PayConfig extends SwitchConfig {
        /**
         * Carries only the flag. parseModules passes the switch object here, so rawConfig is never
         * read for payments.
         */
        public PayConfig(JSONObject rawConfig, String key) {
            super(rawConfig, key);
        }

        @NonNull
        @Override
        public String toString() {
            return "Pay{" + "switched=" + switched + "} " + super.toString();
        }
    }

    public static class OperateConfig extends SwitchConfig {
        public final boolean activationCheck;
        // 分享开关
        public final boolean shareSwitch;
        // 评论开关
        public final boolean commentSwitch;

        /**
         * Each of the three flags below is true only for the value 1 in rawConfig's "operate"
         * object.
         */
        OperateConfig(JSONObject rawConfig, JSONObject rawModel, String key) {
            super(rawModel, key);
            rawConfig = optObject(rawConfig, key);
            activationCheck = rawConfig.optInt("activation_check", 0) == 1;
            shareSwitch = rawConfig.optInt("share_switch", 0) == 1;
            commentSwitch = rawConfig.optInt("comment_switch", 0) == 1;
        }

        @NonNull
        @Override
        public String toString() {
            return "Operate{"
                + "switched="
                + switched
                + ", activationCheck="
                + activationCheck
                + ", shareSwitch="
                + shareSwitch
                + ", commentSwitch="
                + commentSwitch
                + "} "
                + super.toString();
        }
    }

    public static class CustomerConfig extends SwitchConfig {
        public final String enterUrl;

        /**
         * enterUrl is "" when absent, so callers checking for a link should test for emptiness as
         * well as null.
         */
        CustomerConfig(JSONObject rawConfig, JSONObject rawModel, String key) {
            super(rawModel, key);
            rawConfig = optObject(rawConfig, key);
            enterUrl = rawConfig.optString("enter_url");
        }

        @NonNull
        @Override
        public String toString() {
            return "Customer{" + "switched=" + switched + ", enterUrl='" + enterUrl + '\'' + "} " + super.toString();
        }
    }

    public static class CouponConfig extends SwitchConfig {
        public final String myEnterUrl;
        public final String moreEnterUrl;
        public final String myEnterUrlV2;
        public final String moreEnterUrlV2;

        /**
         * The v2 URLs come from their own keys and are not derived from the v1 values. Any of the
         * four can be empty on its own.
         */
        CouponConfig(JSONObject rawConfig, JSONObject rawModel, String key) {
            super(rawModel, key);
            rawConfig = optObject(rawConfig, key);
            myEnterUrl = rawConfig.optString("my_enter_url");
            moreEnterUrl = rawConfig.optString("more_enter_url");
            myEnterUrlV2 = rawConfig.optString("my_enter_url_v2");
            moreEnterUrlV2 = rawConfig.optString("more_enter_url_v2");
        }

        @NonNull
        @Override
        public String toString() {
            return "Coupon{" + "switched=" + switched
                    + ", myEnterUrl='" + myEnterUrl + '\''
                    + ", moreEnterUrl='" + moreEnterUrl + '\''
                    + ", myEnterUrlV2='" + myEnterUrlV2 + '\''
                    + ", moreEnterUrlV2='" + moreEnterUrlV2 + '\''
                    + "} " + super.toString();
        }
    }

    /**
     * Several fields start with initializer defaults. The constructor overwrites them only for a
     * non-empty secret or a positive interval, so bad or missing input keeps those defaults.
     */
    public static class FcmConfig extends SwitchConfig {
        public final String ptId;
        public boolean doLogout;
        /**
         * Keeps its initial value unless the response supplies a non-empty secret. hasSecret
         * records which of the two cases applied.
         */
        public String secret = "{FCM_SECRET_PLACEHOLDER}";
        public boolean hasSecret;
        public int defaultInterval = 75;
        public int underageRetryInterval = 2;
        public int underageRetryTimes;

        FcmConfig(JSONObject rawConfig, JSONObject rawModel, String key) {
            super(rawModel, key);
            rawConfig = optObject(rawConfig, key);
            ptId = rawConfig.optString("ptid");
            doLogout = rawConfig.optInt("do_logout") == 1;

            String secret = rawConfig.optString("secret");
            if (!TextUtils.isEmpty(secret)) {
                // The server value is wrapped in braces, so "abc" is stored as "{abc}".
                this.secret = '{' + secret + '}';
                this.hasSecret = true;
            }

            // Only positive values replace the default. For example, 120 becomes 120, while 0, -5
            // or a missing key leave 75.
            int i = rawConfig.optInt("default_interval", 0);
            if (i > 0) {
                defaultInterval = i;
            }
            // Same positive-only rule: 3 replaces the default of 2, while 0 or a missing key keeps
            // 2.
            i = rawConfig.optInt("underage_retry_interval", 0);
            if (i > 0) {
                underageRetryInterval = i;
            }
            // No positive check here, so a missing key or 0 gives 0 retries.
            underageRetryTimes = rawConfig.optInt("underage_retry_times", 0);
        }

        @NonNull
        @Override
        public String toString() {
            return "Fcm{" + "switched=" + switched + ", ptId=" + ptId + "} " + super.toString();
        }
    }

    /**
     * Mixes the base flag, taken from rawModel, with five feature flags read from rawConfig's own
     * "switched" object. The two kinds are independent.
     */
    public static class DuJiaConfig extends SwitchConfig {
        public final static int TYPE_ONE = 1;
        public final static int TYPE_TWO = 2;
        public final static int TYPE_FOUR = 4;

        public final static int MODE_ONE = 1;
        public final static int MODE_TWO = 2;
        public final static int MODE_THREE = 3;
        public final static int MODE_FIVE = 5;

        // 活动
        // 活动开关
        public final boolean activitySwitched;
        // 活动配置
        public final List<DuJiaActivity> activityList = new ArrayList<>();

        // 激活码
        // 激活码开关
        public final boolean activateSwitched;
        // 激活码模式
        public final int activateMode;
        public final boolean activateKbSwitch;
        // 配置数据
        public final String activatePopupTitle;
        public final String activatePopupBtnText;
        public final String activatePopupBtnUrl;
        public final String activateCodeLabel;
        public final String activateTips;
        public final String activateGetCdkBtnText;
        public final String activateBtnOkText;
        public final String activateBtnOkFunc;
        public final String activateGetCdkFunc;
        public final int activateGetCdkOpenType;
        public final String activateGetCdkCircleId;
        public final String activateGetCdkForumsId;
        public final String activateGetCdkTid;

        /**
         * 激活码链接
         */
        public final String activateGetCdkUrl;

        public final int activateGetCdkGiftId;
        public final String activateGetCdkGiftUrl;
        public final int activateGetCdkActivityId;
        public final String activateGetCdkActivityUrl;

        // 礼包
        // 礼包开关
        public final boolean giftSwitched;
        // 礼包配置
        public final List<DuJiaGift> giftList = new ArrayList<>();

        // 版块
        // 版块开关
        public final boolean circleSwitched;

        // 自动更新
        // 自动更新开关
        public final boolean updateSwitched;

        /**
         * Compares against the literal 2, which equals MODE_TWO. A missing mode reads as 0, so
         * this is false by default.
         */
        public boolean isActivateModeTwo() {
            return 2 == activateMode;
        }

        /**
         * Gifts and activities are appended to lists created at construction. Each parse therefore
         * starts from empty lists on a new instance.
         */
        DuJiaConfig(JSONObject rawConfig, JSONObject rawModel, String key) {
            super(rawModel, key);
            rawConfig = optObject(rawConfig, key);
            // 礼包
            JSONArray gifts = rawConfig.optJSONArray("gift");
            // Elements that are not JSON objects are skipped. For [{...}, "x", {...}] the list
            // ends up with 2 gifts, not 3.
            if (gifts != null) {
                for (int i = 0; i < gifts.length(); i++) {
                    JSONObject item = gifts.optJSONObject(i);
                    if (item != null) {
                        giftList.add(new DuJiaGift(item));
                    }
                }
            }
            // 活动
            JSONArray activity = rawConfig.optJSONArray("activity");
            // Same skipping rule as for gifts. A missing "activity" array leaves the list empty
            // rather than null.
            if (activity != null) {
                for (int i = 0; i < activity.length(); i++) {
                    JSONObject item = activity.optJSONObject(i);
                    if (item != null) {
                        activityList.add(new DuJiaActivity(item));
                    }
                }
            }
            // 激活码
            JSONObject activate = optObject(rawConfig, "activate");
            // The activation settings form a chain of nested objects, each read through optObject,
            // so any missing level simply yields empty strings and zeros below it.
            activateMode = activate.optInt("mode");
            activateKbSwitch = activate.optInt("kb_switch", 0) == 1;

            JSONObject popup = optObject(activate, "popup");
            activatePopupTitle = popup.optString("title");

            JSONObject popupBtnOk = optObject(popup, "btn_ok");
            activatePopupBtnText = popupBtnOk.optString("name");
            // The explicit "" fallback gives the same result as plain optString for a missing key.
            activatePopupBtnUrl = popupBtnOk.optString("url", "");

            JSONObject popupInside = optObject(activate, "popup_inside");
            activateCodeLabel = popupInside.optString("code_label");
            activateTips = popupInside.optString("tips");

            // The get-code button nested under popup_inside carries its label, action, open type,
            // ids and several alternative URLs. The ids arrive as strings or ints exactly as read
            // here.
            JSONObject popupIn4399Game = optObject(popupInside, "btn_4399game");
            activateGetCdkBtnText = popupIn4399Game.optString("name");
            activateGetCdkFunc = popupIn4399Game.optString("func");
            activateGetCdkOpenType = popupIn4399Game.optInt("open_type");
            activateGetCdkCircleId = popupIn4399Game.optString("circle_id");
            activateGetCdkForumsId = popupIn4399Game.optString("forums_id");
            activateGetCdkTid = popupIn4399Game.optString("tid");
            activateGetCdkUrl = popupIn4399Game.optString("url");
            activateGetCdkActivityId = popupIn4399Game.optInt("activity_id");
            activateGetCdkActivityUrl = popupIn4399Game.optString("activity_url");
            activateGetCdkGiftId = popupIn4399Game.optInt("gift_id");
            activateGetCdkGiftUrl = popupIn4399Game.optString("gift_url");

            // This "btn_ok" sits under popup_inside and is separate from the popup's own "btn_ok"
            // read above.
            JSONObject popupInBtnOk = optObject(popupInside, "btn_ok");
            activateBtnOkText = popupInBtnOk.optString("name");
            activateBtnOkFunc = popupInBtnOk.optString("func");

            // 开关
            JSONObject switched = optObject(rawConfig, "switched");
            giftSwitched = switched.optInt("gift", 1) == 1;
            activitySwitched = switched.optInt("activity", 1) == 1;
            circleSwitched = switched.optInt("circle", 1) == 1;
            updateSwitched = switched.optInt("update", 1) == 1;
            // The server key is "active", not "activate".
            activateSwitched = switched.optInt("active", 1) == 1;
        }

        @NonNull
        @Override
        public String toString() {
            return "DuJia{" + "activitySwitched=" + activitySwitched
                    + ", activityList=" + activityList
                    + ", activateSwitched=" + activateSwitched
                    + ", activateMode=" + activateMode
                    + ", activateKbSwitch=" + activateKbSwitch
                    + ", activatePopupTitle='" + activatePopupTitle + '\''
                    + ", activatePopupBtnText='" + activatePopupBtnText + '\''
                    + ", activatePopupBtnUrl='" + activatePopupBtnUrl + '\''
                    + ", activateCodeLabel='" + activateCodeLabel + '\''
                    + ", activateTips='" + activateTips + '\''
                    + ", activateGetCdkBtnText='" + activateGetCdkBtnText + '\''
                    + ", activateGetCdkFunc='" + activateGetCdkFunc + '\''
                    + ", activateGetCdkOpenType=" + activateGetCdkOpenType
                    + ", activateGetCdkCircleId='" + activateGetCdkCircleId + '\''
                    + ", activateGetCdkForumsId='" + activateGetCdkForumsId + '\''
                    + ", activateGetCdkTid='" + activateGetCdkTid + '\''
                    + ", activateGetCdkUrl='" + activateGetCdkUrl + '\''
                    + ", activateGetCdkGiftId=" + activateGetCdkGiftId
                    + ", activateGetCdkGiftUrl='" + activateGetCdkGiftUrl + '\''
                    + ", activateGetCdkActivityId=" + activateGetCdkActivityId
                    + ", activateGetCdkActivityUrl='" + activateGetCdkActivityUrl + '\''
                    + ", activateBtnOkText='" + activateBtnOkText + '\''
                    + ", activateBtnOkFunc='" + activateBtnOkFunc + '\''
                    + ", giftSwitched=" + giftSwitched
                    + ", giftList=" + giftList
                    + ", circleSwitched=" + circleSwitched
                    + ", updateSwitched=" + updateSwitched
                    + '}';
        }
    }

    /**
     * One entry of the "activity" array. The id is kept as a string even when the server sends a
     * number.
     */
    public static class DuJiaActivity {
        public final static int TYPE_FIRST = 0;
        public final static int TYPE_SECOND = 1;

        public final String id;
        public final String url;
        public final int type;

        /**
         * Only called with non-null items, because the loop in DuJiaConfig checks each element
         * first.
         */
        DuJiaActivity(JSONObject rawConfig) {
            id = rawConfig.optString("activity_id");
            url = rawConfig.optString("activity_url");
            type = rawConfig.optInt("type");
        }

        @NonNull
        @Override
        public String toString() {
            return "DuJiaActivity{" +
                    "id='" + id + '\'' +
                    ", url='" + url + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    public static class DuJiaGift {
        public final static int TYPE_FIRST = 0;
        public final static int TYPE_SECOND = 1;

        public final String id;
        public final String url;
        public final int type;

        /**
         * Same shape as DuJiaActivity but reads the gift_-prefixed keys. It is likewise only
         * handed non-null elements.
         */
        DuJiaGift(JSONObject rawConfig) {
            id = rawConfig.optString("gift_id");
            url = rawConfig.optString("gift_url");
            type = rawConfig.optInt("type");
        }

        @NonNull
        @Override
        public String toString() {
            return "DuJiaGift{" +
                    "id='" + id + '\'' +
                    ", url='" + url + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    /**
     * title, content and buttons stay null when "config" is missing. buttons stays null without a
     * "buttons" array and is an empty array when that array has no elements.
     */
    public static class HealthConfig extends SwitchConfig {

        public final String url;
        public final int failTimes;

        public String title;
        public String content;

        public ButtonConfig[] buttons;

        HealthConfig(JSONObject rawConfig, JSONObject rawModel, String key) {
            super(rawModel, key);
            rawConfig = optObject(rawConfig, key);
            url = rawConfig.optString("url");
            failTimes = rawConfig.optInt("fail_times");
            JSONObject config = rawConfig.optJSONObject("config");
            if (null != config) {
                title = config.optString("title");
                content = config.optString("content");
                JSONArray jsonArray = config.optJSONArray("buttons");
                if (null != jsonArray) {
                    int count = jsonArray.length();
                    // Sized to the JSON array length, so each index gets its own ButtonConfig and
                    // none is left null.
                    buttons = new ButtonConfig[count];
                    for (int i = 0; i < count; i++) {
                        buttons[i] = new ButtonConfig();
                        buttons[i].load(jsonArray.optJSONObject(i));
                    }
                }
            }
        }

        public static class ButtonConfig {
            public String action;
            public String name;

            /**
             * The server's "func" key is stored as action.
             */
            private void load(JSONObject jsonObject) {
                action = jsonObject.optString("func");
                name = jsonObject.optString("name");
            }

            @NonNull
            @Override
            public String toString() {
                return "ButtonEntity{" +
                        "action='" + action + '\'' +
                        ", name='" + name + '\'' +
                        '}';
            }
        }

        @NonNull
        @Override
        public String toString() {
            return "Health{" + "switched=" + switched +
                    ", url='" + url + '\'' +
                    ", title='" + title + '\'' +
                    ", content='" + content + '\'' +
                    ", buttons=" + Arrays.toString(buttons) +
                    '}';
        }
    }

    /**
     * Independent of parse and parseModules: it reads flat keys from the given object and replaces
     * any earlier prompt.
     */
    void parsePrompt(@NonNull JSONObject jsonObject) {
        prompt = new PromptConfig(jsonObject);
    }

    /**
     * The code argument is not consulted. The result depends only on the checks configured on the
     * body: "code" must equal 200 and "result" must be non-empty.
     */
    @Override
    public boolean isSuccess(int code, JSONObject resp) {
        return new JsonChecker()
            .requireEqual(200, "code")
            .requireNonEmpty("result")
            .check(resp);
    }

    /**
     * Only keeps a reference to the response. The module sections are built later by parseModules,
     * so they stay unset until that call.
     */
    @Override
    public void parse(JSONObject resp) {
        rawConfig = resp;
    }

    /**
     * Covers most sections and the raw response, but leaves out appId, prompt, health and fufei.
     */
    @NonNull
    @Override
    public String toString() {
        return "ConfigModelNew{"
                + "basic="
                + basic
                + ", statistics="
                + statistics
                + ", update="
                + update
                + ", maintain="
                + maintain
                + ", login="
                + login
                + ", protect="
                + protect
                + ", assist="
                + assist
                + ", gamebox="
                + gameBox
                + ", pay="
                + pay
                + ", operate="
                + operate
                + ", dujia="
                + dujia
                + ", customer="
                + customer
                + ", coupon="
                + coupon
                + ", fcm="
                + fcm
                + ", rawConfig="
                + rawConfig
                + '}';
    }

    /**
     * jsonObject supplies the on/off flags and rawConfig supplies the details. An OperateSdk4
     * instance with an account callback must already be available, because appId is read from it
     * first.
     */
    void parseModules(@NonNull JSONObject jsonObject) {
        appId = OperateSdk4.getInstance().getAccountCallback().getGameKey();

        // Parse configurations of every module.
        basic = new BasicConfig(rawConfig, "basic");
        statistics = new StatisticsConfig(rawConfig, jsonObject, "statistics");
        update = new UpdateConfig(rawConfig, jsonObject, "update");
        maintain = new MaintainConfig(rawConfig, jsonObject, "maintain");
        login = new LoginConfig(rawConfig, jsonObject, "login");
        protect = new ProtectConfig(rawConfig, jsonObject, "protect");
        assist = new AssistConfig(rawConfig, jsonObject, "assist");
        gameBox = new GameBoxConfig(rawConfig, jsonObject, "gamebox");
        // pay and fufei take only their flag from jsonObject, with no detail fields from
        // rawConfig.
        pay = new PayConfig(jsonObject, "pay");
        operate = new OperateConfig(rawConfig, jsonObject, "operate");
        dujia = new DuJiaConfig(rawConfig, jsonObject, "dujia");
        customer = new CustomerConfig(rawConfig, jsonObject, "customer");
        coupon = new CouponConfig(rawConfig, jsonObject, "coupon");
        fcm = new FcmConfig(rawConfig, jsonObject, "fcm");
        // Every section is rebuilt with new objects on each call, and gameBox also passes its
        // basic settings to a GameCenterLauncher while being built.
        health = new HealthConfig(rawConfig, jsonObject, "health");
        fufei = new FuFeiConfig(jsonObject, "fufei");
    }

    /**
     * Read from top-level keys of the given object, not from a nested section, and unrelated to
     * rawConfig.
     */
    public static class PromptConfig {
        public final boolean enabled;
        public final String promptTitle;
        public final String promptMessage;
        public final String issuesUrl;

        public PromptConfig(@NonNull JSONObject jsonObject) {
            // Only 1 enables the prompt; a missing key or any other number leaves it off.
            this.enabled = jsonObject.optInt("prompt_enabled", 0) == 1;
            this.promptTitle = jsonObject.optString("prompt_title");
            this.promptMessage = jsonObject.optString("prompt_message");
            this.issuesUrl = jsonObject.optString("issues_url");
        }
    }
    /**
     * Like PayConfig, holds just the flag taken from the switch object.
     */
    public static class FuFeiConfig extends SwitchConfig {
        FuFeiConfig(JSONObject rawConfig, String key) {
            super(rawConfig, key);
        }

        @NonNull
        @Override
        public String toString() {
            return "FuFei{"
                + "switched="
                + switched
                + "} "
                + super.toString();
        }
    }
}
