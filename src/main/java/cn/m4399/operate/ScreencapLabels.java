package cn.m4399.operate;

import org.json.JSONObject;

import java.util.Map;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

/**
 * Screen-recording labels: the video editor's tips, and the shortest video the game box takes with
 * the tip shown for a shorter one.
 */
public class ScreencapLabels {

    /**
     * Loads the label `screencap`. The callback gets the tips on success and a failed result
     * otherwise.
     */
    public static void loadTips(final ResponseCallback<ScreencapTips> callback) {
        final Map<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("key", "screencap");

        ApiRequest.post()
                .setUrl("https://m.api.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeAsyncTyped(ScreencapTips.class, callback);
    }

    public static class ScreencapTips implements ResponseParser {
        public String videoEditTips;
        /**
         * In seconds.
         */
        public int videoShareTime;
        public String videoShareTips;

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            return body.optInt("code") == 200 && !body.isNull("result");
        }

        @Override
        public void parse(JSONObject result) {
            videoEditTips = result.optString("video_edit_tips");
            videoShareTime = result.optInt("video_share_time");
            videoShareTips = result.optString("video_share_tips");
        }
    }
}
