/*
 * Shows a confirmation dialog with a title and a body, each rendered in an AlignTextView. Inline
 * label clicks in either text come back through onResult, which hands the result data to
 * UrlActionHandler with the owner activity.
 */
package cn.m4399.operate.anti;

import android.app.Activity;

import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionHandler;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;

class ConfirmDialog extends SecondaryDialog implements ResponseCallback<String> {
    private final String title;
    private final String content;


    /**
     * Sets the layout on the caller's builder itself before passing it up, and records the
     * activity as owner so onResult can get it back from getOwnerActivity.
     */
    ConfirmDialog(Activity activity, BaseDialog.DialogBuilder builder, String title, String content) {
        super(activity, builder.setContentLayout(
                ResourceIds.getLayout("m4399_ope_atv_confirm_dialog")));
        setOwnerActivity(activity);
        this.title = title;
        this.content = content;
    }

    @Override
    public void onResult(Result<String> result) {
        UrlActionHandler.handleUrl(getOwnerActivity(), this, result.getData());
    }

    @Override
    protected void initData() {
        AlignTextView title = findViewById(ResourceIds.getId("m4399_ope_id_atv_title"));
        AlignTextView content = findViewById(ResourceIds.getId("m4399_ope_id_atv_content"));

        title.setContent(this.title,
                ResourceIds.getColor("m4399_ope_color_333333"), 4.5f, 16);
        content.setContent(this.content,
                ResourceIds.getColor("m4399_ope_color_666666"), 2.0f, 14);
        title.setOnALabelClick(this);
        content.setOnALabelClick(this);
    }
}
