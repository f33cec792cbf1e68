/*
 * On Android P and later, lets fullscreen activity and dialog windows draw into the display
 * cutout. Both public adapt methods take the window and the orientation and pass them to
 * applyCutoutMode. That method sets the short-edges cutout mode only when the window theme's
 * windowFullscreen attribute is true. In portrait it also extends the layout behind the status
 * bar; in landscape it clears those two layout flags.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class CutoutHelper {

    public static void adaptDialog(Dialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Activity activity = dialog.getOwnerActivity();
            Window window = dialog.getWindow();
            applyCutoutMode(window, isPortrait(activity));
        }
    }

    private static void applyCutoutMode(Window window, boolean portrait) {
        // 设置窗口显示到刘海区
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && window != null && isFullscreen(window)) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layoutParams);
            View decorView = window.getDecorView();
            if (portrait) {
                // 竖屏时内容布局延伸到状态栏区域
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                // 清除上述布局标志
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                        & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

    public static boolean isPortrait(Activity activity) {
        // Stays false when the activity is not alive, so the landscape branch is used in that
        // case.
        boolean portrait = false;
        if (AppCheck.isActivityAlive(activity)) {
            int rotation = activity.getWindowManager()
                    .getDefaultDisplay()
                    .getRotation();
            // Rotation 0 or 180 counts as portrait. A requested portrait orientation also counts
            // as portrait, even when the display reports 90 or 270.
            if (rotation == Surface.ROTATION_0 // 当前竖屏
                    || rotation == Surface.ROTATION_180
                    || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                portrait = true;
            }
        }
        return portrait;
    }

    private static boolean isFullscreen(Window window) {
        TypedValue value = new TypedValue();
        Resources.Theme theme = window.getContext().getTheme();
        theme.obtainStyledAttributes(new int[]{android.R.attr.windowFullscreen}).getValue(0, value);
        // A missing or non-boolean attribute is treated as not fullscreen, so the window is left
        // unchanged.
        if (value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return false;
    }

    public static void adaptActivity(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = activity.getWindow();
            applyCutoutMode(window, isPortrait(activity));
        }
    }
}
