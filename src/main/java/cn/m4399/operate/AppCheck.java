/*
 * Static checks run before acting on the device: whether an Activity or Context can still host UI,
 * whether an Intent or action has a handler, whether runtime permissions are granted, whether a
 * network is up, and whether given packages are installed. Checks that need system services go
 * through the application context from OperateSdk2, so that context must be ready before they are
 * called. A single shared throttle also gates repeated clicks.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

/** 检查 App 运行过程中可能用到的一些条件或资源是否就绪，例如权限、设备状态、...等。 */
public class AppCheck {
    public static final String GAME_CENTER_PACKAGE = "com.m4399.gamecenter";
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    /** 是否 >= Marshmallow。 */
    @SuppressLint("AnnotateVersionCheck")
    private static boolean isAtLeastM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 该 Activity 是否仍可用
     *
     * @param activity Activity
     * @return Activity 是否可用
     */
    public static boolean isActivityAlive(Activity activity) {
        // Null counts as not alive, as does an Activity that is already finishing.
        return null != activity && !activity.isFinishing();
    }

    /**
     * 上下文是否可用
     *
     * @param ctx Context
     * @return Context 是否可用
     */
    public static boolean isContextAlive(Context ctx) {
        // Unlike isActivityAlive, any Context that is not an Activity, such as the application
        // context, yields false, and instanceof makes null false as well.
        return ctx instanceof Activity && !((Activity) ctx).isFinishing();
    }

    /** 意图是否好 resolve。 */
    public static boolean canResolve(Intent intent) {
        // Resolution uses the application's PackageManager, and a null from resolveActivity means
        // no installed activity matches the intent.
        return intent.resolveActivity(OperateSdk2.getAppContext().getPackageManager()) != null;
    }

    /**
     * 根据 action 检测设备中是否有相应的应用
     *
     * @param action Intent action
     * @return 是否可解析意图，即设备中是否可以有相应的应用可以响应这个意图
     */
    public static boolean canResolveAction(String action) {
        // A null or empty action returns false before any Intent is built.
        return !TextUtils.isEmpty(action) && canResolve(new Intent(action));
    }

    /**
     * 根据 action 可以包名检测设备中是否有相应的应用
     *
     * @param action Intent action
     * @param pkg package
     * @return 是否可解析意图，即设备中是否可以有相应的应用可以响应这个意图
     */
    public static boolean canResolveForPackage(String action, String pkg) {
        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            // Limits matching to activities in pkg, so the result is true only if that package
            // handles the action.
            intent.setPackage(pkg);
            return canResolve(intent);
        }
        return false;
    }

    /**
     * 检测所有权限是否都被授权。
     *
     * @param permissions 要检测的权限
     * @return 所有权限是否都被授权
     */
    public static boolean hasPermissions(String... permissions) {
        // Before API 23, permissions are granted at install time, so every request counts as
        // granted there. An empty argument list also yields true.
        if (isAtLeastM()) {
            for (String permission : permissions) {
                // Stops at the first denied permission, so every permission must pass for a true
                // result.
                if (ContextCompat.checkSelfPermission(OperateSdk2.getAppContext(), permission)
                        == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }
        return true;
    }

    /** 网络是否可用 */
    public static boolean isNetworkAvailable() {
        ConnectivityManager conn =
                (ConnectivityManager)
                        OperateSdk2.getAppContext()
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = conn.getActiveNetworkInfo();
        // Returns false when there is no active network or when it is reported unavailable, and
        // also when the connectivity service itself is null.
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    /** 是否安装了游戏中心 */
    public static boolean isGameCenterInstalled() {
        return isPackageInstalled(GAME_CENTER_PACKAGE);
    }

    /**
     * 包是否安装
     *
     * @param packageName 包名
     * @return 包是否安装
     */
    public static boolean isPackageInstalled(String packageName) {
        // A null from AppUtils.getAppInfo is taken to mean the package is absent.
        return AppUtils.getAppInfo(packageName) != null;
    }

    /** 是否安装了 QQ */
    public static boolean isQQInstalled() {
        return isPackageInstalled(QQ_PACKAGE);
    }

    /** 是否安装了微信 */
    public static boolean isWeChatInstalled() {
        return isPackageInstalled(WECHAT_PACKAGE);
    }

    /**
     * One throttle is shared by every caller, so a click on any button uses up the allowance for
     * all of them.
     */
    private static final Throttle CLICK_THROTTLE = new Throttle(1000);

    /** 点击是否放行：一秒内只放行一次，防止快速连点。 */
    public static boolean isClickAllowed() {
        return CLICK_THROTTLE.tryAcquire();
    }
}
