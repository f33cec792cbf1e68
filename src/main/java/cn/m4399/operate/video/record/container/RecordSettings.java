/*
 * Keeps two recording preferences and the dialog that edits them: a microphone switch stored per
 * uid and a recording duration stored under one shared key. isVoiceSwitchOn and
 * getSelectedDuration read them, with defaults of on and 30. show8 opens SettingsDialog, which
 * builds a grid of the durations 30, 60, 120 and 180 through CheckableGridAdapter and
 * DurationItemHolder. Tapping a grid item checks it and saves its value at once. Tapping the
 * switch flips the stored flag and redraws the switch from the value read back.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.BindableItem;
import cn.m4399.operate.CheckableGridAdapter;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.Predicate;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.ui.base.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public class RecordSettings {
    /**
     * 所有的声音设置 Key，结合用户 uid 生成，防止多用户冲突
     */
    private static String voiceSwitchKey() {
        // For uid 1001 the key is key_voice_switch_1001, so each account reads its own flag.
        return "key_voice_switch_" + SdkCore.getInstance().getUser().uid;
    }

    static void show8(Activity activity) {
        SettingsDialog settingsDialog = new SettingsDialog(activity, new BaseDialog.DialogBuilder());
        settingsDialog.show();
    }

    /**
     * 用户是否启用视频录制环节的声音录制
     */
    public static boolean isVoiceSwitchOn() {
        // Defaults to true, so the microphone is on until the user turns it off.
        return PreferenceHelper.readBoolean(voiceSwitchKey(), true);
    }

    /**
     * 获取用户选中的视频时长 --- Item 的值
     */
    public static int getSelectedDuration() {
        // Unlike the voice switch, this key is not scoped by uid, so every account on the device
        // shares the chosen duration; the value is 30 when nothing is saved.
        return PreferenceHelper.readInt("key_select_duration_item", 30);
    }


    private static class DurationItemHolder extends BindableItem<Integer> {
        TextView durationText;

        @Override
        protected void bindData(int position, Integer item) {
            // The Integer is passed as the single format argument of the duration item string.
            durationText.setText(ResourceHelper2.formatString(ResourceHelper2.stringId("m4399_record_setting_duration_item"),
                    new Object[]{item}));
        }

        @Override
        protected void setupView(View view) {
            // bindData writes into this view, so setupView must have run on the item view first.
            durationText = (TextView) view.findViewById(ResourceHelper2.viewId("m4399_item_view_container"));
        }
    }

    private static class SettingsDialog extends BaseDialog {

        public SettingsDialog(@NonNull Context context, DialogBuilder builder) {
            // The caller's builder gets the settings layout and medium width set before it reaches
            // BaseDialog.
            super(context, builder.setContentLayout(ResourceHelper2.layoutId("m4399_record_set_main_dialog"))
                    .setWidth(ResourceHelper2.dimenId("m4399_dialog_width_medium")));
            // The context must be an Activity, or this cast throws ClassCastException.
            setOwnerActivity((Activity) context);
        }

        /**
         * 切换录视屏过程中是否需要开启麦克风收集声音的功能，并返回切换后的状态
         *
         * @param trigger 是否触发修改
         */
        private boolean toggleVoiceSwitch(boolean trigger) {
            // With trigger false the value is only read. With true the stored value is flipped,
            // with on as the default, so an unset value becomes false and the off drawable is
            // shown.
            if (trigger) {
                PreferenceHelper.writeBoolean(voiceSwitchKey(), !PreferenceHelper.readBoolean(voiceSwitchKey(), true));
            }
            return isVoiceSwitchOn();
        }

        @Override
        protected void onInitView() {
            updateWidth();
        }

        @Override
        protected void initData() {
            // 录视频时长 item 的选择器
            final List<Integer> data = new ArrayList<>();
            // The grid shows these four values in this order, so grid position 2 holds 120.
            data.add(30);
            data.add(60);
            data.add(2 * 60);
            data.add(3 * 60);
            GridView gridLayout = (GridView) findViewById(ResourceHelper2.viewId("m4399_record_setting_durations"));
            final CheckableGridAdapter<Integer> adapter = new CheckableGridAdapter<>(gridLayout, data, DurationItemHolder.class, ResourceHelper2.layoutId("m4399_record_set_duration_item"));
            gridLayout.setAdapter(adapter);
            gridLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped item is marked checked before its value is saved.
                    adapter.setCheckedPosition(position);
                    // 保存当前所选选项
                    PreferenceHelper.writeInt("key_select_duration_item", data.get(position));
                }
            });
            // 默认选中当前所保存的值
            adapter.applyFilter(new Predicate<Integer>() {
                @Override
                public boolean test(Integer item) {
                    // getSelectedDuration returns int, so item is unboxed and compared by value;
                    // the item holding the saved duration starts checked.
                    return item == getSelectedDuration();
                }
            });

            // 退出按钮点击逻辑
            setOnClick(ResourceHelper2.viewId("m4399_id_record_setting_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // 切换麦克风状态
            setOnClick(ResourceHelper2.viewId("m4399_record_id_micro_switch"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The image comes from the value read back after writing, so the switch always
                    // shows what is stored.
                    findViewById(ResourceHelper2.viewId("m4399_record_id_micro_switch"))
                            .setBackgroundResource(ResourceHelper2.drawableId(
                                    toggleVoiceSwitch(true) ? "m4399_record_set_voice_switch_on" : "m4399_record_sett_voice_switch_off")
                            );
                }
            });
            // 获取麦克风状态，并初始化显示
            findViewById(ResourceHelper2.viewId("m4399_record_id_micro_switch"))
                    .setBackgroundResource(ResourceHelper2.drawableId(
                            toggleVoiceSwitch(false) ? "m4399_record_set_voice_switch_on" : "m4399_record_sett_voice_switch_off")
                    );
        }
    }
}
