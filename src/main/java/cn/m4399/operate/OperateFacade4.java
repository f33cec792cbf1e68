/*
 * Static facade that forwards each call unchanged to the OperateSdk5 singleton, so callers never
 * hold the instance. The deprecated methods map older entry points onto singleton methods whose
 * names differ from theirs, and OperateCallback only renames InitListener.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Static entry points of the SDK.
 */
public class OperateFacade4 {

    @Deprecated
    public static void release(@NonNull Activity activity) {
        // Forwards to onResume on the singleton, not to a release method.
        OperateSdk5.getInstance().onResume(activity);
    }

    /**
     * 一键登录sdk入口
     * @param activity 当前activity
     * @param config 入参信息
     * @param callback 登录回调
     */
    public static void login(@NonNull Activity activity, @NonNull OperateConfig config,
            @Nullable OperateCallback callback) {
        // Login starts the singleton's init with the activity, the config and a callback that may
        // be null.
        OperateSdk5.getInstance().init(activity, config, callback);
    }

    @Deprecated
    public static void startAuth(@NonNull Activity activity, @NonNull String url) {
        OperateSdk5.getInstance().showWebPage(activity, url);
    }

    /**
     * 预取号接口
     * @param appKey appKey
     * @param spKey spKey
     * @param callback 预取号回调
     */
    public static void preLogin(@NonNull String appKey, @NonNull String spKey,
            @Nullable OperateErrorCallback callback) {
        // Pre-login forwards both keys and the nullable callback to recordEventIfEnabled.
        OperateSdk5.getInstance().recordEventIfEnabled(appKey, spKey, callback);
    }

    @Deprecated
    public static boolean isSupported() {
        return OperateSdk5.getInstance().isBound();
    }

    @Deprecated
    public static boolean isLoggedIn() {
        return OperateSdk5.getInstance().isOuBound();
    }

    @Deprecated
    public static void cancel(@NonNull Activity activity) {
        OperateSdk5.getInstance().dismiss(activity);
    }

    @Deprecated
    public static void cancelWithMessage(@NonNull Activity activity, @NonNull String message) {
        // The message is passed to openWebPage in the same slot startAuth uses for a URL.
        OperateSdk5.getInstance().openWebPage(activity, message);
    }

    /**
     * 预取号接口
     * @param appKey appKey
     * @param spValue spValue
     * @param callback 取号回调
     */
    public static void preLoginAsync(@NonNull String appKey, @NonNull String spValue,
            @Nullable OperateErrorCallback callback) {
        // The async variant goes through recordOuEventIfEnabled rather than recordEventIfEnabled.
        OperateSdk5.getInstance().recordOuEventIfEnabled(appKey, spValue, callback);
    }

    @Deprecated
    public static boolean isPreLoginValid() {
        return OperateSdk5.getInstance().isOuReady();
    }

    @Deprecated
    public static boolean isOperatorSupported() {
        return OperateSdk5.getInstance().isAuthReady();
    }

    @Deprecated
    public static boolean isEnabled() {
        return OperateSdk5.getInstance().isOuAuthReady();
    }

    /** 请参照接口 InitListener 使用 */
    public interface OperateCallback extends InitListener {

    }
}
