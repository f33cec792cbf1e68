/*
 * Headless fragment that starts an OAuth login through GameBoxOauthHelper and passes activity
 * results back to it. onCreate first checks that an account config exists and the SDK context is
 * ready; if either fails it re-initialises the SDK from whatever config exists, shows a
 * broken-state toast, reports code 5 to AccountLoginManager and closes. Otherwise it reads the
 * OAuth action from the arguments and starts the helper, whose answer arrives through
 * onActivityResult.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.AbsFragment;
import cn.m4399.operate.provider.SdkCore;

public class LoginRelayFragment extends AbsFragment {
    /**
     * Kept for the fragment's lifetime because onActivityResult hands the result to the same
     * helper that started the flow.
     */
    private final GameBoxOauthHelper wechatLogin = new GameBoxOauthHelper();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // No view is returned; the fragment only relays activity results.
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        wechatLogin.onOauthResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    protected int getLayoutId() {
        // No layout, matching the null view.
        return 0;
    }

    @Override
    protected void initViews() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OperateConfig config = OperateSdk4.getInstance().getAccountCallback();

        try {
            if (config == null || !SdkCore.getInstance().isContextReady()) {
                // Broken saved state, re-init sdk.
                if (getContext() == null) {
                    Logger.error("GameBoxFragment onCreate getContext is null");
                    return;
                }

                // The application context is used for re-init; config may be null here, which
                // gives a null app id and test mode false.
                OperateSdk2.Options options = new OperateSdk2.Options(getContext().getApplicationContext());
                options.setAppId(config == null ? null : config.getGameKey())
                        .setSdkName(SdkCore.MODULE_NAME)
                        .setSdkTag(ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_ope_init_prompt_sdk_name")))
                        .setSdkVersion(SdkCore.getVersion())
                        .setSdkBuildType("release")
                        .setAuthority("operate")
                        .setLogLevel(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        .setBuildCode(ResourceHelper2.getAnimId("m4399_ope_support_slide_in_right"))
                        .setCacheSize(ResourceHelper2.getAnimId("m4399_ope_support_slide_out_left"))
                        .setRetryCount(ResourceHelper2.getAnimId("m4399_ope_support_slide_in_left"))
                        .setThreadCount(ResourceHelper2.getAnimId("m4399_ope_support_slide_out_right"))
                        .setConnectTimeout(ResourceHelper2.getStyleId("m4399.Anim.Slide"))
                        .setTestMode(config != null && config.isCompatNotch())
                        .setUploadCrash(true);
                OperateSdk2.init(options);

                AppNavigator.showToast(ResourceHelper2.getStringId("m4399_error_broken_state"));
                // Reporting code 5 gives a waiting login caller an answer before the activity
                // closes.
                AccountLoginManager.getInstance()
                        .onAccountChecked(new Result<LoginResponse>(5,
                                false,
                                ResourceHelper2.getStringId("m4399_error_broken_state")));

                finishActivity2();
                return;
            }

            Bundle arguments = getArguments();
            // Missing arguments leave the fragment in place without starting any login or
            // reporting a result.
            if (arguments == null) {
                Logger.error("GameBoxFragment onCreate getArguments is null");
                return;
            }

            // Falls back to the default action when the key is absent.
            final String action = arguments.getString("LoginRelayFragment.KEY_ACTION_OAUTH", "com.m4399.gamecenter.action.OAUTH");
            wechatLogin.startGameBoxOauth(this, action);
        } catch (Exception e) {
            // Any exception during setup is only printed; no result is reported and the fragment
            // is not closed.
            e.printStackTrace();
        }
    }
}
