package cn.m4399.operate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.extension.index.DialogWindowHelper;

/**
 * Immersive windows from API 28 (StatusBarHelper builds one only there): the window lays out into
 * the display cutout and behind a transparent status bar; the cutout size is measured by
 * DialogWindowHelper.measureNotch.
 */
@TargetApi(28)
class StatusBarImpl {
    /**
     * Set once a window has been made immersive.
     */
    static boolean enabled;

    /**
     * With measure set, the callback gets the cutout size once or twice, as measureNotch gives it.
     */
    void applyImmersive(Activity activity, ResponseCallback<Integer> callback, boolean measure) {
        applyImmersive(activity);
        if (measure && callback != null) {
            DialogWindowHelper.measureNotch(activity.getWindow(), callback);
        }
    }

    void applyImmersive(Activity activity) {
        applyWindow(activity.getWindow());
    }

    void applyImmersive(Dialog dialog) {
        applyWindow(dialog.getWindow());
    }

    void applyLayoutParams(WindowManager.LayoutParams layoutParams) {
        layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    private void applyWindow(Window window) {
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        applyLayoutParams(layoutParams);
        window.setAttributes(layoutParams);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        enabled = true;
    }
}
