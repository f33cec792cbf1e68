/*
 * Decides, when screen recording is opened, whether to show a one-time guide that lists the audio
 * and video permissions or to go straight to the permission settings screen. show7 asks
 * hasFirstEnterFlag, which reads and also clears a per-user preference, so the guide appears only
 * on the first call for each uid. The guide fills its content from PERMISSION_ITEMS through
 * addPermissionItem. Its positive button, like every later call, goes through
 * openPermissionSettings, which closes the user center and launches OperateActivity hosting
 * RecordPermissionFragment. The close icon instead dismisses the guide and shows the record menu
 * again.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.UserCenterDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;

/**
 * 权限引导弹窗，用于处理首次进入录屏时的弹窗，引导用户设置录屏相关权限
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class PermissionGuideDialog {

    /**
     * 所需权限列表，左边是标题 ID, 右边包含描述、图标 ID
     * <p /><code>{{标题, 描述, 图标},...}</code>
     */
    static final int[][] PERMISSION_ITEMS  = {
            {ResourceHelper2.stringId("m4399_record_permission_audio_title"), ResourceHelper2.stringId("m4399_record_permission_audio_desc"), ResourceHelper2.drawableId("m4399_record_permission_audio")},
            {ResourceHelper2.stringId("m4399_record_permission_video_title"), ResourceHelper2.stringId("m4399_record_permission_video_desc"), ResourceHelper2.drawableId("m4399_record_permission_video")},
    };

    /**
     * 是否是第一次进入
     */
    private boolean hasFirstEnterFlag() {
        // The key is scoped by uid: uid 1001 gives key_first_enter_permission_1001, so each
        // account on the device gets its own first entry.
        String firstEnterKey = "key_first_enter_permission_" + SdkCore.getInstance().getUser().uid;
        boolean isFirst = PreferenceHelper.readBoolean(firstEnterKey, true);
        // The flag is cleared as soon as it is read. The guide therefore counts as seen even if
        // the user closes it without opening settings, and a second call returns false.
        if (isFirst) {
            // 存储标示，之后不再视为第一次进入
            PreferenceHelper.writeBoolean(firstEnterKey, false);
        }
        return isFirst;
    }

    /**
     * 打开权限设置，直接启动权限设置 fragment
     *
     * @param activity 用户中心所在 Activity
     */
    private void openPermissionSettings(final Activity activity) {
        UserCenterDialog.sendCloseBroadcast(activity);

        // OperateActivity picks its theme and first fragment from these two extras, so the string
        // keys must match the ones it reads; the translucent theme leaves the screen underneath
        // visible.
        Intent intent = new Intent(activity, OperateActivity.class);
        intent.putExtra("AbsActivity.KEY_ACTIVITY_THEME", ResourceHelper2.styleId("m4399.Operate.Theme.Activity.Translucent"));
        intent.putExtra("AbsActivity.KEY_ENTRY_FRAGMENT", RecordPermissionFragment.class.getName());
        activity.startActivity(intent);
    }

    /**
     * 添加布局条目，根据参数 <code>info</code> 指定的权限标题设置
     *
     * @param container 条目的父容器
     * @param info    标题、描述、图标相关信息
     * @param clickable  条目是否可以点击
     * @return 返回添加的条目
     */
    View addPermissionItem(LinearLayout container, int[] info, boolean clickable) {
        // The inflated row is attached to container before its views are filled. info needs title,
        // description and icon ids at indexes 0, 1 and 2, as in each PERMISSION_ITEMS row.
        View item = OperateSdk2.inflateLayout(ResourceHelper2.layoutId("m4399_record_permission_item"));
        container.addView(item);

        TextView title = item.findViewById(ResourceHelper2.viewId("m4399_record_id_micro_title"));
        title.setText(info[0]);
        TextView desc = item.findViewById(ResourceHelper2.viewId("m4399_record_id_micro_desc"));
        desc.setText(info[1]);

        ImageView icon = item.findViewById(ResourceHelper2.viewId("m4399_record_permission_iv_icon"));
        icon.setImageResource(info[2]);

        // Callers choose whether the row takes touches; the guide passes false, so its rows only
        // display.
        item.setClickable(clickable);
        return item;
    }

    void show7(final Activity activity) {

        if (hasFirstEnterFlag()) {
            final ActionDialog dialog = new ActionDialog(activity, new BaseDialog.DialogBuilder()
                    .setTitleRes(ResourceHelper2.stringId("m4399_record_permission_open_title"))
                    .setWidth(ResourceHelper2.dimenId("m4399_ope_dialog_width_304"))
                    .setContentLayout(ResourceHelper2.layoutId("m4399_record_permission_set_dialog"))
                    .setPositiveButton(ResourceHelper2.stringId("m4399_record_suspension_pop_known"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The guide is dismissed first, then openPermissionSettings
                                    // closes the user center and starts the settings screen.
                                    dialog.dismiss();
                                    // Open the permission settings and waiting for result.
                                    openPermissionSettings(activity);
                                }
                            })) {
                @Override
                protected void initData() {
                    // Rows are added in PERMISSION_ITEMS order, audio first and then video.
                    LinearLayout container = findViewById(ResourceHelper2.viewId("m4399_record_permission_item"));
                    for (int[] info : PERMISSION_ITEMS) {
                        addPermissionItem(container, info, false);
                    }

                    // Closing the guide skips the settings screen entirely. The menu is reopened
                    // on SdkCore's current activity, not on the activity passed to show7.
                    setOnClick(ResourceHelper2.viewId("m4399_ope_id_iv_close"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            // Return back to menu
                            RecordMenu.showMenu(SdkCore.getInstance().getActivity());
                        }
                    });
                }
            };
            // Show dialog as normal
            dialog.show();
        } else {
            // Open the permission settings and waiting for result.
            openPermissionSettings(activity);
        }
    }
}
