/*
 * Shows the screen-recording menu for an activity and routes each menu choice to recording, help,
 * settings or the saved-video list. showMenu marks the shared RecordContainer as preparing, then
 * opens either the intro dialog on first entry or the menu dialog. The menu dialog counts stored
 * records that have a video file, fills the quick-cut, my-video and duration rows, and lays out
 * the entrance buttons by orientation. Its click handlers open the help dialog, confirm quitting,
 * start normal or quick-cut recording after a storage check, open the record list, or open
 * settings. All recording state goes through the RecordContainer singleton, and start and stop use
 * the activity held by SdkCore rather than the dialog's owner.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.page.video.list.RecordListFragment;
import cn.m4399.operate.ui.video.share.StorageModel;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.AbsActivity;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;
import cn.m4399.operate.video.record.sus.SuspensionController;

/**
 * The container of the main menu.
 * <p>
 * If it's the first use, we display the user guide dialog, or we show the menu.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class RecordMenu {
    /**
     * The state is set to STATE_PREPARING before either dialog appears; within this class only the
     * normal-recording button later moves it to STATE_STARTED. The intro dialog is shown when
     * checkAndMarkFirstEnter(false) returns true, otherwise the menu.
     */
    static void showMenu(Activity act) {
        getRecordConfig().state = RecordContainer.STATE_PREPARING;
        if ( RecordHelpDialog.checkAndMarkFirstEnter(false))
            RecordHelpDialog.showIntroDialog(act);
        else
            RecordMenuDialog.showDialog(act);
    }

    static class RecordMenuDialog extends BaseDialog {

        public RecordMenuDialog(@NonNull Context context, DialogBuilder builder) {
            super(context, builder.setContentLayout(ResourceIds.getLayoutId("m4399_record_menu_main_dialog"))
                    .setWidth(ResourceIds.getDimenId("m4399_dialog_width_medium")));
            // The context is cast to Activity, so it must be one or this throws
            // ClassCastException; the click handlers later read it back through
            // getOwnerActivity().
            setOwnerActivity((Activity) context);
        }

        static void showDialog(Activity act) {
            RecordMenuDialog dialog =
                    new RecordMenuDialog(act, new BaseDialog.DialogBuilder());
            dialog.show();
        }

        /**
         * The title is a string resource id passed to setText(int), while the prompt is literal
         * text; the prompt and arrow are made visible here and nothing in this class hides them
         * again.
         */
        private void bindMenuItem(ViewGroup layout, int title, String prompt) {
            // Menu item's title
            ((TextView) layout.findViewById(ResourceIds.getViewId("m4399_record_id_menu_item_tv")))
                    .setText(title);

            // Menu item's prompt
            TextView promptTv = layout.findViewById(ResourceIds.getViewId("m4399_record_id_menu_prompt"));
            promptTv.setVisibility(View.VISIBLE);
            promptTv.setText(prompt);

            // Menu item's arrow
            layout.findViewById(ResourceIds.getViewId("m4399_record_id_menu_arrow"))
                    .setVisibility(View.VISIBLE);
        }

        /**
         * Called before another dialog opens over the menu so the screen behind is not dimmed
         * twice; onInitView adds the flag back when the menu regains focus.
         */
        private void clearDimBehind() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        protected void onInitView() {
            // 我的视频
            ViewGroup myVideo = (ViewGroup) findViewById(ResourceIds.getViewId("m4399_ope_id_record_menu_my_video"));
            // Only records for which hasVideoFile holds are counted, so 3 records with 2 video
            // files show "2" on the my-video row, and an empty array shows "0".
            StorageModel[] files = getRecordConfig().recordStorage.listAllRecords();
            int count = 0;
            for (StorageModel file : files) {
                Logger.verboseObject(file);
                if (getRecordConfig().recordStorage.hasVideoFile(file)) count += 1;
            }

            // 快速裁剪
            View editVideo = findViewById(ResourceIds.getViewId("m4399_record_id_entrance_edit"));
            // 快速裁剪的按钮
            editVideo.findViewById(ResourceIds.getViewId("m4399_id_record_menu_entrance_iv"))
                    .setBackgroundResource(ResourceIds.getDrawableId("m4399_record_menu_edit"));
            // 快速裁剪的标题
            TextView title = editVideo.findViewById(ResourceIds.getViewId("m4399_id_record_menu_entrance_tv_title"));
            // The selected duration gets an "s" suffix inside a font tag, so a duration of 30
            // becomes "<font color='#27c089'>30s</font>", which is inserted into the cut title
            // format and rendered by Html.fromHtml.
            String colorText = String.format("<font color='#27c089'>%ss</font>", RecordSettings.getSelectedDuration());
            title.setText(Html.fromHtml(ResourceIds.getString(ResourceIds.getStringId("m4399_record_menu_cut_title"),
                    colorText)));
            // 快速裁剪的描述
            TextView desc = editVideo.findViewById(ResourceIds.getViewId("m4399_id_record_menu_entrance_tv_desc"));
            desc.setText(ResourceIds.getStringId("m4399_record_menu_cut_desc"));

            // Bind menu items
            // 我的视频
            bindMenuItem(myVideo, ResourceIds.getStringId("m4399_record_menu_my_video"), String.valueOf(count));

            // 录制时长
            ViewGroup recordDuration = (ViewGroup) findViewById(ResourceIds.getViewId("m4399_ope_id_record_menu_set"));
            // The duration row's prompt is the set-time format string filled with the same
            // selected duration used in the quick-cut title.
            bindMenuItem(recordDuration, ResourceIds.getStringId("m4399_record_menu_set"),
                    ResourceIds.getString(ResourceIds.getStringId("m4399_record_menu_set_time"),
                    RecordSettings.getSelectedDuration()));
            // 设置按钮
            findViewById(ResourceIds.getViewId("m4399_ope_id_record_menu_set")).setBackgroundResource(ResourceIds.getDrawableId("m4399_ope_support_dialog_btn_single_bg"));

            // 录制和编辑button布局
            LinearLayout llEntrance=(LinearLayout)findViewById(ResourceIds.getViewId("m4399_record_id_ll_entrance"));
            // The entrance buttons stack vertically in portrait and sit side by side in landscape,
            // as reported by the account callback's isPortrait.
            llEntrance.setOrientation(OperateSdk4.getInstance().getAccountCallback().isPortrait()
                    ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

            // Dim the background behind the menu panel
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Re-applies the window's own attributes on every focus change, before the views are
            // rebuilt.
            Window window = getWindow();
            if (window != null)
                window.setAttributes(window.getAttributes());

            // onInitView runs again each time the menu regains focus, for example after the help,
            // settings or quit dialog closes or the list activity returns, so the video count and
            // duration are refreshed and the dim flag removed by clearDimBehind is restored.
            if (hasFocus)
                onInitView();
        }

        @Override
        protected void initData() {
            // Help
            setOnClick(ResourceIds.getViewId("m4399_id_record_menu_help"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu stays open underneath the help dialog; only its dimming is removed.
                    clearDimBehind();
                    RecordHelpDialog.showIntroDialog(getOwnerActivity());
                }
            });

            // 结束录屏
            setOnClick(ResourceIds.getViewId("m4399_id_record_menu_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearDimBehind();
                    // The positive button only dismisses the confirmation and leaves recording
                    // untouched; the negative button hides the floating suspension, stops
                    // recording through the container, then closes both dialogs.
                    new MessageDialog(getOwnerActivity(), new BaseDialog.DialogBuilder()
                            .setTitleRes(ResourceIds.getStringId("m4399_record_menu_quit_title"))
                            .setWidth(ResourceIds.getDimenId("m4399_dialog_width_304"))
                            .setPositiveButton(ResourceIds.getStringId("m4399_record_menu_quit_btn_postive"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Resume
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(ResourceIds.getStringId("m4399_record_menu_quit_btn_negative"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Close
                                            SuspensionController.getInstance().hide();
                                            getRecordConfig()
                                                    .stopRecording(currentActivity(), false);
                                            dialog.dismiss();
                                            // No interface here declares dismiss(), so this
                                            // resolves to the enclosing RecordMenuDialog and
                                            // closes the menu after the confirmation.
                                            dismiss();
                                        }
                                    }), ResourceIds.getStringId("m4399_record_menu_quit_msg")) {
                        @Override
                        protected void initData() {
                            // The base setup runs first so the title and message views exist
                            // before their margins change; the casts assume both views sit in a
                            // LinearLayout. The title gets a 28dp top margin and the message 6dp
                            // top and 10dp bottom, keeping the horizontal margins.
                            super.initData();
                            // Adjust the margins of the title and the message
                            TextView title = (TextView) findViewById(ResourceIds.getViewId("m4399_id_tv_dialog_title"));
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
                            lp.setMargins(lp.leftMargin, ResourceIds.dpToPx(28), lp.rightMargin, lp.bottomMargin);
                            title.setLayoutParams(lp);

                            TextView content = (TextView) findViewById(ResourceIds.getViewId("m4399_component_tv_message"));
                            LinearLayout.LayoutParams lpMsg = (LinearLayout.LayoutParams) content.getLayoutParams();
                            lpMsg.setMargins(lpMsg.leftMargin, ResourceIds.dpToPx(6), lpMsg.rightMargin, ResourceIds.dpToPx(10));
                            content.setLayoutParams(lpMsg);

                        }
                    }.show();
                }
            });

            // 快速裁剪
            setOnClick(ResourceIds.getViewId("m4399_record_id_entrance_edit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recording starts only if the storage check on the video directory succeeds;
                    // on failure nothing happens and the menu stays open. Quick cut passes true as
                    // the first flag, reports click 64 and leaves the container state as it was.
                    new StorageChecker().checkStorage(getOwnerActivity(),
                            getRecordConfig().recordStorage.getVideoDir(),
                            new ResponseCallback<Void>() {
                                @Override
                                public void onResult(Result<Void> result) {
                                    if (result.isSuccess()) {
                                        getRecordConfig().startRecording(
                                                currentActivity(), true,  true);
                                        ClickEventReporter.reportClick(64);
                                        dismiss();
                                    }
                                }
                            });
                }
            });

            // Normal recording
            setOnClick(ResourceIds.getViewId("m4399_record_id_entrance_recording"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new StorageChecker().checkStorage(getOwnerActivity(),
                            getRecordConfig().recordStorage.getVideoDir(),
                            new ResponseCallback<Void>() {
                                @Override
                                public void onResult(Result<Void> result) {
                                    if (result.isSuccess()) {
                                        // Unlike quick cut, normal recording sets STATE_STARTED
                                        // before startRecording is called, then passes false as
                                        // the first flag and reports click 78.
                                        getRecordConfig().state = RecordContainer.STATE_STARTED;
                                        getRecordConfig().startRecording(
                                                currentActivity(), false,  true);
                                        ClickEventReporter.reportClick(78);
                                        dismiss();
                                    }
                                }
                            });
                }
            });

            // My video
            setOnClick(ResourceIds.getViewId("m4399_ope_id_record_menu_my_video"), new View.OnClickListener() {
                // Each listener keeps its own lastClickTime, and a click counts only if more than
                // 500 ms passed since the previous one. lastClickTime is updated even when a click
                // is ignored, so taps 400 ms apart open the list once and then never again until a
                // pause longer than 500 ms.
                private long lastClickTime = 0;
                @Override
                public void onClick(View view) {
                    long clickTime = SystemClock.elapsedRealtime();
                    if ((clickTime - lastClickTime) > 500){
                        AbsActivity.builder(getOwnerActivity(), OperateActivity.class)
                                .setEntryFragment(RecordListFragment.class).start();
                    }
                    lastClickTime = clickTime;
                }
            });

            // Set screens
            setOnClick(ResourceIds.getViewId("m4399_ope_id_record_menu_set"), new View.OnClickListener() {
                // The same 500 ms throttle guards the settings screen; the dimming is cleared only
                // when the click passes, since settings open over the menu.
                private long lastClickTime = 0;
                @Override
                public void onClick(View v) {
                    final long clickTime = SystemClock.elapsedRealtime();
                    if ((clickTime - lastClickTime) > 500){
                        clearDimBehind();
                        RecordSettings.show8(getOwnerActivity());
                    }
                    lastClickTime = clickTime;
                }
            });
        }
    }

    /**
     * Every read and write of recording state in this class goes through this singleton, so the
     * menu and the recorder share one state value.
     */
    private static RecordContainer getRecordConfig() {
        return RecordContainer.getInstance();
    }

    /**
     * This activity comes from SdkCore and may differ from the dialog's owner activity, which is
     * used only for showing dialogs and starting screens.
     */
    private static Activity currentActivity() {
        return SdkCore.getInstance().getActivity();
    }
}
