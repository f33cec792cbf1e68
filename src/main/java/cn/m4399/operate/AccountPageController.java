/*
 * Assembles a LoginUiConfig builder for the account login page from layout attributes and the
 * caller's OperateConfigBuilder. setup must run first: it has LayoutParser fill the seven
 * attribute holders, sets fixed builder options, then runs the header, button, loading-dialog,
 * privacy and title steps, which read those shared holders. bindView then wires the shown
 * activity's views and returns the same builder instance, so the result carries whatever setup put
 * into it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.account.ui.loading.LoadingDialog;

import org.json.JSONObject;

public class AccountPageController {
    /**
     * Attribute holders are filled in place by loader.applyToLayout in setup, and the layout
     * helpers below read them, so their values only reflect the layout after setup has run.
     */
    final TextStyle statusTracker = new TextStyle();
    final LoginButtonAttrs dimens = new LoginButtonAttrs();
    final LabelAttrs paddings = new LabelAttrs();
    final PrivacyCheckBox sizes = new PrivacyCheckBox();
    final CmPrivacyAttr colors = new CmPrivacyAttr();
    final TitleStyle titleBar = new TitleStyle();
    final LoadingIconSetter config = new LoadingIconSetter();
    private final LayoutParser loader = new LayoutParser();
    /**
     * A single builder is shared by setup and bindView; bindView hands back this instance rather
     * than a new one.
     */
    private final LoginUiConfig.LoginUiConfigBuilder builder = new LoginUiConfig.LoginUiConfigBuilder();

    public LoginUiConfig.LoginUiConfigBuilder bindView(Activity activity, OperateConfigBuilder operateConfigBuilder) {
        ViewGroup viewGroup = (ViewGroup) activity.findViewById(ResourceIds.idOf("ct_account_extend_view_container"));
        if (viewGroup != null) {
            ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                // The top margin is the sum of the button holder's marginTop, its height and 24
                // dp, converted to pixels; e.g. marginTop 200 and height 48 give dp2px(272). It is
                // applied only when the container exists and uses margin layout params.
                marginLayoutParams.topMargin = DisplayUtils.dp2px(this.dimens.marginTop + this.dimens.height + 24);
                viewGroup.setLayoutParams(marginLayoutParams);
            }
        }
        View findViewById = activity.findViewById(ResourceIds.idOf("ct_account_nav_return"));
        if (findViewById != null) {
            findViewById.setClickable(true);
            findViewById.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    CmUnionLogin.createUnionHelper().goBack();
                }
            });
        }
        // This runs even when the container lookup returned null, passing that container with the
        // buttons taken from the config.
        ViewClickBinder.bindClickListeners(viewGroup, operateConfigBuilder.getButtons());
        return this.builder;
    }

    void layoutButtons(LoginUiConfig.LoginUiConfigBuilder builder) {
        // The agreement margins add the two holders' horizontal margins, e.g. left 16 and 8 give
        // 24.
        builder.setCheckBoxWidth(this.paddings.textColor).setLoginButtonBackground(this.dimens.backgroundRes).setLoginButtonTextAndCheckBox(this.paddings.text, this.paddings.textColor, this.paddings.textSize, false).setLoginButtonMarginLeft(this.dimens.marginTop).setLoginButtonAlpha(this.dimens.marginTop).setButtonSize(-1, this.dimens.height).setAgreementMargin(this.dimens.marginLeft + this.paddings.marginLeft, this.dimens.marginRight + this.paddings.marginRight);
    }

    void layoutTitle(LoginUiConfig.LoginUiConfigBuilder builder, int layoutId) {
        // The title holder must parse the given layout before its titleSize and titleColor are
        // read below.
        this.titleBar.parseLayoutSafely(layoutId);
        builder.setDialogStyle(ResourceIds.layoutId("umcsdk_title_layout"), "ct_account_webview_return").setDialogGravity(this.titleBar.titleSize).setDialogWidth(this.titleBar.titleColor);
    }

    void layoutPrivacy(LoginUiConfig.LoginUiConfigBuilder builder, boolean checked, PrivacyClauses clauses) {
        builder.setCheckImageName(this.sizes.checkedImage).setUncheckImageName(this.sizes.uncheckedImage).setCheckImages(this.sizes.checkedImage, this.sizes.uncheckedImage, 16, 16).setCheckBoxChecked(checked);
        // applyConfig must run before the privacy names and values are read; the template takes
        // four name/value pairs at indices 0 to 3.
        this.colors.applyConfig(clauses);
        CmPrivacyAttr cmPrivacyAttr = this.colors;
        builder.setAgreementTemplate(cmPrivacyAttr.text, cmPrivacyAttr.getPrivacyName(0), this.colors.getPrivacyValue(0), this.colors.getPrivacyName(1), this.colors.getPrivacyValue(1), this.colors.getPrivacyName(2), this.colors.getPrivacyValue(2), this.colors.getPrivacyName(3), this.colors.getPrivacyValue(3)).setTitleStyle(this.colors.textSize, this.colors.textColor, this.colors.getOpColor(), false, false).setTitleColors(this.colors.textColor, this.colors.getApColor());
        // Fixed spacing is applied here, the privacy text is hidden, and the unchecked-terms tip
        // is loaded from a string resource.
        builder.setSloganMargin(16, 16).setLogoMarginLeft(24).setPrivacyTextSize(0).setTermsNotCheckedTip(ResourceIds.stringOf(ResourceIds.stringId("cmsdk_privacy_unchecked_toast"))).setPrivacyTextVisible(false);
    }

    public void setup(OperateConfigBuilder operateConfigBuilder) {
        // The holders are filled here, before any layout step reads them.
        this.loader.applyToLayout(operateConfigBuilder.getAuthActivityId(), this.statusTracker, this.dimens, this.paddings, this.config, this.sizes, this.colors);
        this.builder.setAgreementRequired(true).setCancelable(true).setPrivacyLinkColor(android.R.style.Theme_Light_NoTitleBar_Fullscreen).setCustomViewRes(ResourceIds.layoutId("umcsdk_auth_layout_4399")).setStatusBar(3355443, true);
        // Each step writes to the same builder, so a later step overrides any option that an
        // earlier one also set.
        layoutHeader(this.builder);
        layoutButtons(this.builder);
        bindLoadingDialog(this.builder);
        layoutPrivacy(this.builder, operateConfigBuilder.isCheckedByDefault(), operateConfigBuilder.buildPrivacyLink());
        layoutTitle(this.builder, operateConfigBuilder.getPrivacyWebViewId());
    }

    void layoutHeader(LoginUiConfig.LoginUiConfigBuilder builder) {
        // The same marginTop value is used for both the bottom and the top dialog margins.
        builder.setAgreementTextSize(this.statusTracker.textSize, true).setAgreementColor(this.statusTracker.textColor).setDialogMarginBottom(this.statusTracker.marginTop).setDialogMarginTop(this.statusTracker.marginTop);
    }

    void bindLoadingDialog(LoginUiConfig.LoginUiConfigBuilder builder) {
        builder.setLoginCallback(new JsonResultListener() {
            // One dialog reference is kept across callbacks: onFailure creates and shows a new
            // dialog with config.iconId and overwrites the reference, while onSuccess dismisses it
            // only if it is showing and then clears it.
            LoadingDialog loadingDialog;

            @Override // cn.m4399.operate.JsonResultListener
            public void onSuccess(Context context, JSONObject authLoginData) {
                Dialog dialog = this.loadingDialog;
                if (dialog != null && dialog.isShowing()) {
                    this.loadingDialog.dismiss();
                    this.loadingDialog = null;
                }
            }

            @Override // cn.m4399.operate.JsonResultListener
            public void onFailure(Context context, JSONObject data) {
                this.loadingDialog = new LoadingDialog(context, AccountPageController.this.config.iconId);
                this.loadingDialog.show();
            }
        });
    }
}
