/*
 * Holds the string keys that name plugin platforms and feature groups, plus one process-wide
 * holder for the parsed platform list. AdManager switches on the ad feature keys to pick a plugin
 * list. The 4399 plugin uses its platform key and the special-call key to look up its config.
 * InitManager fills the holder from sdk_config.json before init plugins run.
 */
package com.pi.plugin.interfaces.constant;

import com.pi.plugin.interfaces.bean.SdkPlatformListBean;

public final class SdkPlatform {
    public static final String IRONSOURCE = "ironsource";
    public static final String TD = "talkingdata";
    public static final String MSA = "msa";
    public static final String HUAWEI = "huawei";
    public static final String AUTO_TEST_PI = "testpi";
    public static final String AUTOTEST_WEIYAN = "testweiyan";


    //    登录
    public static final String WX = "wx";
    public static final String QQ = "qq";
    public static final String WEIBO = "weibo";
    public static final String SMS = "sms";
    public static final String TAPAD = "tapad";
    public static final String GOOGLE = "google";
    public static final String FACEBOOK = "facebook";
    public static final String FUNCTION_LOGIN = "login";

    //    广告
    public static final String CSJ = "csj";
    public static final String GDT = "gdt";
    public static final String KS = "ks";
    public static final String ADMOB = "admob";
    /**
     * The four ad feature keys double as the "adType" values that AdManager's JSON ad order must
     * use. Any other adType string is logged there as unknown.
     */
    public static final String FUNCTION_AD_SPLASH = "splash";
    public static final String FUNCTION_AD_INTERSTITIAL = "interstitial";
    public static final String FUNCTION_AD_REWARD = "reward";
    public static final String FUNCTION_AD_FULLSCREEN = "fullscreen";

    //    支付
    public static final String ALIPAY = "zfb";

    public static final String FUNCTION_PAY = "pay";

    //    分享
    public static final String CXX = "cxx";
    public static final String FUNCTION_SHARE = "share";

    //    推送
    public static final String ALIYUNPUSH = "aliyunpush";
    public static final String FUNCTION_PUSH = "push";

    //    上传日志
    public static final String JRTT_LOG = "jrtt_log";
    public static final String FUNCTION_UPLOAD = "upload";

    //    特殊接口
    public static final String FUNCTION_SPECIAL_CALL = "specialcall";

    //    自动化测试
    public static final String FUNCTION_AUTO_TEST = "autotest";

    public static final String API_CAMERA = "api_camera";

    public static final String WAY = "way";
    public static final String YC = "yc";
    public static final String QUICKSDK = "quicksdk";
    public static final String META = "meta";
    public static final String MY = "my";
    public static final String OHY = "ohy";
    public static final String BQT = "bqt";
    public static final String DW = "dw";
    public static final String MUXUE = "muxue";
    public static final String OHY_SDK = "ohy_sdk";
    public static final String TAPDB = "tapdb";
    public static final String JL = "juliang";
    public static final String PANGLE = "pangle";


    /**
     * Returned as the plugin name by the 4399 SdkInstance and SpecialCall, and used as the key to
     * find that platform's entry in the list.
     */
    public static final String Four = "4399";

    /**
     * Null until setSdkPlatformListBean is called. InitManager stores whatever JSON parsing
     * returned, which may itself be null.
     */
    private static SdkPlatformListBean sSdkPlatformListBean;

    /**
     * Callers chain lookups on this result without a null check, so they must run after
     * InitManager has been constructed.
     */
    public static SdkPlatformListBean getSdkPlatformListBean() {
        return sSdkPlatformListBean;
    }

    public static void setSdkPlatformListBean(SdkPlatformListBean sdkPlatformListBean) {
        sSdkPlatformListBean = sdkPlatformListBean;
    }
}
