/*
 * A notice dialog whose title, content and tips come from a ButtonConfig. It cannot be dismissed
 * by touching outside it, it forwards touches to the account wrapper, and anchor clicks in any of
 * its three texts return through onResult to UrlActionHandler. When initData fills the views, it
 * also reports the ANTI show reason.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import cn.m4399.operate.ButtonConfig;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.assist.AssistController;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionHandler;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;

class AntiNoticeDialog extends SecondaryDialog implements ResponseCallback<String> {
    private final ButtonConfig bubbleModel;

    /**
     * The layout comes from the builder the caller passes in, and it must contain the title,
     * destroy and tip views that initData looks up.
     */
    AntiNoticeDialog(Activity activity, ButtonConfig bubbleModel, BaseDialog.DialogBuilder builder) {
        super(activity, builder);
        this.bubbleModel = bubbleModel;
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
    }

    @Override
    public void onResult(Result<String> result) {
        UrlActionHandler.handleUrl(getOwnerActivity(), this, result.getData());
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        SdkCore.getInstance().getAccountWrapper().dispatchTouch(event);
        return super.onTouchEvent(event);
    }

    /**
     * Each text gets its own color, spacing and size: 16, 14 and 12 for title, content and tips.
     * All three send anchor clicks to this dialog.
     */
    @Override
    protected void initData() {
        AlignTextView title = (AlignTextView) findViewById(ResourceIds.getId("m4399_ope_id_atv_title"));
        AlignTextView destroy = (AlignTextView) findViewById(ResourceIds.getId("m4399_ope_id_atv_destroy"));
        AlignTextView tips = (AlignTextView) findViewById(ResourceIds.getId("m4399_ope_id_atv_tip"));
        title.setContent(this.bubbleModel.title, ResourceIds.getColor("m4399_ope_color_333333"), 4.5f, 16);
        destroy.setContent(this.bubbleModel.content, ResourceIds.getColor("m4399_ope_color_ffa92d"), 4.0f, 14);
        tips.setContent(this.bubbleModel.tips, ResourceIds.getColor("m4399_ope_color_bbbbbb"), 3.0f, 12);
        title.setOnALabelClick(this);
        destroy.setOnALabelClick(this);
        tips.setOnALabelClick(this);
        // Reports the ANTI show reason to the account wrapper, as the auth dialog does.
        SdkCore.getInstance().getAccountWrapper().onShowReason(AssistController.ShowReason.ANTI);
    }
}
