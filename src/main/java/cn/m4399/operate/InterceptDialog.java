/*
 * Shows the popup for an intercepted payment, built from a PopupInfo2 entity whose two buttons map
 * to the cancel and confirm listeners. initData fills the content, tips and an optional "more" row
 * once the view exists. Tapping the "more" row routes to the game box post detail or, failing
 * that, to a BBS page. Tapping a label inside the content delivers a URL back through onResult,
 * which hands it to UrlActionHandler. Both paths read the owner activity, which the constructor
 * sets.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.anti.BBSFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.ServiceLauncher;
import cn.m4399.operate.component.UrlActionHandler;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;

/**
 * The dialog displayed when a pay is intercepted.
 */
class InterceptDialog extends ActionDialog implements ResponseCallback<String> {
    private final PopupInfo2 entity;

    InterceptDialog(Activity activity, final PopupInfo2 entity,
                    DialogInterface.OnClickListener onCancelClickListener,
                    DialogInterface.OnClickListener onConfirmClickListener) {
        // The wide dialog width is used only when there are tips to show; with empty tips the
        // normal width fits the plain content.
        super(activity, new BaseDialog.DialogBuilder()
                .setContentLayout(ResourceIds.getLayoutId("m4399_ope_pay_index_intercept_dialog"))
                .setWidth(ResourceIds.getDimenId(
                        TextUtils.isEmpty(entity.tips) ?
                                "m4399_dialog_width_normal" :
                                "m4399_ope_dialog_width_big"))
                .setNegativeButton(entity.firstButton.name, onCancelClickListener)
                .setPositiveButton(entity.secondButton.name, onConfirmClickListener));
        // The owner activity must be set here because jumpToTarget and onResult both get their
        // activity from getOwnerActivity rather than from a field.
        setOwnerActivity(activity);

        this.entity = entity;
    }

    @Override
    protected void initData() {
        AlignTextView content = (AlignTextView) findViewById(ResourceIds.getId("m4399_ope_id_atv_content"));
        TextView tips = (TextView) findViewById(ResourceIds.getId("m4399_ope_id_tv_tips"));
        LinearLayout more = (LinearLayout) findViewById(ResourceIds.getId("m4399_ope_id_ll_detail"));
        TextView moreHint = (TextView) findViewById(ResourceIds.getId("m4399_ope_id_tv_detail"));

        // The content is drawn in the dark text color, with the float and int arguments passed to
        // AlignTextView as layout values.
        content.setContent(entity.content, ResourceIds.getColor("m4399_ope_color_333333"),
                4.0F, 14);
        tips.setText(entity.tips);
        // The "more" row is hidden when the link has no name, so a link with an empty name can't
        // be tapped.
        more.setVisibility(TextUtils.isEmpty(entity.link.name) ?
                View.GONE :
                View.VISIBLE);
        moreHint.setText(entity.link.name);
        // bind action for dialog detail。
        content.setOnALabelClick(this);
        // The listener reads entity.link at click time and passes the owner activity, which may
        // have finished by then; jumpToTarget checks for that.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToTarget(getOwnerActivity(), entity.link);
            }
        });
    }

    /**
     * Router jump of intercept entity.
     */
    private void jumpToTarget(Activity activity, PopupInfo2.LinkInfo linkInfo) {
        // Guards against launching anything from a destroyed or missing activity; the call then
        // just logs and returns.
        if (!AppCheck.isActivityAlive(activity)) {
            Logger.debug("WARNING:  error for activity is null");
            return;
        }
        if (linkInfo == null) {
            Logger.debug("WARNING:  error for entity is null");
            return;
        }

        // The game box route needs both a resolvable router action in that package and a nonzero
        // topic id; for example, an installed game box with tid 0 still falls through to the BBS
        // page.
        if (AppCheck.canResolveForPackage("com.m4399.gamecenter.action.ROUTER", "com.m4399.gamecenter") && linkInfo.tid != 0) {
            // jump to gamebox
            new GameBoxLauncher().withGameDetail(ResourceIds.getStringId("m4399_ope_game_box_from_fv"))
                    .withPostDetail(linkInfo.tid, linkInfo.forumsId, "extra_main_anti")
                    .launchOnUiThread(activity);
        } else {
            // jump to bbs
            ServiceLauncher.builder()
                    .setFragmentClass(BBSFragment.class)
                    .setTitle(linkInfo.name)
                    .setNavigation(1)
                    .setEntryUrl(linkInfo.url)
                    .show(activity, OperateActivity.class);
        }
    }

    /**
     * Response of dialog content click.
     */
    @Override
    public void onResult(Result<String> result) {
        // The result data is the URL of the tapped label; this dialog is passed so the handler can
        // act on it.
        UrlActionHandler.handleUrl(getOwnerActivity(), this, result.getData());
    }
}
