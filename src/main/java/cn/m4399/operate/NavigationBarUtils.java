/*
 * Works out whether a navigation bar takes up screen space and how tall it is, keeping its results
 * in static fields shared by all callers. updateNavigationBarState records whether the window
 * asked to hide navigation (fullscreenFlag) and then sets navigationBarShown. getNavBarInset
 * combines an on-screen size check, a vendor settings check and the platform dimension height.
 * hasNavigationBarView falls back to fullscreenFlag when no bar view is found, so its answer
 * depends on updateNavigationBarState having run.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.provider.SdkCore;

public class NavigationBarUtils {
    public static boolean navigationBarShown;
    private static boolean fullscreenFlag;

    public NavigationBarUtils() {
    }

    /**
     * Gives 0 when no bar view is detected, or when the platform "navigation_bar_height" dimension
     * is missing, since getIdentifier returns 0 then.
     */
    private static int getNavigationBarHeight(Activity activity) {
        int navigationBarHeight = 0;
        if (hasNavigationBarView(activity)) {
            int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navigationBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }

        return navigationBarHeight;
    }

    /**
     * When scene is true, the size check is skipped; a bar hidden through settings still gives 0.
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    public static int getNavBarInset(boolean scene, Context context) {
        if (scene || isNavBarOnScreen(context)) {
            if (!isNavBarHiddenBySetting(context)) {
                return getNavigationBarHeight((Activity) context);
            }
        }

        return 0;
    }

    // Compares the real display size with the usable size plus the status bar
    private static boolean isNavBarOnScreen(Context context) {
        // getRealSize needs API 17, so older devices always report no on-screen bar.
        if (DeviceInfo.sdkVersion >= 17) {
            WindowManager wm = (WindowManager) context.getSystemService("window");
            int widthPixels = wm.getDefaultDisplay().getWidth();
            int heightPixels = wm.getDefaultDisplay().getHeight();
            boolean isNormalMobile = false;
            // Portrait is assumed when the account callback says so, or when the requested
            // orientation is 1 (SCREEN_ORIENTATION_PORTRAIT).
            if (OperateSdk4.getInstance().getAccountCallback().isPortrait() || ((Activity) context).getRequestedOrientation() == 1) {
                isNormalMobile = true;
            }

            int statusBarHeight = StatusBarHelper.getStatusBarHeight(context);
            Point Point = new Point();
            wm.getDefaultDisplay().getRealSize(Point);
            // Portrait compares heights and landscape compares widths. Example: real height 2400,
            // usable height 2200, status bar 80, so 2400 > 2280 and the bar counts as shown.
            if (isNormalMobile) {
                if (Point.y > heightPixels + statusBarHeight) {
                    return true;
                }

                return false;
            }

            if (Point.x > widthPixels + statusBarHeight) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasNavigationBarView(Activity activity) {
        // A non-zero height from StatusBarHelper short-circuits the view lookup.
        if (StatusBarHelper.getNavBarHeight() != 0) return true;

        View view = null;
        // The navigationBarBackground view id exists only from Lollipop, so older versions always
        // use the fullscreenFlag fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view = activity.findViewById(android.R.id.navigationBarBackground);
        }

        if (view == null) {
            return fullscreenFlag;
        }

        int visibility = view.getVisibility();
        // Only VISIBLE counts; GONE and INVISIBLE both mean no bar.
        return visibility != View.GONE && visibility != View.INVISIBLE;
    }

    private static boolean isNavBarHiddenBySetting(Context mContext) {
        String key = getNavBarSettingKey();
        int anInt = 0;
        // Below API 17 the setting cannot be read and the bar is treated as not hidden; a missing
        // key also reads as 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            anInt = Settings.Global.getInt(mContext.getContentResolver(), key, 0);
        return anInt != 0;
    }

    // Vendor specific Settings.Global key for the gesture/hidden navigation bar switch
    private static String getNavBarSettingKey() {
        String key;
        String brand = Build.BRAND;
        // The brand match ignores case; an empty or unlisted brand uses the same default key as
        // the first listed brand.
        if (TextUtils.isEmpty(brand)) key = "navigationbar_is_min";
        else if (brand.equalsIgnoreCase("HUAWEI")) key = "navigationbar_is_min";
        else if (brand.equalsIgnoreCase("XIAOMI")) key = "force_fsg_nav_bar";
        else if (brand.equalsIgnoreCase("VIVO")) key = "navigation_gesture_on";
        else if (brand.equalsIgnoreCase("OPPO")) key = "navigation_gesture_on";
        else key = "navigationbar_is_min";
        return key;
    }

    public static void updateNavigationBarState(Activity activity) {
        // Once fullscreenFlag becomes true it is never checked again or reset. The decor view
        // flags are OR-ed with the window attribute flags before testing.
        if (!fullscreenFlag) {
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            int visibility = decorView.getSystemUiVisibility();
            visibility |= window.getAttributes().systemUiVisibility;
            fullscreenFlag = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
        }

        // Recomputed on every call, unlike fullscreenFlag.
        navigationBarShown = getNavigationBarHeight(activity) > 0;
    }

    public static boolean isNavigationBarShown() {
        if (!fullscreenFlag) {
            Activity activity = SdkCore.getInstance().getActivity();
            updateNavigationBarState(activity);
        }

        return fullscreenFlag;
    }
}
