/*
 * Shows a wide dialog built from a DialogModel. The model's two button names become the negative
 * and positive buttons, wired to the listeners the caller passes in. Once initData runs, the
 * model's title and content texts fill two AlignTextView views. The dialog registers itself
 * through setOnALabelClick on both views, so each label click arrives at onResult. onResult hands
 * the result's data string to UrlActionHandler together with the owner activity set in the
 * constructor.
 */
package cn.m4399.operate.faceverify;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionHandler;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;

public class FaceVerifyDialog2 extends ActionDialog implements ResponseCallback<String> {

    private final DialogModel config;

    /**
     * The model and both of its buttons must be non-null, because their names are read while the
     * super call is built and before config is assigned.
     */
    public FaceVerifyDialog2(@NonNull Activity activity, DialogModel model,
            DialogInterface.OnClickListener cancelListener,
            DialogInterface.OnClickListener confirmListener) {
        super(activity, new BaseDialog.DialogBuilder()
                .setContentLayout(ResourceIds.getLayoutRes("m4399_ope_face_verify_narrative"))
                .setWidth(ResourceIds.getDimenRes("m4399_ope_dialog_width_big"))
                .setNegativeButton(model.firstButton.name, cancelListener)
                .setPositiveButton(model.secondButton.name, confirmListener));
        config = model;
        // getOwnerActivity in onResult returns this activity, so it must be set here, before any
        // label can be clicked.
        setOwnerActivity(activity);
    }

    @Override protected void initData() {
        AlignTextView title = findViewById(ResourceIds.getIdRes("m4399_ope_id_fv_atv_title"));
        AlignTextView content =
                findViewById(ResourceIds.getIdRes("m4399_ope_id_fv_atv_content"));
        // With only content missing, only the title is shown. With both missing, nothing is shown.
        if (TextUtils.isEmpty(config.title) || TextUtils.isEmpty(config.content)) {
            // Without a title the content is shown in the title view
            if (TextUtils.isEmpty(config.title)) {
                // Content shown in the title view takes the title's color and styling arguments,
                // not the smaller ones the content view gets below.
                title.setContent(config.content,
                        ResourceIds.getColorRes("m4399_ope_color_333333"), 4.5f, 16);
            } else {
                title.setContent(config.title,
                        ResourceIds.getColorRes("m4399_ope_color_333333"), 4.5f, 16);
            }
        } else {
            // Only when both texts are present is the content view filled, using arguments 4 and
            // 14 rather than the title's 4.5 and 16.
            title.setContent(config.title, ResourceIds.getColorRes("m4399_ope_color_333333"),
                    4.5f, 16);
            content.setContent(config.content, ResourceIds.getColorRes("m4399_ope_color_333333"),
                    4, 14);
        }

        title.setOnALabelClick(this);
        // The content view gets the callback even when it was left empty above.
        content.setOnALabelClick(this);
    }

    /**
     * The result's data is used as the URL, and the dialog itself is passed along to the handler.
     */
    @Override public void onResult(Result<String> action) {
        UrlActionHandler.handleUrl(getOwnerActivity(), this, action.getData());
    }
}
