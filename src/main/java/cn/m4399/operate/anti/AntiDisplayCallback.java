package cn.m4399.operate.anti;

import cn.m4399.operate.ImagePopup;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.AuthPageConfig2;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.faceverify.SimplePopupConfig;

import java.util.Map;

/** All ways that a indulgence dialog can be displayed. */
interface AntiDisplayCallback {
    /**
     * Shows right away; the onlyFirst gate is applied by the implementation.
     */
    void onDialogShow(NoticeInfo dialog, Map<String, Object> extras);

    /**
     * It triggers a countdown to show a alertdialog.
     *
     * @param dialog A dialog will be shown after <code>delay</code>.
     * @param config The config about show dialogs with delay.
     */
    void showWithCountdown(
            NoticeInfo dialog, Map<String, Object> extras, PopupConfig2.CountdownConfig config, int uTime);

    void onManualCheckDialogShow(PopupConfig dialog, Map<String, Object> extras);

    void onAntiAuthDialogShow(AuthPageConfig2 pageConfig, Map<String, Object> extraMap);

    void onAntiDialogShow(PopupInfo dialog, Map<String, Object> extras);

    void onFvStatusDialogShow(cn.m4399.operate.faceverify.PopupConfig dialog, Map<String, Object> extras);

    void onBubbleShow(SimplePopupConfig tipDialog, Map<String, Object> extras);

    void onBubbleInfoShow(ImagePopup tipDialog, Map<String, Object> extras);

    /**
     * Extras are handed to the heartbeat checker.
     */
    void updateSettings(Map<String, Object> extras);
    /** True stands for focusing on the app, not otherwise. */
    void onFocusChanged(boolean hasFocus);

    /** Cancel to show dialog with delay. */
    void cancelCountdown();

    /**
     * Implemented as the popup controller's login mode.
     */
    void setDialogVisible(boolean visible);

    /**
     * Cancels the countdown and puts the status back to -1.
     */
    void reset();

    /**
     * 1 after a watch starts, -1 after stop or reset, grows by the step count while in background.
     */
    int getStatus();

    /**
     * Resets only the heartbeat counter; the status keeps its value.
     */
    void resetCounter();

    /**
     * Releases every dialog the popup controller holds.
     */
    void dismissAll();
}
