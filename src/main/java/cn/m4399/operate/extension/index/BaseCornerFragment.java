/*
 * Translucent page that shows the user center web layout and closes when the shared close
 * broadcast arrives. On view creation it exposes an "accountAction" script bridge whose kickOut
 * reports a login error, and registers a receiver on the activity that finishes the page on close.
 * Tapping the root layout sends that same broadcast, so closing always travels broadcast to
 * receiver to finishActivity2. The static fullScreen flag decides translucency and padding, and
 * whether portrait entry and exit use the bottom slide animations. The receiver is unregistered in
 * onDestroy.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.UserCenterDialog;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.component.BaseTranslucentPage;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.ui.base.HtmlFragment;

import org.json.JSONObject;

/** Base page for the user center web content, closed by the shared close broadcast. */
public class BaseCornerFragment extends BaseTranslucentPage {
    /**
     * Static, so one value is shared by every instance and subclass. It is read by
     * shouldMakeTranslucent, applyPadding and both transition checks.
     */
    protected static boolean fullScreen;
    private BroadcastReceiver closeReceiver;

    /**
     * Starts OperateActivity for result, hosting the given HtmlFragment class with its URL,
     * navigation mode and title, so reqCode comes back to the caller's onActivityResult.
     */
    protected static void openDialogActivity(Activity activity,
            Class<? extends HtmlFragment> classTarget, int navigationMode, int reqCode,
            String url, String title) {
        HtmlFragment.newBuilder().setFragmentClass(classTarget).setEntryUrl(url).setNavigation(navigationMode).setTitle(title)
                .startForResult(activity, reqCode, OperateActivity.class);
    }

    private void registerCloseReceiver(Activity activity) {
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any Throwable from finishing is logged here instead of escaping onReceive.
                try {
                    finishActivity2();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        // Registered on the activity, so onDestroy must unregister it from that same activity.
        activity.registerReceiver(closeReceiver, UserCenterDialog.closeFilter());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.addJsInterface(new AccountActionJsInterface(), "accountAction");
        makeTranslucent(getActivity());
        if (getActivity() != null) {
            registerCloseReceiver(getActivity());
        }

        RelativeLayout parent =
                (RelativeLayout) findView(ResourceHelper2.getId("m4399_ope_id_rl_parent"));
        // Tapping the root does not finish directly; the broadcast comes back to this page's own
        // receiver.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWindow();
            }
        });

        UserCenterDialog.applyPadding(getActivity(), parent, fullScreen);
    }

    @Override
    protected int getLayoutId() {
        return ResourceHelper2.getResId("m4399_ope_uc_general_html");
    }

    @Override
    public void onDestroy() {
        // Clearing the field after unregistering stops a second unregister call, which Android
        // rejects for an unknown receiver.
        if (closeReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onExit() {
        super.onExit();
        // Only in portrait and not full screen, the exit uses the same bottom slide pair that
        // onActivityCreated applies on entry.
        if (getActivity() != null && OperateSdk4.getInstance().getAccountCallback().isPortrait() && !fullScreen) {
            getActivity().overridePendingTransition(
                    ResourceHelper2.getAnim("m4399_ope_dialog_slide_in_bottom"),
                    ResourceHelper2.getAnim("m4399_ope_dialog_slide_out_bottom")
            );
        }
    }

    /** Ask the host activity that executing the user center to close itself. */
    protected void closeWindow() {
        // Does nothing when detached; closing happens only through receivers of the broadcast,
        // including this page's own.
        if (getActivity() != null) {
            UserCenterDialog.sendCloseBroadcast(getActivity());
        }
    }

    @Override
    protected boolean shouldMakeTranslucent() {
        // The page is made translucent only in full-screen mode.
        return fullScreen;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The transition is overridden before super.onActivityCreated runs.
        if (getActivity() != null && OperateSdk4.getInstance().getAccountCallback().isPortrait() && !fullScreen) {
            getActivity().overridePendingTransition(
                    ResourceHelper2.getAnim("m4399_ope_dialog_slide_in_bottom"),
                    ResourceHelper2.getAnim("m4399_ope_dialog_slide_out_bottom")
            );
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Keep public static class AccountActionJsInterface {
        @JavascriptInterface public void kickOut(String jsonStr) {
            try {
                // Malformed JSON throws here and is only logged; a missing "toast" key gives an
                // empty string. The error goes to SdkCore's current activity with code 606, not to
                // this page's activity.
                JSONObject result = new JSONObject(jsonStr);
                AccountFacade.handleLoginError(SdkCore.getInstance().getActivity(), 606,
                        result.optString("toast"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
