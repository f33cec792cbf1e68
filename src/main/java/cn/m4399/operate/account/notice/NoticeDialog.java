/*
 * Shows a notice dialog over the SDK's current activity, with a title and message drawn by
 * AlignTextView, a close button and a selectable tip toggle. The views are wired in the overridden
 * BaseDialog hooks onInitView and initData. Link clicks inside the message come back through
 * onResult, which hands the link data to UrlActionHandler together with this dialog.
 */
package cn.m4399.operate.account.notice;

import android.view.View;
import android.widget.ImageView;

import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.StringKit;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.component.UrlActionHandler;
import cn.m4399.operate.provider.SdkCore;

public class NoticeDialog extends BaseDialog implements ResponseCallback<String> {
    private final String title;
    /**
     * Not final, because initData rewrites it with CRLF breaks turned into br tags before display.
     */
    private String message;

    /**
     * The dialog is bound to whichever activity SdkCore holds at construction time, and onResult
     * later looks the activity up again.
     */
    public NoticeDialog(String title, String message) {
        super(SdkCore.getInstance().getActivity(), new DialogBuilder()
                .setWidth(ResourceIds.getDimenId("m4399_dialog_width_medium"))
                .setContentLayout(ResourceIds.getLayoutId("m4399_ope_notice_main_dialog"))
                .setTheme(ResourceIds.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent")));
        this.title = title;
        this.message = message;
    }

    @Override
    protected void onInitView() {
        setOnClick(ResourceIds.getViewId("m4399_ope_id_base_dialog_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        updateWidth();
    }

    @Override
    public void onResult(Result<String> action) {
        // Receives link clicks from the message view registered in initData and passes the clicked
        // data to UrlActionHandler.
        UrlActionHandler.handleUrl(SdkCore.getInstance().getActivity(), this, action.getData());
    }

    @Override
    protected void initData() {
        MaxHeightScrollView scrollView = findViewById(ResourceIds.getViewId("m4399_ope_id_scroll_tip_text"));
        scrollView.setMaxHeight(ResourceIds.getDimenId("m4399_operate_notice_dialog_max_height"));

        AlignTextView titleView = findViewById(ResourceIds.getViewId("m4399_ope_id_atv_title"));
        // Title and message are each set only when non-empty; otherwise the view keeps its layout
        // content.
        if (StringKit.allNotEmpty(title)) {
            titleView.setContent(title, ResourceIds.getColorId("m4399_ope_color_333333"),
                    4.0F, 16);
        }

        if (StringKit.allNotEmpty(message)) {
            // 解析内容原有分行断句
            message = message.replace("\r\n", "<br/>");
            AlignTextView messageView = findViewById(ResourceIds.getViewId("m4399_ope_id_atv_message"));
            messageView.setContent(message, ResourceIds.getColorId("m4399_ope_color_666666"),
                    3.0F, 14);
            // Only registered when a message is shown, so an empty message gets no link handling.
            messageView.setOnALabelClick(this);
        }

        final ImageView selectTip = findViewById(ResourceIds.getViewId("m4399_ope_id_cb_select_not_tip"));
        setOnClick(ResourceIds.getViewId("m4399_ope_id_cb_select_container"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap on the container flips the tip icon's selected state.
                selectTip.setSelected(!selectTip.isSelected());
            }
        });
    }
}
