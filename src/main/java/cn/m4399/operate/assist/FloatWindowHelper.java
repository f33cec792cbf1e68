/*
 * Builds the window parameters for the floating ball and computes the area it may move in.
 * createLayoutParams picks a window type from the context and API level, and adds flags that let
 * touches pass to other windows. getUsableSize starts from the default display size. Depending on
 * the API level, orientation, status and navigation bar heights and device brand, it then switches
 * to the real display size or adds or subtracts bar heights. It returns width first, then height.
 */
package cn.m4399.operate.assist;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.NavigationBarUtils;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.StatusBarHelper;

/**
 * Helper object to create layout params for float window.
 */
public class FloatWindowHelper {

    /**
     * @return The layoutParams for the window.
     */
    static WindowManager.LayoutParams createLayoutParams(Context context) {
        WindowManager.LayoutParams layout = new WindowManager.LayoutParams();

        // Not focusable leaves key input with the app. Not touch modal passes touches outside the
        // window to windows behind it. No limits lets the window extend past the screen, and watch
        // outside delivers ACTION_OUTSIDE events.
        layout.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && NavigationBarUtils.isNavigationBarShown()) {
            layout.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }

        // An activity hosts the view in its own window; otherwise a system window type is used.
        if (context instanceof Activity) {
            layout.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if (!"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                    layout.type = WindowManager.LayoutParams.TYPE_TOAST;
                } else {
                    layout.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layout.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layout.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
        } else {
            layout.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        layout.format = PixelFormat.RGBA_8888;
        // START|TOP makes layoutParams x/y offsets from the top-left corner, which FloatBallView's
        // clamping assumes.
        layout.gravity = Gravity.START | Gravity.TOP;
        layout.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        layout.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        // The current time in the title gives each created window its own title.
        layout.setTitle("GameAssistWindow:" + System.currentTimeMillis());

        StatusBarHelper.applyLayoutParams(layout);

        return layout;
    }

    /**
     * Compares the long side with the short side of the real display size. For example, 2340x1080
     * gives 2.17, which is tall, while 1920x1080 gives 1.78, which is not. Below API 21 the result
     * is always false.
     */
    private static boolean isTallScreen(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return false;
        }

        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);

        return (point.x < point.y ? (((float) point.y) / ((float) point.x)) :
                (((float) point.x) / ((float) point.y))) >= 1.97F;
    }

    public static Pair<Integer, Integer> getUsableSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int x = wm.getDefaultDisplay().getWidth();
        int y = wm.getDefaultDisplay().getHeight();

        boolean landscape = OperateSdk4.getInstance().getAccountCallback().isLandscape();
        int statusHeight = StatusBarHelper.getStatusBarHeight(context);
        boolean visibleBefore = NavigationBarUtils.isNavigationBarShown();
        String brand = Build.BRAND;

        // From API 28 on, start from the real display size and correct it per device.
        if (DeviceInfo.sdkVersion >= 28) {
            Point on = new Point();
            wm.getDefaultDisplay().getRealSize(on);
            // True when the real size exceeds the reported size by more than the status bar
            // height. Height is checked in landscape and width in portrait.
            boolean includesNavigationBarAfter =
                    landscape ? on.y > y + statusHeight : on.x > x + statusHeight;

            // Because && binds tighter than ?:, this is (flag && brand matches) ?
            // navigationBarShown : flag. So only for that brand is a true flag replaced by the
            // stored navigation bar state.
            includesNavigationBarAfter = includesNavigationBarAfter && "ZTE".equals(brand)
                    ? NavigationBarUtils.navigationBarShown : includesNavigationBarAfter;

            // Switches to the real display size if a nav bar height is known, if the real size
            // includes the bar and the bar was visible, or if it does not include it on that one
            // brand. When no nav bar height is known, the status bar height is removed from height
            // in landscape or width in portrait, except on two brands.
            if (StatusBarHelper.getNavBarHeight() != 0
                    || (includesNavigationBarAfter && visibleBefore)
                    || (!includesNavigationBarAfter && "ZTE".equals(brand))) {
                y = on.y;
                x = on.x;
                if (StatusBarHelper.getNavBarHeight() == 0
                        && !("blackshark".equals(brand) || "HONOR".equals(brand))) {
                    if (landscape) {
                        y = y - statusHeight;
                    } else {
                        x = x - statusHeight;
                    }
                }
            }

            // Subtracts the nav bar inset when a bar height is known and the real size includes
            // the bar, but the bar was hidden before.
            if (StatusBarHelper.getNavBarHeight() != 0
                    && includesNavigationBarAfter && !visibleBefore) {
                int navigationBarHeight = NavigationBarUtils.getNavBarInset(true, context);
                if (landscape) {
                    y = y - navigationBarHeight;
                } else {
                    x = x - navigationBarHeight;
                }
            }
        }

        if (DeviceInfo.sdkVersion < 28) {
            // On tall screens the status bar height is removed and the nav inset is added back if
            // the bar is visible. For example, with status 60 and inset 120 in landscape, the
            // height grows by 60. Other screens change only on one brand with a hidden bar, adding
            // twice the status height.
            if (isTallScreen(context)) {
                if (landscape) {
                    y = y - statusHeight
                            + (visibleBefore ? NavigationBarUtils.getNavBarInset(true, context)
                            : 0);
                } else {
                    x = x - statusHeight
                            + (visibleBefore ? NavigationBarUtils.getNavBarInset(true, context)
                            : 0);
                }
            } else {
                if ("ZTE".equals(brand) && !NavigationBarUtils.navigationBarShown) {
                    if (landscape) {
                        y += 2 * statusHeight;
                    } else {
                        x += 2 * statusHeight;
                    }
                }
            }
        }

        return new Pair<>(x, y);
    }
}
