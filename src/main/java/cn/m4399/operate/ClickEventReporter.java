package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.support.network.ApiRequest;

/**
 * Posts click and page events to the statistics click_url of the config, together with the device
 * and user fields of getSavedPair. Nothing is sent before the config has a click URL, and no
 * result is reported back.
 */
public class ClickEventReporter {

    public static void reportClick(int id) {
        reportEvent(id, null);
    }

    /**
     * @param data JSON text with the event's details, or null.
     */
    public static void reportEvent(int id, String data) {
        ConfigModel config = SdkCore.getInstance().getLaunchInfo();
        if (config == null || config.statistics == null || TextUtils.isEmpty(config.statistics.clickUrl)) {
            return;
        }
        Params<String, String> params = SdkCore.getInstance().getSavedPair().with("id", String.valueOf(id));
        if (data != null) {
            params.put("data", data);
        }
        ApiRequest.post().setUrl(config.statistics.clickUrl).addBodyParams(params).executeSilently();
    }

    /**
     * Events forwarded by the web pages' JS bridges.
     */
    public static void dispatchEvent(int id, String data) {
        reportEvent(id, data);
    }
}
