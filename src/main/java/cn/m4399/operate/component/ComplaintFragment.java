/*
 * Shows a complaint web page in OperateActivity, either fullscreen or in a translucent theme with
 * a bottom slide animation. openComplaint stores the fullscreen choice in a static flag, fetches
 * the page info, then builds and shows this fragment. Later instance methods read that same flag
 * to decide translucency, padding and transitions. The page's script reports a successful commit
 * through a JavaScript interface, which finishes the activity. The navigation bar offers back
 * handling, a customer service entry and a return-to-game button.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.UrlBuilder;
import cn.m4399.operate.UserCenterDialog;
import cn.m4399.operate.extension.ics.ComplaintHelper;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceInputFragment;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.HtmlFragment;
import cn.m4399.operate.ui.base.NavigationBar;

public class ComplaintFragment  extends BaseTranslucentPage {
    /**
     * Shared by every instance and overwritten on each openComplaint call, so a page reads the
     * value from the most recent call.
     */
    private static boolean fullscreen;
    public static void openComplaint(final Activity activity, boolean isFullscreen) {
        fullscreen = isFullscreen;
        ComplaintHelper.openComplaintPage(activity, "complaintAdd", new ResponseCallback<ComplaintHelper.ComplaintInfo>() {
            @Override
            public void onResult(Result<ComplaintHelper.ComplaintInfo> result) {
                final ComplaintHelper.ComplaintInfo info = result.getData();
                // The entry URL gets an sdk_version query holding the SDK version. The fullscreen
                // flag picks the platform fullscreen theme; otherwise the SDK's translucent
                // activity style is used.
                HtmlFragment.newBuilder().setFragmentClass(ComplaintFragment.class)
                        .setTitle(info.title)
                        .setEntryUrl(UrlBuilder.appendQuery(info.url, "sdk_version=" + SdkCore.getVersion()))
                        .show(activity, fullscreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : ResourceIds.styleId("m4399.Operate.Theme.Activity.Translucent"), OperateActivity.class);
            }
        });
    }

    /**
     * The close broadcast is sent only while the fragment is attached to an activity, but the
     * finish runs either way.
     */
    private void exitPage() {
        if (getActivity() != null) {
            UserCenterDialog.sendCloseBroadcast(getActivity());
        }
        finishActivity2();
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ComplaintsJSHandler jsHandler = new ComplaintsJSHandler();
        // Registered under the name CommitComplaintsSuccess, which is the name the page's script
        // must use to reach the handler.
        webView.addJsInterface(jsHandler, "CommitComplaintsSuccess");
        // Called unconditionally; makeTranslucent itself returns early on every release but one.
        makeTranslucent(getActivity());

        jsHandler.setListener(new ComplaintsJSHandler.CommitListener() {
            @Override
            public void onCommit() {
                finishActivity2();
            }
        });

        NavigationBar bar = new NavigationBar(findView(ResourceIds.id("m4399_navigation_bar")));
        bar.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The return arrow goes through interceptBack rather than closing the page
                // directly.
                interceptBack();
            }
        }).setTitle(getTitle()).addTools(ResourceIds.layout("m4399_ope_extension_nav_tools_iv_text"),
                new NavigationBar.NavButton(ResourceIds.id("m4399_ope_id_iv_service"), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ConfigModel.CustomerConfig customer =SdkCore.getInstance().getLaunchInfo().customer;
                        if (customer.switched) {
                            String entryUrl = customer.enterUrl;
                            // Entry URLs on the openapiv2 address open the input fragment. Any
                            // other URL opens CustomerServiceFragment.
                            ServiceLauncher.builder().setFragmentClass(entryUrl.contains("https://m.service-api.example/openapiv2/")? CustomerServiceInputFragment.class:CustomerServiceFragment.class)
                                    .setTitleRes(ResourceIds.stringId("m4399_ope_index_customer_service_web_title"))
                                    .setEntryUrl(entryUrl)
                                    .show(getActivity(), OperateActivity.class);
                        }
                    }
                }),
                new NavigationBar.NavButton(ResourceIds.id("m4399_ope_id_tv_to_game"), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        exitPage();
                    }
                }));
        ((RelativeLayout) findView(ResourceIds.id("m4399_ope_id_rl_parent"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });

        // Padding depends on the static fullscreen flag, so it matches the theme chosen in
        // openComplaint.
        UserCenterDialog.applyPadding(getActivity(), findView(ResourceIds.id("m4399_ope_id_rl_parent")), fullscreen);
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("m4399_ope_uc_general_html");
    }

    @Override
    public void onExit() {
        super.onExit();
        // The slide animation is applied only when an activity is attached, the account callback
        // reports portrait, and the page is not fullscreen.
        if (null == getActivity()
                || !OperateSdk4.getInstance().getAccountCallback().isPortrait()
                || fullscreen) {
            return;
        }
        getActivity().overridePendingTransition(
                ResourceIds.anim("m4399_ope_dialog_slide_in_bottom"),
                ResourceIds.anim("m4399_ope_dialog_slide_out_bottom")
        );
    }

    @Override
    protected boolean shouldMakeTranslucent() {
        return fullscreen;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Uses the same three conditions as onExit. When they allow it, the transition is
        // overridden before super.onActivityCreated, and super runs on both paths.
        if (null == getActivity()
                || !OperateSdk4.getInstance().getAccountCallback().isPortrait()
                || fullscreen) {
            super.onActivityCreated(savedInstanceState);
            return;
        }
        getActivity().overridePendingTransition(
                ResourceIds.anim("m4399_ope_dialog_slide_in_bottom"),
                ResourceIds.anim("m4399_ope_dialog_slide_out_bottom")
        );

        super.onActivityCreated(savedInstanceState);
    }
}
