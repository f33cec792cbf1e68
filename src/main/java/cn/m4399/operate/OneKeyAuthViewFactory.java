/*
 * Builds the two configs used by the carrier one-key auth screen from an OperateConfigBuilder.
 * createAuthPageConfig supplies layouts, the view ids the auth SDK drives, and transition values.
 * createAuthViewConfig inflates the auth layout once to inspect it, then wires the logo, privacy
 * text and click handling into a view config. Clicks on the login button are gated on the privacy
 * checkbox, and clicks on extra buttons are dispatched to the matching spec's listener. Privacy
 * links open in an HTML page hosted by OperateActivity.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.m4399.operate.account.login.AccountDialog;
import cn.m4399.operate.account.login.Carrier;
import cn.m4399.operate.ui.base.HtmlFragment;
import cn.m4399.operate.component.OperateActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the page and view configs for the carrier one-key auth screen from an OperateConfigBuilder.
 * createAuthViewConfig also sets otherLoginVisible as a side effect.
 */
class OneKeyAuthViewFactory {
    private final LayoutInflater inflater;
    /**
     * Carrier detected lazily on first use and reused for the life of this factory.
     */
    private Carrier accountConfig;
    /**
     * Only ever set to true, so once a created view config found the switch button visible, the
     * flag stays true for this instance.
     */
    boolean otherLoginVisible;

    OneKeyAuthViewFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    private Carrier getAccountConfig() {
        if (accountConfig == null) {
            accountConfig = Carrier.detectCarrier();
        }
        return accountConfig;
    }

    private void jumpToOperateActivity(Activity activity, PrivacyClauses.PrivacyLink item) {
        HtmlFragment.newBuilder()
                .setEntryUrl(item.getUrl())
                .setTitle(item.getName())
                .show(activity, OperateActivity.class);
    }

    private void setupButtons(AuthViewConfig.Builder builder, final OperateConfigBuilder authConfig) {
        final OperateConfigBuilder.ButtonSpec[] buttonSpecs = authConfig.getButtons();
        final List<Integer> ids = new ArrayList<>();
        // The login button is registered first, so it always receives click callbacks whatever
        // buttons are configured.
        ids.add(ResourceIds.getId("ct_account_login_btn"));
        // At most 3 extra buttons are registered.
        if (buttonSpecs != null) {
            for (int i = 0; i < 3 && i < buttonSpecs.length; i++) {
                if (buttonSpecs[i] != null) {
                    ids.add(buttonSpecs[i].id);
                }
            }
        }
        // Only ids added to this list trigger onClick. Button specs past the first three are never
        // registered, even though the loop below scans the whole array.
        builder.setViewClickListener(ids, new OnViewClickListener() {
            @Override
            public void onClick(View clicked, final UiHandler uiHandler) {
                int btnId = clicked.getId();

                if (btnId == ResourceIds.getId("ct_account_login_btn")) {
                    // Requires the auth layout to contain the privacy checkbox, since the result
                    // is used without a null check.
                    final CheckBox privacy = (CheckBox) uiHandler.findViewById(ResourceIds.getId("ct_auth_privacy_checkbox"));
                    if (privacy.isChecked()) {
                        // Continues the  login process.
                        uiHandler.continueExecution();
                    } else {
                        // PrivacyChecker dialog if not check.
                        final Activity activity = (Activity) clicked.getContext();
                        // The consent dialog is shown only when the activity is still alive.
                        // Otherwise the click is dropped and login does not continue.
                        if (AppCheck.isActivityAlive(activity)) {
                            new AccountDialog(activity, authConfig) {
                                @Override
                                public void onConfirm() {
                                    uiHandler.continueExecution();
                                    // Confirming consent both resumes login and ticks the box, so
                                    // a later click goes straight through.
                                    privacy.setChecked(true);
                                }

                                @Override
                                public void onPrivacyClick(Activity activity, PrivacyClauses.PrivacyLink item) {
                                    jumpToOperateActivity(activity, item);
                                }
                            }.show();
                        }
                    }
                    // Returning here stops the login button id from also being matched against
                    // button specs.
                    return;
                }

                if (buttonSpecs == null) {
                    return;
                }

                // The first non-null spec whose id matches handles the click. Specs with duplicate
                // ids after it are ignored.
                for (OperateConfigBuilder.ButtonSpec spec : buttonSpecs) {
                    if (spec != null && btnId == spec.id) {
                        spec.listener.onClick(clicked);
                        break;
                    }
                }
            }
        });
    }

    private void setupLogo(AuthViewConfig.Builder builder, OperateConfigBuilder authConfig, ViewGroup root) {
        ImageView logo = root.findViewById(ResourceIds.getId("ct_account_app_logo"));
        // The inflated layout's size for the logo is reused, so a replacement image keeps the size
        // declared in XML.
        ViewGroup.LayoutParams lp = logo.getLayoutParams();
        // A non-zero title id takes priority over everything. The carrier logo is only used when
        // no title id is set and the layout's ImageView has no drawable of its own.
        if (authConfig.getTitleId() != 0) {
            builder.setLogoView(ResourceIds.getId("ct_account_app_logo"),
                    authConfig.getTitleId(),
                    lp.width, lp.height,
                    false,
                    0);
            return;
        }
        if (logo.getDrawable() == null) {
            builder.setLogoView(ResourceIds.getId("ct_account_app_logo"),
                    getAccountConfig().getLogoRes(),
                    lp.width, lp.height,
                    false,
                    0);
        }
    }

    private void setupPrivacyText(AuthViewConfig.Builder builder, OperateConfigBuilder authConfig) {
        SpannableStringBuilder privacyText = new PrivacyTextBuilder() {
            @Override
            public Activity getActivity(View clicked) {
                // Yields null when the view was not created from an Activity context.
                return (clicked.getContext() instanceof Activity) ?
                        (Activity) clicked.getContext() :
                        null;
            }

            @Override
            protected void onLinkClick(Activity activity, PrivacyClauses.PrivacyLink item) {
                jumpToOperateActivity(activity, item);
            }
        }.build(authConfig);
        builder.setPrivacyTextView(ResourceIds.getId("ct_auth_privacy_text"), privacyText);
        builder.setPrivacyWebviewActivity(ResourceIds.getId("ct_account_webview_nav_layout"),
                ResourceIds.getId("ct_account_webview_title"));
    }

    /**
     * View ids are passed positionally, so their order must match the parameter order of the SDK
     * builder methods.
     */
    AuthPageConfig createAuthPageConfig(OperateConfigBuilder authConfig) {
        AuthPageConfig.Builder builder = new AuthPageConfig.Builder()
                .setAuthActivityLayoutId(authConfig.getAuthActivityId())
                .setAuthActivityViewIds(ResourceIds.getId("ct_account_nav_return"),
                        ResourceIds.getId("ct_account_insensitive_phone"),
                        ResourceIds.getId("ct_account_brand_view"),
                        ResourceIds.getId("ct_account_login_btn"),
                        ResourceIds.getId("ct_account_login_loading"),
                        ResourceIds.getId("ct_account_login_text"),
                        ResourceIds.getId("ct_account_other_login_way"),
                        ResourceIds.getId("ct_auth_privacy_checkbox"),
                        ResourceIds.getId("ct_auth_privacy_text"))
                .setPrivacyDialogLayoutId(authConfig.getPrivacyDialogId())
                .setPrivacyDialogViewIds(ResourceIds.getId("ct_account_dialog_privacy"),
                        ResourceIds.getId("ct_account_dialog_cancel"),
                        ResourceIds.getId("ct_account_dialog_confirm"))
                .setWebviewActivityLayoutId(authConfig.getPrivacyWebViewId())
                .setWebviewActivityViewIds(ResourceIds.getId("ct_account_webview_return"),
                        ResourceIds.getId("ct_account_progressbar_gradient"),
                        ResourceIds.getId("ct_account_webview"));

        builder.setStartActivityTransition(authConfig.getPadTop(), authConfig.getPadBottom())
                .setFinishActivityTransition(authConfig.getWidthSpec(), authConfig.getHeight());

        return builder.build();
    }

    public AuthViewConfig createAuthViewConfig(OperateConfigBuilder authConfig) {
        // Inflated without a parent only to read the logo's layout params and drawable and the
        // switch button's visibility. This tree is not the one the SDK displays.
        ViewGroup root = (ViewGroup) inflater.inflate(authConfig.getAuthActivityId(), null);
        AuthViewConfig.Builder builder = new AuthViewConfig.Builder();
        setupLogo(builder, authConfig, root);
        setupPrivacyText(builder, authConfig);
        setupButtons(builder, authConfig);
        View switchBtn = root.findViewById(ResourceIds.getId("ct_account_other_login_way"));
        if (switchBtn != null && switchBtn.getVisibility() == View.VISIBLE) {
            otherLoginVisible = true;
        }

        return builder.build();
    }
}
