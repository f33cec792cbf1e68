/*
 * Builds a check popup entirely from a PopupConfig. onCreate looks up each view, bindContent fills
 * texts and visibility from the config, and bindClickListeners wires buttons and inline labels.
 * Button clicks reach onClick, which builds a URL from the config plus the current user's uid and
 * access token and opens it in OperateActivity, while label clicks reach onResult and go on to
 * UrlActionHandler. The close and account listeners are only read while onCreate binds views, so
 * their setters must be called before the dialog is created.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.ForumLink;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.assist.AssistController;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.ServiceLauncher;
import cn.m4399.operate.component.UrlActionHandler;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;

class ManualCheckDialog extends SecondaryDialog implements View.OnClickListener, ResponseCallback<String> {
    /**
     * Read in onCreate and again on each click; its nested objects are dereferenced without null
     * checks, so they must all be present.
     */
    private final PopupConfig data;
    /**
     * Bound once in onCreate: a setter call after that does not reach the views, and a null value
     * leaves the view without a handler.
     */
    private View.OnClickListener closeListener;
    private View.OnClickListener accountListener;

    ManualCheckDialog(Activity activity, PopupConfig data) {
        // The width dimension is picked by orientation at construction time, so a later
        // orientation change does not switch it.
        super(
                activity,
                new BaseDialog.DialogBuilder()
                        .setContentLayout(ResourceIds.getLayout("m4399_ope_auth_manual_check_dialog"))
                        .setWidth(ResourceIds.getDimen(OperateSdk4.getInstance().getAccountCallback().isPortrait() ?
                                "m4399_ope_aga_guest_auth_w_port" : "m4399_ope_aga_guest_auth_w_land")));
        setOwnerActivity(activity);

        this.data = data;
    }

    /**
     * Fed from data.transparency; Android treats a window dim amount as 0 for no dimming up to 1
     * for fully dark behind the dialog.
     */
    private void setDimAmount(float amount) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.dimAmount = amount;
        window.setAttributes(layoutParams);
    }

    private void bindContent(ImageView close, LinearLayout account,
                             TextView accountName, AlignTextView title,
                             AlignTextView errTips, AlignTextView tips,
                             TextView review, AlignTextView foreign, AlignTextView link,
                             AlignTextView destroy) {
        // The close icon is shown only when the config gives the close button a non-empty name.
        close.setVisibility(TextUtils.isEmpty(data.closeButton.name) ? View.GONE : View.VISIBLE);

        PopupConfig.SwitchAccountButton accountButton = data.switchAccountButton;
        // INVISIBLE rather than GONE keeps the account row's space, so the layout does not shift
        // when it is hidden.
        account.setVisibility(accountButton.show ? View.VISIBLE : View.INVISIBLE);
        accountName.setText(accountButton.name);

        title.setContent(data.title, ResourceIds.getColor("m4399_ope_color_333333"), 3.0f, 15);

        // The warning row reads visibility back after setContent, so it shows when either the icon
        // (errTipsIcon equal to 1) or the text view is visible, and collapses only when both are
        // hidden.
        ImageView errTipsIcon = findViewById(ResourceIds.getId("m4399_ope_id_iv_warn_tip"));
        errTips.setContent(data.errTips, ResourceIds.getColor("m4399_ope_color_ff5b45"), 2.0f, 12);
        errTipsIcon.setVisibility(data.errTipsIcon == 1 ? View.VISIBLE : View.GONE);
        findViewById(ResourceIds.getId("m4399_ope_id_ll_warn_tip"))
                .setVisibility(
                        errTipsIcon.getVisibility() == View.VISIBLE || errTips.getVisibility() == View.VISIBLE ?
                                View.VISIBLE : View.GONE
                );

        tips.setContent(data.tipsText, ResourceIds.getColor("m4399_ope_color_bbbbbb"), 2.0f, 13);

        foreign.setContent(data.autLink.name,
                ResourceIds.getColor("m4399_ope_color_primary"), 2.0f, 13);

        link.setContent(data.link.name,
                ResourceIds.getColor("m4399_ope_color_primary"), 2.0f, 13);

        // The divider appears only when both links are visible, while their container shows if at
        // least one is; with only link visible, the container is VISIBLE and the divider GONE.
        findViewById(ResourceIds.getId("m4399_ope_id_view_line"))
                .setVisibility(foreign.getVisibility() == View.VISIBLE
                        && link.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        findViewById(ResourceIds.getId("m4399_ope_id_ll_link"))
                .setVisibility(foreign.getVisibility() == View.VISIBLE
                        || link.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        // An empty button name hides the review button, so its onClick branch cannot be reached.
        setTextOrGone(review, data.buttons.name);

        destroy.setContent(data.lawContent.content,
                ResourceIds.getColor("m4399_ope_color_bbbbbb"), 2.0f, 11);
    }

    private void bindClickListeners(ImageView close, LinearLayout account,
                                    AlignTextView title,
                                    AlignTextView errTips,
                                    AlignTextView tips,
                                    TextView review, AlignTextView link, AlignTextView foreign,
                                    AlignTextView destroy) {
        close.setOnClickListener(closeListener);
        account.setOnClickListener(accountListener);
        // foreign gets both a plain click listener, handled in onClick, and an inline label
        // callback, handled in onResult.
        foreign.setOnClickListener(this);
        review.setOnClickListener(this);
        link.setOnClickListener(this);

        title.setOnALabelClick(this);
        errTips.setOnALabelClick(this);
        tips.setOnALabelClick(this);
        foreign.setOnALabelClick(this);
        link.setOnALabelClick(this);
        destroy.setOnALabelClick(this);
    }

    /**
     * Null or empty text hides the view; otherwise it is made visible again, undoing an earlier
     * GONE.
     */
    private void setTextOrGone(TextView view, String given) {
        if (TextUtils.isEmpty(given)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(given);
        }
    }

    ManualCheckDialog setCloseListener(View.OnClickListener l) {
        this.closeListener = l;
        return this;
    }

    ManualCheckDialog setAccountListener(View.OnClickListener l) {
        this.accountListener = l;
        return this;
    }

    /**
     * Receives inline label clicks from the AlignTextViews and passes the result data to
     * UrlActionHandler along with this dialog and its owner activity.
     */
    @Override
    public void onResult(Result<String> result) {
        UrlActionHandler.handleUrl(getOwnerActivity(), this, result.getData());
    }

    @Override
    public void onClick(View v) {
        String url;

        // The review and foreign branches fill a config template with uid, access token and app id
        // in that order; a template ending uid=%s&t=%s&app=%s becomes uid=42&t=abc&app=7 for uid
        // 42, token abc and app id 7. More than three specifiers make String.format throw, and
        // extra arguments are ignored.
        if (v.getId() == ResourceIds.getId("m4399_ope_id_tv_review")) {
            SdkCore core = SdkCore.getInstance();
            UserModel user = core.getUser();
            url = String.format(data.buttons.url, user.uid,
                    user.accessToken,
                    core.getLaunchInfo().appId
            );
            ServiceLauncher.builder().setFragmentClass(ForeignFragment.class)
                    .setNavigation(1)
                    .setEntryUrl(url)
                    .show(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == ResourceIds.getId("m4399_ope_id_atv_foreign")) {
            SdkCore core = SdkCore.getInstance();
            UserModel user = core.getUser();
            url = String.format(data.autLink.url, user.uid,
                    user.accessToken,
                    core.getLaunchInfo().appId
            );
            ServiceLauncher.builder().setFragmentClass(ForeignFragment.class)
                    .setNavigation(1)
                    .setEntryUrl(url)
                    .show(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == ResourceIds.getId("m4399_ope_id_atv_link")) {
            // Only a link URL containing the checked feedback path gets udid, uid and accessToken
            // parameters appended, each with a leading '&'; a null or other URL opens unchanged,
            // and this branch uses UCFragment rather than ForeignFragment.
            ForumLink link = data.link;
            url = link.url != null && link.url.contains("my.4399.com/feedback/")
                    ? link.url + "&udid="
                    + SdkCore.getInstance().getPayEnvironment()
                    + "&uid=" + SdkCore.getInstance().getUser().uid
                    + "&accessToken=" + SdkCore.getInstance().getUser().accessToken
                    : link.url;
            ServiceLauncher.builder().setFragmentClass(UCFragment.class)
                    .setNavigation(1)
                    .setEntryUrl(url)
                    .show(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside do not dismiss the dialog; onTouchEvent still forwards them to the
        // account wrapper.
        setCanceledOnTouchOutside(false);

        ImageView close = findViewById(ResourceIds.getId("m4399_ope_id_iv_close"));
        LinearLayout account = findViewById(ResourceIds.getId("m4399_ope_id_ll_account"));
        TextView accountName = findViewById(ResourceIds.getId("m4399_ope_id_tv_account"));
        AlignTextView title = findViewById(ResourceIds.getId("m4399_ope_id_atv_title"));
        AlignTextView errTips = findViewById(ResourceIds.getId("m4399_ope_id_atv_warn_tip"));
        AlignTextView tips = findViewById(ResourceIds.getId("m4399_ope_id_atv_tip"));
        AlignTextView foreign = findViewById(ResourceIds.getId("m4399_ope_id_atv_foreign"));
        AlignTextView link = findViewById(ResourceIds.getId("m4399_ope_id_atv_link"));
        TextView review = findViewById(ResourceIds.getId("m4399_ope_id_tv_review"));
        AlignTextView destroy = findViewById(ResourceIds.getId("m4399_ope_id_atv_destroy"));

        // The views are looked up once here and passed down rather than stored, with content bound
        // before listeners.
        bindContent(close, account, accountName, title,
                errTips, tips, review, foreign, link, destroy);

        bindClickListeners(close, account, title,
                errTips, tips, review, link, foreign, destroy);

        setDimAmount(data.transparency);

        // Once the popup is built, the ANTI show reason is reported to the account wrapper as
        // cleared.
        SdkCore.getInstance().getAccountWrapper()
                .onReasonCleared(AssistController.ShowReason.ANTI);
    }

    /**
     * Forwards every touch the dialog receives to the account wrapper first, then returns the
     * default dialog handling result.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        SdkCore.getInstance().getAccountWrapper().dispatchTouch(event);
        return super.onTouchEvent(event);
    }
}
