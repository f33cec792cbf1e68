package cn.m4399.operate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * System version, model and network state of the device. Callers read the same value under
 * several names, so each name is kept.
 */
public class DeviceInfo {
    public static final int sdkInt = Build.VERSION.SDK_INT;
    public static final int SDK_INT = sdkInt;
    public static final int apiLevel = sdkInt;
    public static final int sdkVersion = sdkInt;
    public static final String model = Build.MODEL;
    public static final String MODEL = model;
    public static final String osVersion = Build.VERSION.RELEASE;
    public static final String version = osVersion;

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) OperateSdk2.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        return AppCheck.isNetworkAvailable();
    }

    /**
     * @return "WIFI", "MOBILE" or another connected network's type name; "NONE" when offline.
     */
    public static String getNetworkType() {
        NetworkInfo info = activeNetwork();
        return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
    }

    public static String networkType() {
        return getNetworkType();
    }

    public static boolean isMobileNetwork() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isMiui() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The state that decides whether an inline video plays: the network type. It plays on Wi-Fi,
     * pauses on mobile data and is left as it is otherwise.
     */
    public static String getState() {
        return getNetworkType();
    }

    public static boolean shouldPlay(String state) {
        return "WIFI".equals(state);
    }

    public static boolean shouldPause(String state) {
        return "MOBILE".equals(state);
    }
}
