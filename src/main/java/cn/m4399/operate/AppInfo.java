/*
 * Reads the host app's label, package name, version code and version name from the PackageManager
 * of the context returned by OperateSdk2.getAppContext(), and turns any failure into a null
 * result. The three package getters share getPackageInfo, so each call does its own lookup, while
 * the label comes from ApplicationInfo instead.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class AppInfo {
    @Nullable
    public static String getAppName() {
        PackageManager pm;
        String name;
        // Catches Throwable rather than Exception, so even an Error thrown during the lookup
        // yields null.
        try {
            Context context = OperateSdk2.getAppContext();
            pm = context.getPackageManager();
            ApplicationInfo info = context.getApplicationInfo();

            name = pm.getApplicationLabel(info).toString();
        } catch (Throwable e) {
            e.printStackTrace();
            name = null;
        }

        return name;
    }

    @Nullable
    public static String getPackageName() {
        String name;
        try {
            name = getPackageInfo().packageName;
        } catch (Exception e) {
            Logger.errorObject(e);
            name = null;
        }
        return name;
    }

    /**
     * Throws NameNotFoundException to its callers, and each of them catches Exception, logs it and
     * returns null.
     */
    @NonNull
    private static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        Context context = OperateSdk2.getAppContext();
        PackageManager pm = context.getPackageManager();
        return pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
    }

    @Nullable
    public static Integer getVersionCode() {
        Integer code;
        try {
            // The int is boxed into Integer so that null can mark a failed lookup.
            code = getPackageInfo().versionCode;
        } catch (Exception e) {
            Logger.errorObject(e);
            code = null;
        }
        return code;
    }

    @Nullable
    public static String getVersionName() {
        String name;
        try {
            name = getPackageInfo().versionName;
        } catch (Exception e) {
            Logger.errorObject(e);
            name = null;
        }
        return name;
    }
}
