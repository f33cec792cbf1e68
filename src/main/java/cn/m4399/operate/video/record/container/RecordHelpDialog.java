/*
 * Shows the help dialog about recording before a recording starts. Closing it through the positive
 * button or the close icon leads to the same first-enter check. The record menu dialog opens only
 * the first time for the current user, after which a per-user preference flag is cleared. In
 * landscape the help text's scroll area gets a fixed height.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;

/**
 * 录屏前的帮助介绍弹窗。
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class RecordHelpDialog extends ActionDialog {

    /**
     * The help layout is set on the builder before the base dialog is built, and the owner
     * activity is kept so the close icon can open the menu on it.
     */
    public RecordHelpDialog(@NonNull Activity context, BaseDialog.DialogBuilder builder) {
        super(context, builder.setContentLayout
                (ResourceHelper2.getLayout("m4399_record_help_dialog")));
        setOwnerActivity(context);
    }

    static void showIntroDialog(final Activity activity) {
        BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder()
                .setTitleRes(ResourceHelper2.getStringId("m4399_record_menu_introduce_title"))
                .setWidth(ResourceHelper2.getDimenId("m4399_ope_dialog_width_304"))
                .setPositiveButton(ResourceHelper2.getStringId("m4399_record_menu_introduce_btn"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // 首次进入时弹出录屏菜单
                                if (checkAndMarkFirstEnter(true)) {
                                    RecordMenu.RecordMenuDialog.showDialog(activity);
                                }
                            }
                        });
        new RecordHelpDialog(activity, builder).show();
    }

    static boolean checkAndMarkFirstEnter(boolean needToMark) {
        // The key includes the user's uid, so each account gets its own first-enter flag, and a
        // missing value counts as a first visit.
        String key = "key_first_enter_" + SdkCore.getInstance().getUser().uid;
        boolean first = PreferenceHelper.readBoolean(key, true);
        // Marking only when the flag is still true avoids writing the preference again once it is
        // false.
        if (first && needToMark) {
            PreferenceHelper.writeBoolean(key, false);
        }
        return first;
    }

    @Override
    protected void onInitView() {
        super.onInitView();
        setOnClick(ResourceHelper2.getId("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordHelpDialog.this.dismiss();

                // 首次进入时弹出录屏菜单
                if (checkAndMarkFirstEnter(true)) {
                    RecordMenu.RecordMenuDialog.showDialog(getOwnerActivity());
                }
            }
        });
    }

    @Override
    protected void initData() {
        // 横屏时要调整滚动区域的高度
        ScrollView scroller = (ScrollView) findViewById(ResourceHelper2.getId("m4399_record_help_scroll"));
        FrameLayout.LayoutParams scrollerParams = (FrameLayout.LayoutParams) scroller.getLayoutParams();
        // In portrait the layout's own height is kept; in landscape the scroll area is fixed at
        // 154 dp so the dialog fits the shorter screen.
        if (OperateSdk4.getInstance().getAccountCallback().isLandscape()) {
            scrollerParams.height
                    = ResourceHelper2.dp(154.0F);
        }
        // The params object is reapplied in both orientations, so the change takes effect.
        scroller.setLayoutParams(scrollerParams);
    }
}
