/*
 * Fetches the title and address of a feedback or report page from the game URL API and hands them
 * to a caller. openComplaintPage shows a loading dialog and posts the saved parameters plus the
 * request type. When the response arrives it dismisses the dialog, forwards only successful
 * results, and shows the error message as a toast otherwise. reportViolation, and callers in other
 * classes, supply the callback that turns the parsed ComplaintInfo into a dialog or a page.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;

import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.UrlBuilder;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.extension.index.ReportViolationDialog;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ComplaintHelper {
    public static final String TYPE_COMPLAINT_ADD = "complaintAdd";
    public static final String TYPE_COMPLAINT = "complaint";
    private static final String GAME_URL_API = "https://m.operator-api.example/openapiv2/game-geturl.html";

    /**
     * 请求反馈页面的标题与地址
     *
     * @param activity      {@link Activity}
     * @param complaintType - {@link ComplaintHelper#TYPE_COMPLAINT_ADD}: 反馈详情 - {@link
     *                      ComplaintHelper#TYPE_COMPLAINT}: 举报违规
     * @param callback      {@link ResponseCallback}
     */
    public static void openComplaintPage(Activity activity, String complaintType,
                                         ResponseCallback<ComplaintInfo> callback) {
        final ProgressDialog progressDialog = new ProgressDialog(activity,
                ResourceIds.string("m4399_ope_loading"));
        progressDialog.show();
        // The saved pair is the base of the request body; the type, user state and top_bar entries
        // go on top and overwrite any keys of the same name.
        HashMap<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("type", complaintType);
        params.put("state", SdkCore.getInstance().getUser().state);
        params.put("top_bar", "1");
        ApiRequest.post()
                .setUrl(GAME_URL_API)
                .addBodyParams(params)
                .executeAsyncTyped(ComplaintInfo.class, new ResponseCallback<ComplaintInfo>() {
                    @Override
                    public void onResult(Result<ComplaintInfo> result) {
                        progressDialog.dismiss();
                        // The caller's callback runs only on success, so callers read getData
                        // without their own failure check.
                        if (result.isSuccess()) {
                            callback.onResult(result);
                        } else {
                            AppNavigator.showToastText(result.getMessage());
                        }
                    }
                });
    }

    public static void reportViolation(Activity activity, Map<String, String> params) {
        // Requests the report type, then opens the report dialog with the given params, the page
        // title and the page address with sdk_version appended as a query entry.
        openComplaintPage(activity, TYPE_COMPLAINT, new ResponseCallback<ComplaintInfo>() {
            @Override
            public void onResult(Result<ComplaintInfo> result) {
                ComplaintInfo data = result.getData();
                ReportViolationDialog dialog = new ReportViolationDialog(activity,
                        params, data.title, UrlBuilder.appendQuery(data.url,
                        "sdk_version=" + SdkCore.getVersion()));
                dialog.show();
            }
        });
    }

    public static class ComplaintInfo implements ResponseParser {

        public String title;
        public String url;

        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            // A response succeeds only when its JSON code field equals 200; a missing code reads
            // as 0 and fails.
            return json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
            // Missing fields become empty strings rather than null.
            title = json.optString("title", "");
            url = json.optString("url", "");
        }
    }
}
