/*
 * Builds WindowManager.LayoutParams for a wrap-content overlay window anchored at the top-left.
 * Flags and the window title are then adjusted by device brand, and StatusBarHelper applies its
 * own changes last. The per-brand differences are a translucent-navigation flag, the window title,
 * extra flags for some brands, and a vendor field set by reflection for one brand.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class ScreenRecordParams {
    public static WindowManager.LayoutParams createRecordParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The window takes no focus, lets touches outside its bounds pass through, may extend past
        // the screen limits and is told about outside touches.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        String currentBrand = Build.BRAND;
        // FLAG_TRANSLUCENT_NAVIGATION exists only from KitKat on; one value is matched against
        // BRAND and the other against MANUFACTURER.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ("blackshark".equals(currentBrand) || "HUAWEI".equals(Build.MANUFACTURER)) {
                params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            }
        }
        // An application window type, which needs no overlay permission.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 按设备品牌设置窗口标题
        params.setTitle(getRecorderTitle(params, currentBrand));
        // Runs after the title and flags are set, so anything it changes overrides the values
        // above.
        StatusBarHelper.applyLayoutParams(params);

        return params;
    }

    /**
     * Chooses the title by an exact, case-sensitive match on BRAND and, for some brands, changes
     * params flags as a side effect; a null or unknown brand gets an empty title.
     */
    @SuppressLint("WrongConstant")
    private static String getRecorderTitle(WindowManager.LayoutParams params, String currentBrand) {
        if (currentBrand == null) return "";
        switch (currentBrand) {
            case "Xiaomi":
            case "xiaomi":
            case "blackshark":
                // The focus and touch flags are already set, so in effect only FLAG_DITHER is
                // added here.
                params.flags |= WindowManager.LayoutParams.FLAG_DITHER |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                return "com.miui.screenrecorder";
            case "vivo":
                return "screen_record_menu";
            case "HUAWEI":
            case "HONOR":
                return "ScreenRecoderTimer";
            case "OPPO":
                return "com.coloros.screenrecorder.FloatView";
            case "Meizu":
                // The value 8192 is passed through unchanged into the vendor flags field before
                // the title is returned.
                applyMeizuFlag(params, 8192);
                return "SysScreenRecorder";
            default:
                return "";
        }
    }

    /**
     * Creates a vendor class by reflection, writes flag into its declared flags field and stores
     * the object in a public field of params looked up by name. If the class or either field is
     * missing, the exception is printed and params keeps its earlier value, because the assignment
     * to params is the last step.
     */
    private static void applyMeizuFlag(WindowManager.LayoutParams params, int flag) {
        try {
            Class meizuLayoutParams = Class.forName("android.view.MeizuLayoutParams");
            Field meizuFlags = meizuLayoutParams.getDeclaredField("flags");
            meizuFlags.setAccessible(true);

            Object myMlp = meizuLayoutParams.newInstance();
            meizuFlags.setInt(myMlp, flag);
            Field oldMlp = params.getClass().getField("meizuParams");
            oldMlp.set(params, myMlp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
