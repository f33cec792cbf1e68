/*
 * Posts the saved request pairs plus the current user's state to two endpoints: one fetches a
 * notice, parsed into Notice, and one closes a notice by id. fetchNotice runs asynchronously with
 * a typed callback, while sendCloseNotice makes a synchronous post on a new thread and ignores the
 * response.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 *
 * Fetches and closes complaint notices.
 */
class ComplaintNotice {
    private static final String URL_NOTICE = "https://m.sdkapi.example/openapiv2/complaint-notice.html";
    private static final String URL_CLOSE_NOTICE = "https://m.sdkapi.example/openapiv2/complaint-closeNotice.html";

    /**
     * Close a notice on a background thread.
     *
     * @param id notice id
     */
    static void sendCloseNotice(final int id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The returned map is written to directly; state and the notice id as decimal text
                // are added on top of the saved pairs.
                Map<String, String> params = SdkCore.getInstance().getSavedPair();
                params.put("state", SdkCore.getInstance().getUser().state);
                params.put("nid", String.valueOf(id));
                ApiRequest.post().setUrl(URL_CLOSE_NOTICE)
                    .addBodyParams(params)
                    .executeSync();
            }
        }).start();
    }

    /**
     * Fetch a notice for the current user.
     *
     * @param callback callback
     */
    static void fetchNotice(final ResponseCallback<Notice> callback) {
        Map<String, String> data = SdkCore.getInstance().getSavedPair();
        data.put("state", SdkCore.getInstance().getUser().state);
        ApiRequest.post()
                .setUrl(URL_NOTICE).addBodyParams(data)
                .executeAsyncTyped(Notice.class, callback);
    }

    /**
     * Notice
     */
    static class Notice implements ResponseParser {
        int id;         // notice identifier
        String title;   // notice title
        String content; // notice content

        @Override
        public boolean isSuccess(int rc, JSONObject json) {
            // Success needs a body code of 200 and a non-null result; the response code rc is not
            // used.
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            // Missing fields fall back to 0 and empty strings through optInt and optString.
            id = json.optInt("id");
            title = json.optString("title");
            content = json.optString("content");
        }
    }
}
