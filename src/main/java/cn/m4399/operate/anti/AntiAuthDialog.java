/*
 * A dialog where the user enters a name and an identity number, with all of its text, hints,
 * limits, links and dim level taken from an AuthPageConfig2. Callers set the account listener,
 * close listener and optional result callback before showing it, because onCreate reads them once
 * to bind views and to fix hasCallback. Pressing commit hands both inputs to RealNameVerifier. On
 * success the callback is told and a toast is shown; on failure the returned message goes into the
 * warning row. Link clicks build an HtmlFragment through ServiceLauncher and open it in
 * OperateActivity, and label URLs come back through onResult to UrlActionHandler.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.AuthPageConfig2;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.SimpleTextWatcher;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.assist.AssistController;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.aga.anti.constraint.ConstraintEditText;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.ServiceLauncher;
import cn.m4399.operate.component.UrlActionHandler;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.ui.base.HtmlFragment;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;

class AntiAuthDialog extends SecondaryDialog implements View.OnClickListener, ResponseCallback<String> {
    private View.OnClickListener accountListener;
    private TextView commitButton;
    private EditText identifyInput;
    private ImageView warnIcon;
    private EditText nameInput;
    private AlignTextView warnTipView;
    private ResponseCallback<Void> callback;
    private View.OnClickListener closeListener;
    private final AuthPageConfig2 authModel;
    private boolean hasCallback;

    AntiAuthDialog(Activity activity, AuthPageConfig2 authModel) {
        // The dialog width comes from one of two dimension resources, picked by whether the
        // account callback reports portrait orientation.
        super(activity, new BaseDialog.DialogBuilder().setContentLayout(ResourceIds.getLayout("m4399_ope_auth_dialog")).setWidth(ResourceIds.getDimen(OperateSdk4.getInstance().getAccountCallback().isPortrait() ? "m4399_ope_aga_guest_auth_w_port" : "m4399_ope_aga_guest_auth_w_land")));
        setOwnerActivity(activity);
        this.authModel = authModel;
    }

    /**
     * Writes the dim level into the window attributes; onCreate passes authModel.transparency, so
     * the config controls how dark the area behind the dialog is.
     */
    private void setDimAmount(float amount) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = amount;
        window.setAttributes(params);
    }

    /**
     * Fills every view from authModel; the raw visibility values are 0 for VISIBLE, 4 for
     * INVISIBLE and 8 for GONE. It also looks up warnIcon, which the verification failure handler
     * later reads.
     */
    private void bindContent(ImageView closeButton, LinearLayout accountSwitch, TextView accountLabel, AlignTextView title, AlignTextView warnTip, TextView nameLabel, TextView identifyLabel, AlignTextView tips, AlignTextView privacyLabel, AlignTextView forumLink, AlignTextView destroy) {
        int i = 8;
        closeButton.setVisibility(!TextUtils.isEmpty(this.authModel.closeButton.popupName) ? 0 : 8);
        // When a result callback is present, the pay variant of the switch-account button is used.
        // A hidden switch is INVISIBLE rather than GONE, so it still takes up its space in the
        // layout.
        AuthPageConfig2.ShowableButtonConfig accountButton = this.hasCallback ? this.authModel.paySwitchAccountButton : this.authModel.switchAccountButton;
        accountSwitch.setVisibility(accountButton.show ? 0 : 4);
        accountLabel.setText(accountButton.popupName);
        title.setContent(this.authModel.title, ResourceIds.getColor("m4399_ope_color_333333"), 3.0f, 15);
        this.warnIcon = (ImageView) findViewById(ResourceIds.getId("m4399_ope_id_iv_warn_tip"));
        warnTip.setContent(this.authModel.errTips, ResourceIds.getColor("m4399_ope_color_ff5b45"), 2.0f, 12);
        this.warnIcon.setVisibility(this.authModel.errTipsIcon == 1 ? 0 : 8);
        // The warning row is shown when either the icon or the tip text ended up visible, and
        // removed when both are hidden.
        findViewById(ResourceIds.getId("m4399_ope_id_ll_warn_tip")).setVisibility((this.warnIcon.getVisibility() == 0 || warnTip.getVisibility() == 0) ? 0 : 8);
        setTextOrHide(nameLabel, this.authModel.labelName);
        setTextOrHide(identifyLabel, this.authModel.labelIdcard);
        // Each input copies its label's visibility, so an empty label text from the config hides
        // the matching field as well.
        this.nameInput.setVisibility(nameLabel.getVisibility());
        this.identifyInput.setVisibility(identifyLabel.getVisibility());
        this.nameInput.setHint(this.authModel.inputNamePlaceholder);
        this.identifyInput.setHint(this.authModel.inputIdcardPlaceholder);
        // The configured input limits go to the layout's constraint fields.
        if (this.nameInput instanceof ConstraintEditText) {
            ((ConstraintEditText) this.nameInput).setConstraintLength(this.authModel.inputNameLimit);
        }
        if (this.identifyInput instanceof ConstraintEditText) {
            ((ConstraintEditText) this.identifyInput).setConstraintLength(this.authModel.inputIdcardLimit);
        }
        tips.setContent(this.authModel.tips, ResourceIds.getColor("m4399_ope_color_bbbbbb"), 2.0f, 13);
        privacyLabel.setContent(this.authModel.autLink.name, ResourceIds.getColor("m4399_ope_color_primary"), 2.0f, 13);
        forumLink.setContent(this.authModel.link.name, ResourceIds.getColor("m4399_ope_color_primary"), 2.0f, 13);
        // The divider between the two links is shown only when both links are visible, while the
        // row that holds them (i below) stays visible if at least one is.
        findViewById(ResourceIds.getId("m4399_ope_id_view_line")).setVisibility((privacyLabel.getVisibility() == 0 && forumLink.getVisibility() == 0) ? 0 : 8);
        View findViewById = findViewById(ResourceIds.getId("m4399_ope_id_ll_link"));
        if (privacyLabel.getVisibility() == 0 || forumLink.getVisibility() == 0) {
            i = 0;
        }
        findViewById.setVisibility(i);
        setTextOrHide(this.commitButton, this.authModel.buttons.popupName);
        destroy.setContent(this.authModel.lawContent.content, ResourceIds.getColor("m4399_ope_color_bbbbbb"), 2.0f, 11);
    }

    /**
     * Wires clicks and text watching. It reads closeListener and accountListener as they stand at
     * onCreate, so setting them later has no effect on these views.
     */
    private void bindActions(ImageView closeButton, LinearLayout accountSwitch, AlignTextView title, AlignTextView warnTip, AlignTextView tips, AlignTextView forumLink, AlignTextView privacyLabel, AlignTextView destroy) {
        closeButton.setOnClickListener(this.closeListener);
        accountSwitch.setOnClickListener(this.accountListener);
        SimpleTextWatcher modifySensitiveWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                // Commit is enabled only when both fields hold text: name "A" with an empty ID
                // leaves it disabled. This runs only after an edit, so the button's state before
                // any typing comes from the layout.
                AntiAuthDialog.this.commitButton.setEnabled((TextUtils.isEmpty(AntiAuthDialog.this.nameInput.getText()) || TextUtils.isEmpty(AntiAuthDialog.this.identifyInput.getText())) ? false : true);
            }
        };
        this.nameInput.addTextChangedListener(modifySensitiveWatcher);
        this.identifyInput.addTextChangedListener(modifySensitiveWatcher);
        // Plain clicks on the two links and on commit go to onClick, while anchor clicks inside
        // the AlignTextViews go to onResult.
        forumLink.setOnClickListener(this);
        this.commitButton.setOnClickListener(this);
        privacyLabel.setOnClickListener(this);
        title.setOnALabelClick(this);
        warnTip.setOnALabelClick(this);
        tips.setOnALabelClick(this);
        forumLink.setOnALabelClick(this);
        privacyLabel.setOnALabelClick(this);
        destroy.setOnALabelClick(this);
    }

    /**
     * True only when the host equals the fixed host, ignoring case, and the path starts with
     * "/feedback/". A URL with no path gives false.
     */
    private static boolean isFeedbackUrl(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return "my.gameportal.example".equalsIgnoreCase(uri.getHost()) && path != null && path.startsWith("/feedback/");
    }

    /**
     * Empty or null content makes the view GONE; any other text makes it VISIBLE and shows it.
     */
    private void setTextOrHide(TextView view, String content) {
        if (TextUtils.isEmpty(content)) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setText(content);
    }

    @Override
    public void onClick(View view) {
        // The dialog itself is passed as the string callback, so URL results from the verifier
        // reach onResult.
        if (view.getId() == ResourceIds.getId("m4399_ope_id_tv_commit")) {
            RealNameVerifier.verifyRealName(getOwnerActivity(), this.nameInput.getText().toString(), this.identifyInput.getText().toString(), this, null, new ResponseCallback<RealNameVerifier.RealNameInfo>() {
                @Override
                public void onResult(Result<RealNameVerifier.RealNameInfo> result) {
                    // On success the caller's callback gets Result.SUCCESS only if one was set
                    // before onCreate. The toast is shown either way, and the dialog is not
                    // dismissed here.
                    if (result.isSuccess()) {
                        if (AntiAuthDialog.this.hasCallback) {
                            AntiAuthDialog.this.callback.onResult(Result.SUCCESS);
                        }
                        AppNavigator.showToastText(result.getMessage());
                        return;
                    }
                    // A failure with an empty message changes nothing on screen. Otherwise the
                    // message replaces the warning text and the row's visibility is worked out
                    // again.
                    if (!TextUtils.isEmpty(result.getMessage())) {
                        AntiAuthDialog.this.warnTipView.showText(result.getMessage(), ResourceIds.getColor("m4399_ope_color_ff5b45"), 2.0f, 12);
                        AntiAuthDialog.this.findViewById(ResourceIds.getId("m4399_ope_id_ll_warn_tip")).setVisibility((AntiAuthDialog.this.warnIcon.getVisibility() == 0 || AntiAuthDialog.this.warnTipView.getVisibility() == 0) ? 0 : 8);
                    }
                }
            });
            return;
        }
        // Views other than the two links leave builder null, so nothing is opened.
        HtmlFragment.HtmlFragmentBuilder builder = null;
        if (view.getId() == ResourceIds.getId("m4399_ope_id_atv_foreign")) {
            SdkCore provider = SdkCore.getInstance();
            UserModel user = provider.getUser();
            // The autLink URL is a format template filled with uid, access token and game box id,
            // in that order.
            builder = ServiceLauncher.builder().setFragmentClass(ForeignFragment.class).setNavigation(1).setEntryUrl(String.format(this.authModel.autLink.url, user.uid, user.accessToken, provider.getLaunchInfo().gameBox.boxId));
        } else if (view.getId() == ResourceIds.getId("m4399_ope_id_atv_link")) {
            String url = this.authModel.link.url;
            // Feedback pages need the device and account identity appended
            if (url != null && isFeedbackUrl(url)) {
                // The added parameters start with "&", so they extend a query string the
                // configured URL already has. The udid value is taken from getPayEnvironment().
                url = this.authModel.link.url + "&udid=" + SdkCore.getInstance().getPayEnvironment() + "&uid=" + SdkCore.getInstance().getUser().uid + "&accessToken=" + SdkCore.getInstance().getUser().accessToken;
            }
            builder = ServiceLauncher.builder().setFragmentClass(UCFragment.class).setNavigation(1).setEntryUrl(url);
        }
        if (builder != null) {
            builder.show(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        // hasCallback is fixed here, so a callback set after the first show still leaves it false
        // and switches neither the account button nor the success notification.
        this.hasCallback = this.callback != null;
        ImageView closeIcon = (ImageView) findViewById(ResourceIds.getId("m4399_ope_id_iv_close"));
        LinearLayout accountSwitch = (LinearLayout) findViewById(ResourceIds.getId("m4399_ope_id_ll_account"));
        TextView accountLabel = (TextView) findViewById(ResourceIds.getId("m4399_ope_id_tv_account"));
        AlignTextView title = (AlignTextView) findViewById(ResourceIds.getId("m4399_ope_id_atv_title"));
        this.warnTipView = (AlignTextView) findViewById(ResourceIds.getId("m4399_ope_id_atv_warn_tip"));
        TextView nameLabel = (TextView) findViewById(ResourceIds.getId("m4399_ope_id_tv_name"));
        TextView identifyLabel = (TextView) findViewById(ResourceIds.getId("m4399_ope_id_tv_identify"));
        AlignTextView tips = (AlignTextView) findViewById(ResourceIds.getId("m4399_ope_id_atv_tip"));
        AlignTextView privacy = (AlignTextView) findViewById(ResourceIds.getId("m4399_ope_id_atv_foreign"));
        AlignTextView forumLink = (AlignTextView) findViewById(ResourceIds.getId("m4399_ope_id_atv_link"));
        this.commitButton = (TextView) findViewById(ResourceIds.getId("m4399_ope_id_tv_commit"));
        this.nameInput = (EditText) findViewById(ResourceIds.getId("m4399_ope_id_edt_name"));
        this.identifyInput = (EditText) findViewById(ResourceIds.getId("m4399_ope_id_edt_identify"));
        AlignTextView destroy = (AlignTextView) findViewById(ResourceIds.getId("m4399_ope_id_atv_destroy"));
        // Content must be bound before actions: bindContent shows or hides the views, and
        // bindActions then attaches listeners to the same views.
        bindContent(closeIcon, accountSwitch, accountLabel, title, this.warnTipView, nameLabel, identifyLabel, tips, privacy, forumLink, destroy);
        bindActions(closeIcon, accountSwitch, title, this.warnTipView, tips, forumLink, privacy, destroy);
        setDimAmount(this.authModel.transparency);
        // Tells the account wrapper the dialog is showing for the ANTI reason.
        SdkCore.getInstance().getAccountWrapper().onShowReason(AssistController.ShowReason.ANTI);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Each touch is forwarded to the account wrapper first, then given the default dialog
        // handling.
        SdkCore.getInstance().getAccountWrapper().dispatchTouch(event);
        return super.onTouchEvent(event);
    }

    /**
     * Returns this so it can be chained with setCloseListener; it must be called before the dialog
     * is first shown.
     */
    AntiAuthDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountListener = accountListener;
        return this;
    }

    AntiAuthDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    /**
     * Must be called before the first show, because onCreate reads it only once to set
     * hasCallback.
     */
    void setCallback(ResponseCallback<Void> callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(Result<String> result) {
        // Label clicks and verifier URL results pass their URL string to UrlActionHandler, with
        // this dialog as the context.
        UrlActionHandler.handleUrl(getOwnerActivity(), this, result.getData());
    }
}
