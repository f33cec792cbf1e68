/*
 * Shows a one-key login window with a masked phone number and privacy terms, and passes the
 * outcome to the callback held by the CuOneKeyLogin service. onCreate reads the intent and the
 * service config first, because the layout id and every view setting come from that config.
 * Pressing login needs the privacy box ticked, or confirmation in an AccountDialog. doLogin then
 * applies a 2 s debounce, shows the spinner and hands Result.SUCCESS straight to onLoginFinished.
 * onLoginFinished restores the button, sends the access code or a failure to the callback, and
 * decides whether the window closes. Back and "other login way" reach onLoginFinished with codes
 * 80200 and 80201.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.OperateConfigBuilder;
import cn.m4399.operate.PrivacyClauses;
import cn.m4399.operate.PrivacyTextBuilder;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.ViewClickBinder;
import cn.m4399.operate.account.login.AccountDialog;
import cn.m4399.operate.account.login.Carrier;
import cn.m4399.operate.account.login.UnionLoginManager;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.HtmlFragment;

/**
 * 登录窗界面
 */
public class CuLoginActivity extends FragmentActivity {
    /**
     * 没有错误
     */
    private static final int NO_ERROR = 0;
    /**
     * 用户取消后返回的code
     */
    private static final int CANCEL_CODE = 80200;
    /**
     * These intent extra keys are read in readIntent, so the launching code must put its values
     * under these exact strings.
     */
    static final String KEY_PHONE_NO = "UcLoginActivity.KEY_DESENSITISED_PHONE_NO";
    static final String KEY_ACCESS_CODE = "UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE";
    /**
     * Time of the last accepted click in ms. It starts at 0, so the first click always passes the
     * 2000 ms check.
     */
    private long lastClickTime;
    /**
     * 脱敏之后的手机号
     */
    private String phoneNo;
    /**
     * 正确才有的返回结果
     */
    private String accessCode;

    /**
     * Set in readIntent from the service. It supplies the layout ids, logo, transition animations,
     * default privacy state and custom buttons.
     */
    private OperateConfigBuilder uiConfig;

    /**
     * This is the service's pending callback. When it is null, onLoginFinished only shows a toast.
     */
    private ResponseCallback<String> loginListener;

    /**
     * Ids missing from the layout are skipped silently.
     */
    private void bindClick(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(listener);
        }
    }

    private void startOperateActivity(PrivacyClauses.PrivacyLink link) {
        HtmlFragment.newBuilder()
                .setEntryUrl(link.getUrl())
                .setTitle(link.getName())
                .show(this, OperateActivity.class);
    }

    /**
     * Undoes showLoading before reporting, so the button is usable again if the window stays open.
     */
    private void onLoginFinished(Result<Void> result) {
        findViewById(ResourceHelper2.getId("ct_account_login_btn")).setEnabled(true);
        findViewById(ResourceHelper2.getId("ct_account_login_text")).setVisibility(View.VISIBLE);
        ImageView loading = (ImageView) findViewById(ResourceHelper2.getId("ct_account_login_loading"));
        loading.clearAnimation();
        loading.setVisibility(View.GONE);
        long resultCode = result.getCode();

        // Only code NO_ERROR hands the access code read from the intent to the callback. Every
        // other code, including cancel and 80201, is passed on as a failure with an empty string.
        if (loginListener == null) {
            // 回调监听未初始化时仅作简单提示
            Toast.makeText(this, ResourceHelper2.getString("m4399_login_error_no_login_listener"), Toast.LENGTH_SHORT).show();
        } else if (resultCode == NO_ERROR) {
            // 登陆成功
            loginListener.onResult(new Result<>(result.getCode(), true, "success", accessCode));
        } else {
            // 登陆失败，取消或者走其他方式登录都认为是授权失败
            loginListener.onResult(new Result<>(result.getCode(), false, result.getMessage(), ""));
        }

        // && binds tighter than ||, so the last clause means "no buttons configured and the
        // other-login link hidden". For example, a failure with code 5, hasNoButtons true and the
        // link visible keeps the window open.
        if (resultCode == NO_ERROR || resultCode == 80201 // 点击其他方式登录
                || resultCode == CANCEL_CODE  // 返回
                || uiConfig.hasNoButtons() && !isOtherLoginWayVisible()) {
            finish();
        }
    }

    /**
     * 登录按钮的统一逻辑，避免抖动只处理 2s 内的第一次点击事件
     */
    private void doLogin() {
        long clickTime = System.currentTimeMillis();
        // With a click accepted at 10000 ms, a click at 11500 is ignored because 1500 is not over
        // 2000, while one at 12001 passes.
        if (clickTime - lastClickTime > 2000) {
            lastClickTime = clickTime;
            showLoading();
            // Reports Result.SUCCESS immediately, so the callback's success path depends on that
            // result's code equalling NO_ERROR.
            onLoginFinished(Result.SUCCESS);
        }
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            phoneNo = intent.getStringExtra(CuLoginActivity.KEY_PHONE_NO);
            accessCode = intent.getStringExtra(CuLoginActivity.KEY_ACCESS_CODE);
        }

        // A missing or empty extra falls back to a default masked-number string resource.
        if (TextUtils.isEmpty(phoneNo)) {
            phoneNo = getString(ResourceHelper2.getString("ct_account_label_desensitise_phone_no_default"));
        }
        // The cast requires the current login service to be a CuOneKeyLogin, otherwise it throws
        // ClassCastException.
        CuOneKeyLogin CusdkService = (CuOneKeyLogin) UnionLoginManager.getInstance().getService();
        uiConfig = CusdkService.getAnimation();
        loginListener = CusdkService.getPendingCallback();
    }

    private void setupPrivacyText() {
        TextView privacyText = (TextView) findViewById(ResourceHelper2.getId("ct_auth_privacy_text"));
        // The text is built from uiConfig. Tapping a link opens its URL in an HtmlFragment hosted
        // by OperateActivity.
        privacyText.setText(new PrivacyTextBuilder() {
            @Override
            public Activity getActivity(View widget) {
                return CuLoginActivity.this;
            }

            @Override
            protected void onLinkClick(Activity widget, PrivacyClauses.PrivacyLink link) {
                startOperateActivity(link);
            }
        }.build(uiConfig));
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps tapped links from flashing a colored block.
        privacyText.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    private void initViews() {
        bindClick(ResourceHelper2.getId("ct_account_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // 点击其他方式登录
        bindClick(ResourceHelper2.getId("ct_account_other_login_way"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击其他登录方式,返回80201
                onLoginFinished(new Result<Void>(80201, false, ResourceHelper2.getString("unicom_message_80201")));
            }
        });
        ImageView logo = (ImageView) findViewById(ResourceHelper2.getId("ct_account_app_logo"));
        int logoRes;
        // Logo order: a nonzero configured id wins. Otherwise the carrier logo is used only when
        // the layout supplied no drawable, and a drawable from the layout is kept.
        if (uiConfig.getTitleId() != 0) {
            logoRes = uiConfig.getTitleId();
            logo.setImageResource(logoRes);
        } else if (logo.getDrawable() == null) {
            logoRes = Carrier.detectCarrier().getLogoRes();
            logo.setImageResource(logoRes);
        }
        ((TextView) findViewById(ResourceHelper2.getId("ct_account_insensitive_phone")))
                .setText(phoneNo);

        TextView brandView = ((TextView) findViewById(ResourceHelper2.getId("ct_account_brand_view")));
        brandView.setText(ResourceHelper2.getString("unicom_label_service_provider"));
        // Only the left drawable is set, showing the brand logo before the provider label.
        brandView.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(ResourceHelper2.getDrawable("unicom_account_brand_logo")), // left
                null, // top
                null, // right
                null);// bottom

        //点击登录
        bindClick(ResourceHelper2.getId("ct_account_login_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox privacyCheckBox = (CheckBox) findViewById(ResourceHelper2.getId("ct_auth_privacy_checkbox"));
                // When the box is unticked, confirming the dialog starts the login and then ticks
                // the box for the user.
                if (!privacyCheckBox.isChecked()) {
                    new AccountDialog(CuLoginActivity.this, uiConfig) {
                        @Override
                        public void onConfirm() {
                            doLogin();
                            privacyCheckBox.setChecked(true);
                        }

                        @Override
                        public void onPrivacyClick(Activity widget, PrivacyClauses.PrivacyLink link) {
                            startOperateActivity(link);
                        }
                    }.show();
                } else {
                    doLogin();
                }
            }
        });

        setupPrivacyText();

        // 自定义按钮
        ViewClickBinder.bindClickListeners((ViewGroup) getWindow().getDecorView(), uiConfig.getButtons());

        CheckBox privacy = (CheckBox) findViewById(ResourceHelper2.getId("ct_auth_privacy_checkbox"));
        privacy.setChecked(uiConfig.isCheckedByDefault());

        // 登记当前登录界面
        UnionLoginManager.getInstance().getSessionCache().applyLabels(this);
    }

    private void showLoading() {
        findViewById(ResourceHelper2.getId("ct_account_login_btn")).setEnabled(false);
        findViewById(ResourceHelper2.getId("ct_account_login_text")).setVisibility(View.GONE);
        ImageView loading = (ImageView) findViewById(ResourceHelper2.getId("ct_account_login_loading"));
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(AnimationUtils.loadAnimation(this,
                ResourceHelper2.getAnim("ct_account_rotate_anim_iv")));
    }

    private boolean isOtherLoginWayVisible() {
        View moreWay = findViewById(ResourceHelper2.getId("ct_account_other_login_way"));
        // A missing view counts as hidden, which lets an empty-button layout close on failure.
        return moreWay != null && moreWay.getVisibility() == View.VISIBLE;
    }

    @Override
    public void finish() {
        super.finish();
        // The two config values are passed as the enter and exit animation resources for the
        // closing transition.
        overridePendingTransition(uiConfig.getWidthSpec(), uiConfig.getHeight());
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs before the cancel code is reported. onLoginFinished then
        // calls finish again, because CANCEL_CODE is a closing code.
        super.onBackPressed();
        // 取消授权
        onLoginFinished(new Result<Void>(CANCEL_CODE, false, ResourceHelper2.getString("unicom_message_80200")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since the layout id and initViews both need uiConfig.
        readIntent();
        setContentView(uiConfig.getAuthActivityId());
        initViews();
    }
}
