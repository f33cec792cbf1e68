/*
 * Asks the server about binding a phone to the signed-in user and reports the outcome through an
 * OperateErrorCallback with small integer codes. Both methods post the saved key-value pair plus
 * the user's state asynchronously and branch on the result code inside the response callback.
 * bindPhone shows a loading dialog and, on success, opens the binding page instead of calling
 * back; checkBindPhone only reports status. Failure codes are also passed to
 * AccountFacade.handleLoginError.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.ServiceLauncher;
import cn.m4399.operate.main.bindphone.BindPhoneFragment;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ProgressDialog;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.Map;

public class BindPhoneHelper {
    private static final String BIND_PHONE_TYPE = "SAFE_BIND_PHONE";
    private static final String GET_URL_API = "https://m.operate-service.example/openapiv2/oauth-geturl.html";
    private static final String USER_INFO_CHECK_URL = "https://m.operate-service.example/openapiv2/oauth-userInfoCheck.html";

    /**
     * Code 2 means already bound and 3 means the request failed; on code 200 the callback is not
     * invoked, because the flow continues in the opened page.
     */
    public static void bindPhone(final Activity activity, final OperateErrorCallback callback) {
        // A dead activity returns without showing anything and without calling the callback.
        if(!AppCheck.isActivityAlive(activity)) return;
        final ProgressDialog loading = new ProgressDialog(activity, ResourceHelper2.getResId("m4399_ope_loading"));
        loading.show();
        Map<String, String> saved = SdkCore.getInstance().getSavedPair();
        saved.put("state", SdkCore.getInstance().getUser().state);
        saved.put("type", BIND_PHONE_TYPE);
        ApiRequest.post().setUrl(GET_URL_API).addBodyParams(saved).executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                // Dismissed before branching, so the dialog closes on every outcome, including
                // errors.
                loading.dismiss();
                if (result.getCode() == 200) {
                    ServiceLauncher.builder()
                            .setFragmentClass(BindPhoneFragment.class)
                            .setEntryUrl(result.getData().getData().optString("url"))
                            .setNavigation(2)
                            .show(activity, OperateActivity.class);
                } else if (result.getCode() == 201) {
                    callback.onError(2, ResourceHelper2.getString(ResourceHelper2.getResId("m4399_ope_bind_phone_has_bound")));
                } else {
                    callback.onError(3, result.getMessage());
                    AccountFacade.handleLoginError(activity, result.getCode(), result.getMessage());
                }
            }
        });
    }

    /**
     * Unlike bindPhone this sends no type, shows no dialog and needs no activity.
     */
    public static void checkBindPhone(final OperateErrorCallback callback) {
        Map<String, String> saved = SdkCore.getInstance().getSavedPair();
        saved.put("state", SdkCore.getInstance().getUser().state);
        ApiRequest.post().setUrl(USER_INFO_CHECK_URL).addBodyParams(saved).executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                if (result.getCode() == 200) {
                    // Only the exact string "1" counts as bound; a missing field or any other
                    // value reports 0.
                    boolean isBind = "1".equals(result.getData().getData().optString("bind_phone"));
                    // The callback receives 2 for bound and 0 for not bound, so onError also
                    // carries the success path.
                    callback.onError(isBind ? 2 : 0, result.getMessage());
                } else if (result.getCode() == 606) {
                    callback.onError(6, result.getMessage());
                } else {
                    callback.onError(3, result.getMessage());
                }
                // Runs after every branch, including code 200, using the activity held by SdkCore.
                AccountFacade.handleLoginError(SdkCore.getInstance().getActivity(), result.getCode(), result.getMessage());
            }
        });
    }
}
