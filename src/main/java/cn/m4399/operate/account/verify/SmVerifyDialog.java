/*
 * Opens a support dialog for the given scene and registers a JavaScript bridge during initData. A
 * passing result from the page becomes form parameters (rid, pass, ab_id, type "2"). These are
 * delivered as a success, and then the dialog closes without going through the overridden dismiss.
 * Every other close goes through that override and reports a cancellation with code 3. Page errors
 * only log and show a toast, so the dialog stays open.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.component.SupportDialog;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Verification page backed by a web view; the page reports its result through the
 * "SmJsInterface" JavaScript bridge.
 */
public class SmVerifyDialog extends SupportDialog {
    /**
     * Copied unchanged into the success parameters as "ab_id".
     */
    private final String abId;

    protected final ResponseCallback<FormParams> callback;

    public SmVerifyDialog(@NonNull Activity activity, String scene, String abId,
                          ResponseCallback<FormParams> callback) {
        super(activity, scene, new BaseDialog.DialogBuilder().
                setTitleRes(ResourceIds.getStringId("m4399_ope_verify_dialog_title")));

        this.abId = abId;
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Every close that goes through this override reports a cancellation, so the success path
        // must close through super.dismiss() to avoid a second, contradicting result.
        callback.onResult(new Result<FormParams>(3, false,
                ResourceIds.getStringId("m4399_ope_verify_cancelled")));
    }

    @Override
    protected void initData() {
        super.initData();

        // The base setup runs first. The page reaches this bridge through the name
        // "SmJsInterface".
        addJsInterface(new SmJsInterface(), "SmJsInterface");
    }

    @Keep
    private class SmJsInterface {
        private static final String VERIFY_TYPE = "2";

        @JavascriptInterface
        public void onError(String rid, String message) {
            // No result goes to the callback, so the dialog stays open and the user can try again.
            Logger.verbose("******> validate failed: %s, %s", rid, message);
            AppNavigator.showToastText(message);
        }

        @JavascriptInterface
        public void onSuccess(String result) {
            try {
                JSONObject obj = new JSONObject(result);
                // If "pass" is false or missing, nothing happens: there is no callback, no toast,
                // and the dialog stays open.
                if (obj.optBoolean("pass")) {
                    // Because of the check above, "pass" is always "true" here. "rid" becomes ""
                    // if the page left it out.
                    FormParams params = new FormParams().with("rid", obj.optString("rid"))
                            .with("pass", String.valueOf(obj.optBoolean("pass")))
                            .with("ab_id", abId).with("type", VERIFY_TYPE);

                    // Success is reported before the dialog closes, so the caller gets exactly one
                    // result on this path.
                    callback.onResult(new Result<FormParams>(Result.SUCCESS, params));
                    // Close without reporting a cancellation
                    SmVerifyDialog.super.dismiss();
                }
            } catch (JSONException e) {
                // Malformed JSON shows a parse-error toast and sends no result, so the dialog
                // stays open.
                e.printStackTrace();
                AppNavigator.showToast(ResourceIds.getStringId("m4399_network_error_parse"));
            }
        }
    }
}
