/*
 * Sends a statistics beacon: sendStat issues a GET carrying the current time in milliseconds, the
 * SDK version, fixed project and platform values, the game key, the caller's mark and the pay
 * environment value as udid. The request runs through executeSilently with no callback.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

public class DujiaTracker {
    public static final String CDKEY_YXH = "dujia-cdkey-yxh";
    public static final String ACTIVITY_WAP = "dujia-activity-wap";
    public static final String UPDATE_WAP = "dujia-update-wap";
    public static final String ACTIVITY_YXH = "dujia-activity-yxh";
    public static final String UPDATE_INSIDE_DOWNLOAD = "dujia-update-inside-download";
    public static final String UPDATE_YXH_ACTION = "dujia-update-yxh-action";
    public static final String CDKEY_JH = "dujia-cdkey-jh";
    public static final String UPDATE_YXH_LABEL = "dujia-update-yxh-label";
    public static final String UPDATE_YXH_WAP_URL_NULL = "dujia-update-yxh-wap_url_null";
    public static final String UPDATE_INSIDE_INSTALL = "dujia-update-inside-install";
    public static final String UPDATE_GAME = "dujia-update-game";

    public static void sendStat(String mark) {
        // getAccountCallback must return non-null, or the call fails before any request is built;
        // the result of the request is never seen by the caller.
        ApiRequest.get()
                .setUrl("https://sdk-tj.stats.example/c.jpg")
                .addParam("time", String.valueOf(System.currentTimeMillis()))
                .addParam("sdk_version", SdkCore.getVersion())
                .addParam("project", "dujia")
                .addParam("game_key", OperateSdk4.getInstance().getAccountCallback().getGameKey())
                .addParam("mark", mark)
                .addParam("udid", SdkCore.getInstance().getPayEnvironment())
                .addParam("platform", "android")
                .executeSilently();
    }
}
