/*
 * Shows a face verification result dialog built from a PopupConfig: an icon chosen by status code,
 * a title and narrative, an optional change-account row, an optional close icon and an optional
 * question link. The constructor fixes the layout, the width by screen orientation and the two
 * bottom buttons from the config's first and second buttons. The chained setters store click
 * listeners that initData later attaches to the views, so they must be called before initData
 * runs. Links tapped inside the title or narrative come back through onResult and are handed to
 * UrlActionHandler.
 */
package cn.m4399.operate.faceverify;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog.DialogBuilder;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionHandler;
import cn.m4399.operate.provider.SdkCore;

public class FaceVerifyDialog extends ActionDialog implements ResponseCallback<String> {
    private final PopupConfig model;
    private View.OnClickListener closeListener;
    private View.OnClickListener accountListener;
    private View.OnClickListener doubtListener;

    public FaceVerifyDialog(@NonNull Activity activity, PopupConfig model,
                            DialogInterface.OnClickListener listenerCancel, DialogInterface.OnClickListener listenerConfirm) {
        super(activity, new DialogBuilder()
                .setContentLayout(ResourceHelper2.layoutId("m4399_ope_face_verify_status"))
                .setWidth(ResourceHelper2.getDimension(SdkCore.getInstance().getAccountWrapper().isPortrait() ? "m4399_ope_dialog_width_304" : "m4399_ope_dialog_width_404"))
                .setNegativeButton(model.firstButton.name, listenerCancel)
                .setPositiveButton(model.secondButton.name, listenerConfirm));

        this.model = model;
        setOwnerActivity(activity);
    }

    public FaceVerifyDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    /**
     * Called by the AlignTextViews for a tapped a-label; the result data is passed on as the URL,
     * with this dialog and its owner activity.
     */
    @Override
    public void onResult(Result<String> result) {
        UrlActionHandler.handleUrl(getOwnerActivity(), this, result.getData());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // This runs on every focus change, both gained and lost. A visible view is shown again
        // 500 ms later.
        super.onWindowFocusChanged(hasFocus);
        // compel the placeholder view to remeasure.
        final View placeholder = findViewById(ResourceHelper2.viewId("m4399_ope_id_fv_view_placeholder"));
        // Only a placeholder that initData made visible is toggled, and while it is GONE during
        // the 500 ms delay a further focus change returns here, so delayed runnables do not pile
        // up.
        if (placeholder.getVisibility() != View.VISIBLE) {
            return;
        }
        placeholder.setVisibility(View.GONE);
        placeholder.postDelayed(new Runnable() {
            @Override
            public void run() {
                placeholder.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    public FaceVerifyDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountListener = accountListener;
        return this;
    }

    @Override
    protected void initData() {
        final View accountContainer = findViewById(ResourceHelper2.viewId("m4399_ope_id_fv_ll_account"));
        final TextView account = (TextView) findViewById(ResourceHelper2.viewId("m4399_ope_id_fv_tv_account"));
        final View closeView = findViewById(ResourceHelper2.viewId("m4399_ope_id_fv_iv_close"));
        final View placeholder = findViewById(ResourceHelper2.viewId("m4399_ope_id_fv_view_placeholder"));
        final ImageView status = (ImageView) findViewById(ResourceHelper2.viewId("m4399_ope_id_fv_iv_status"));
        // Codes 1, 2 and 0 pick the success, failure and maintenance images; limit (3) or any
        // other code leaves the layout's default image.
        if (model.iconType == FaceVerify.Status.success.getCode()) {
            status.setImageResource(ResourceHelper2.drawableId("m4399_ope_face_verify_success"));
        } else if (model.iconType == FaceVerify.Status.fail.getCode()) {
            status.setImageResource(ResourceHelper2.drawableId("m4399_ope_face_verify_failure"));
        } else if (model.iconType == FaceVerify.Status.maintain.getCode()) {
            status.setImageResource(ResourceHelper2.drawableId("m4399_ope_face_verify_maintenance"));
        }
        final AlignTextView header = (AlignTextView) findViewById(ResourceHelper2.viewId("m4399_ope_id_fv_atv_status"));
        final AlignTextView narrative = (AlignTextView) findViewById(ResourceHelper2.viewId("m4399_ope_id_fv_atv_narrative"));
        final TextView doubt = (TextView) findViewById(ResourceHelper2.viewId("m4399_ope_id_fv_tv_doubt"));

        // The change-account row shows only when its button has a name; its listener is attached
        // even when the row is hidden.
        accountContainer.setVisibility(TextUtils.isEmpty(model.changeAccountButton.name) ? View.GONE : View.VISIBLE);
        account.setText(model.changeAccountButton.name);
        accountContainer.setOnClickListener(accountListener);

        // 不允许关闭
        if (TextUtils.isEmpty(model.closeButton.func)) {
            // 存在切换账号
            closeView.setVisibility(accountContainer.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.GONE);
        } else {
            closeView.setVisibility(View.VISIBLE);
        }

        // Cases traced: not closable without account gives close GONE and placeholder VISIBLE; not
        // closable with account gives close INVISIBLE, keeping its space, and placeholder GONE;
        // closable gives close VISIBLE and placeholder GONE.
        placeholder.setVisibility(closeView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

        // Attached even when the close icon is not visible; a null listener leaves it without a
        // click action.
        closeView.setOnClickListener(closeListener);

        header.setContent(model.title, ResourceHelper2.getColor("m4399_ope_color_333333"), 4.5f, 16);
        narrative.setContent(model.content, ResourceHelper2.getColor("m4399_ope_color_333333"), 4f, 14);

        // 疑问
        if (TextUtils.isEmpty(model.link.name)) {
            doubt.setVisibility(View.GONE);
        } else {
            doubt.setVisibility(View.VISIBLE);
            // The link name is read as HTML, so markup in it is rendered as styled text.
            doubt.setText(Html.fromHtml(model.link.name));
            doubt.setOnClickListener(doubtListener);
        }
        // Both text views report tapped a-labels to this dialog's onResult.
        header.setOnALabelClick(this);
        narrative.setOnALabelClick(this);
    }

    public FaceVerifyDialog setDoubtListener(View.OnClickListener doubtListener) {
        this.doubtListener = doubtListener;
        return this;
    }
}
