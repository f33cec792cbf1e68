/*
 * Confirms hiding the floating button and tracks whether it should stay hidden at game start.
 * checkAndShow chooses between a toast and the dialog. The dialog's buttons and check boxes write
 * two preference flags and a static flag, and tell the account wrapper to add or clear the
 * hide-dialog show reason. hideOnStartGame lives only in memory, while the no-reminder and
 * hide-on-start choices persist through PreferenceHelper, and shouldHideOnStart needs both. The
 * dialog shows an animated GIF from app assets inside a WebView.
 */
package cn.m4399.operate.assist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog.DialogBuilder;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * 功能：隐藏悬浮球的确认弹窗
 */

class FabHideDialog extends ActionDialog {
    /**
     * Preference key for the persisted hide-on-start choice, read only through
     * readHideOnStartPref.
     */
    private static final String KEY_FAB_HIDE_START_GAME = "key_fab_hide_start_game";
    /**
     * Preference key written by the no-reminder check box; when it is true, checkAndShow skips the
     * dialog.
     */
    private static final String KEY_FAB_REMINDER = "key_FAB_REMINDER";
    /**
     * Static, so it spans all instances. It is set when a dialog initialises its content and
     * cleared only by the two buttons, and checkAndShow uses it to avoid opening a second dialog.
     */
    private static boolean dialogVisible = false;
    /**
     * Held in memory only, so it starts false in each process. It is set true when hiding is
     * confirmed and false on cancel.
     */
    private static boolean hideOnStartGame = false;

    FabHideDialog(@NonNull Activity activity, DialogBuilder builder) {
        super(activity, builder
                .setContentLayout(ResourceHelper2.getLayout("m4399_ope_fab_hide_dialog_layout"))
                .setWidth(ResourceHelper2.getDimen("m4399_ope_dialog_width_304")));
    }

    /**
     * Wraps a single image in a minimal HTML page that stretches it to fill the WebView.
     */
    private String buildImageHtml(String file) {
        return "<!DOCTYPE html><html><head>"
                + "    <meta charset=\"UTF-8\">"
                + "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
                + "    <title>img</title></head><body>"
                + "    <img src=\"" + file + "\" style=\"width: 100%;height: 100%;\"/></body></html>";
    }

    private static void showDialog(Context context) {
        // The context is cast to Activity, so a caller passing any other Context gets a
        // ClassCastException.
        new FabHideDialog(((Activity) context), new DialogBuilder()
                .setPositiveButton(ResourceHelper2.getString("m4399_ope_fab_hide_positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideOnStartGame = true;
                        dialogVisible = false;
                        SdkCore.getInstance().getAccountWrapper().onShowReason(AssistController.ShowReason.ASSIST_HIDE_DIALOG);
                        dialog.dismiss();
                        ClickEventReporter.reportClick(158);
                        // Chooses between two toast strings according to the stored hide-on-start
                        // choice, and sends an extra report only when that choice is set.
                        if (readHideOnStartPref()) {
                            AppNavigator.showToast(ResourceHelper2.getString("m4399_ope_fab_hide_display_next_startup"));
                            ClickEventReporter.reportClick(157);
                        } else {
                            AppNavigator.showToast(ResourceHelper2.getString("m4399_ope_fab_hide_flip_device_redisplay"));
                        }
                        // Reported only when the no-reminder box was ticked; its listener has
                        // already saved that choice by the time a button is pressed.
                        if (PreferenceHelper.readBoolean(KEY_FAB_REMINDER, false)) {
                            ClickEventReporter.reportClick(160);
                        }
                    }
                })
                .setNegativeButton(ResourceHelper2.getString("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideOnStartGame = false;
                        dialogVisible = false;
                        // Cancel clears the hide-dialog reason that both the confirm button and
                        // checkAndShow add.
                        SdkCore.getInstance().getAccountWrapper().onReasonCleared(AssistController.ShowReason.ASSIST_HIDE_DIALOG);
                        dialog.dismiss();
                        ClickEventReporter.reportClick(159);
                        if (PreferenceHelper.readBoolean(KEY_FAB_REMINDER, false)) {
                            ClickEventReporter.reportClick(160);
                        }
                    }
                })).show();
    }

    /**
     * 传感器不可用时不弹窗，弹出提示操作Toast
     * 如果用户勾选了不再提醒，不弹出该Dialog，设置标记位并弹出提示操作Toast
     * 否则在Dialog未显示时弹出Dialog
     *
     * @param context 上下文
     */
    static void checkAndShow(Context context) {
        // Without a usable ShakeDetector no dialog is shown and hideOnStartGame is left unchanged,
        // but the hide reason is still added.
        if (!ShakeDetector.isAvailable()) {
            AppNavigator.showToast(ResourceHelper2.getString("m4399_ope_fab_hide_display_next_startup"));
            SdkCore.getInstance().getAccountWrapper().onShowReason(AssistController.ShowReason.ASSIST_HIDE_DIALOG);
        } else if (PreferenceHelper.readBoolean(KEY_FAB_REMINDER, false)) {
            hideOnStartGame = true;
            SdkCore.getInstance().getAccountWrapper().onShowReason(AssistController.ShowReason.ASSIST_HIDE_DIALOG);
            if (readHideOnStartPref()) {
                AppNavigator.showToast(ResourceHelper2.getString("m4399_ope_fab_hide_display_next_startup"));
            } else {
                AppNavigator.showToast(ResourceHelper2.getString("m4399_ope_fab_hide_flip_device_redisplay"));
            }
        } else {
            // Ignores a repeat call while a dialog is still open.
            if (dialogVisible) {
                return;
            }
            showDialog(context);
        }
    }

    @Override
    protected void initData() {
        // Marks the dialog visible as soon as its content is initialised, before any button is
        // pressed.
        dialogVisible = true;
        ClickEventReporter.reportClick(156);
        // Resets the scroll position to the top after a 100 ms delay posted on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ScrollView scrollView = findViewById(ResourceHelper2.getId("m4399_ope_id_fab_hide_dialog_scroll"));
                scrollView.scrollTo(0, 0);
            }
        }, 100);

        CheckBox cb = findViewById(ResourceHelper2.getId("m4399_fab_hide_no_reminder"));
        cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written on each toggle rather than on a button press, so the choice persists
                // even if the dialog is cancelled.
                PreferenceHelper.writeBoolean(KEY_FAB_REMINDER, isChecked);
            }
        });
        CheckBox toggle = findViewById(ResourceHelper2.getId("m4399_fab_hide_start_game"));
        // Starts from the stored value so that the box matches the preference.
        toggle.setChecked(readHideOnStartPref());
        toggle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.writeBoolean(KEY_FAB_HIDE_START_GAME, isChecked);
            }
        });
        loadGifAnimation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Re-reads the preference each time focus returns, so the box reflects writes made while
        // focus was elsewhere, such as through setHideOnStartGame.
        if (hasFocus) {
            CheckBox toggle = findViewById(ResourceHelper2.getId("m4399_fab_hide_start_game"));
            toggle.setChecked(readHideOnStartPref());
        }
    }

    /**
     * 是否隐藏悬浮球，读取启动游戏时隐藏的偏好设置
     *
     * @return 是否隐藏悬浮球
     */
    static boolean isFabHidden() {
        // Returns the same value as readHideOnStartPref; unlike shouldHideOnStart, it ignores
        // hideOnStartGame.
        return readHideOnStartPref();
    }

    /**
     * 启动时是否隐藏悬浮球
     *
     * @return 结果
     */
    static boolean shouldHideOnStart() {
        // True only if hiding was confirmed in this process and the preference is still set. After
        // a restart hideOnStartGame is false, so this returns false until it is set again.
        return hideOnStartGame && readHideOnStartPref();
    }

    /**
     * 中心设置
     */
    static void setHideOnStartGame(boolean enable) {
        // Updates the memory flag and the preference together, and adds the center-set-hide reason
        // even when enable is false.
        hideOnStartGame = enable;
        PreferenceHelper.writeBoolean(KEY_FAB_HIDE_START_GAME, enable);
        SdkCore.getInstance().getAccountWrapper().onShowReason(AssistController.ShowReason.CENTER_SET_HIDE);
    }

    /**
     * 读取偏好设置
     *
     * @return 结果
     */
    private static boolean readHideOnStartPref() {
        return PreferenceHelper.readBoolean(KEY_FAB_HIDE_START_GAME, false);
    }

    private void loadGifAnimation() {
        AlWebView alWebView = findViewById(ResourceHelper2.getId("m4399_fab_hide_webview_gif"));
        alWebView.setVisibility(View.VISIBLE);
        alWebView.setTransparentBackground();
        alWebView.findViewById(ResourceHelper2.getId("m4399_smooth_progress_bar")).setVisibility(View.GONE);
        WebView webView = alWebView.findViewById(ResourceHelper2.getId("m4399_native_webview"));
        // The asset folder is the base URL so that the page can reference the asset GIF; a null
        // MIME type makes WebView treat the data as text/html.
        webView.loadDataWithBaseURL("file:///android_asset/",
                buildImageHtml("file:///android_asset/m4399_ope_fab_hide_animation.gif"),
                null, null, null);
    }
}
