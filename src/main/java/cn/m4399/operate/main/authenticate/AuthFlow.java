/*
 * Fetches an authentication config for the current user's state and turns it into one outcome on
 * the caller's OperateErrorCallback. States listed in skippedStates end at once with code 53.
 * Otherwise a loading dialog covers an async POST, and runStepByConfig then either reports 50,
 * shows a dialog built by DialogFactory, or reports 57. A dialog reply of 54, when its main button
 * has no action, calls start again, so the whole fetch repeats.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import androidx.annotation.Nullable;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateErrorCallback;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ProgressDialog;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.HashSet;

public class AuthFlow {
    private static final String FLEX_INDEX_URL = "https://m.api.example/openapiv2/flex-index.html";

    /**
     * Static and package-visible, so it is shared by every AuthFlow instance; start checks it
     * before any network request is made.
     */
    final static HashSet<String> skippedStates = new HashSet<>();

    /**
     * Status 50 wins even when a main button is present; with no main button and any other status,
     * the missing-config code 57 is reported.
     */
    private void runStepByConfig(final Activity activity, final AuthConfig config, final OperateErrorCallback callback) {
        if (config.status == 50) {
            reportResult(callback, 50, ResourceIds.idOf("m4399_ope_auth_logic_passed"));
        } else if (config.mainButton != null) {
            DialogFactory.createDialog(activity, config, new OperateErrorCallback() {
                @Override
                public void onError(int code, @Nullable String content) {
                    Logger.verbose("///===/// Authentication: %d, %s", code, content);
                    // Restarting refetches the config, so a dialog that keeps answering 54 loops
                    // through a fresh request each time.
                    if (code == 54 && !config.mainButton.hasAction()) {
                        start(activity, callback);
                    } else {
                        callback.onError(code, content);
                    }
                }
            }).show();
        } else {
            reportResult(callback, 57, ResourceIds.idOf("m4399_ope_auth_logic_miss_config"));
        }
    }

    /**
     * Turns the resource id into text, so callbacks get a readable message and not an id.
     */
    private void reportResult(OperateErrorCallback callback, int code, int messageId) {
        callback.onError(code, ResourceIds.textOf(messageId));
    }

    public void start(final Activity activity, final OperateErrorCallback callback) {
        // A skipped state ends the flow right away with code 53.
        String state = SdkCore.getInstance().getUser().state;
        if (skippedStates.contains(state)) {
            reportResult(callback, 53, ResourceIds.idOf("m4399_ope_auth_logic_skip"));
            return;
        }

        // The dismiss in onResult runs before either branch, so the loading dialog closes on
        // success and on failure alike.
        final ProgressDialog loading = ProgressDialog.show3(activity, ResourceIds.idOf("m4399_ope_loading"));

        ApiRequest.post()
                .setUrl(FLEX_INDEX_URL)
                .addBodyParams(SdkCore.getInstance().getSavedPair().with("state", SdkCore.getInstance().getUser().state))
                .executeAsyncTyped(AuthConfig.class, new ResponseCallback<AuthConfig>() {
                    @Override
                    public void onResult(Result<AuthConfig> r) {
                        loading.dismiss();

                        if (r.isSuccess()) {
                            runStepByConfig(activity, r.getData(), callback);
                        } else {
                            // A failed request uses the same code 57 as a missing config, carrying
                            // the request's own message.
                            callback.onError(57, r.getMessage());
                        }
                    }
                });
    }
}
