/*
 * Reads the app's display label, and a package-name-plus-version string, from the PackageManager
 * for the context's own package. Lookup failures give null or an empty string instead of an
 * exception.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfoUtils {
    public static String getAppName(Context context) {
        String result = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            // The application label is tried first, and the labelRes string resource is read only
            // when that label is null; any exception along the way is printed and the current
            // result is returned.
            result = (String) packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(getPackageNameOf(context), 0));
            if (result != null) {
                return result;
            }
            PackageInfo packageInfo = getPackageInfo(context);
            if (packageInfo == null) {
                return null;
            }
            int labelRes = packageInfo.applicationInfo.labelRes;
            result = context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getPackageVersion(Context context) {
        try {
            PackageInfo pInfo = getPackageInfo(context);
            if (pInfo != null) {
                // Joins the package name and versionName with '&', so "a.b" and "1.2" give
                // "a.b&1.2"; an empty string means the package info could not be read.
                return getPackageNameOf(context) + '&' + pInfo.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String getPackageNameOf(Context context) {
        PackageInfo pInfo = getPackageInfo(context);
        // Falls back to an empty string when the package info lookup fails.
        return pInfo == null ? "" : pInfo.packageName;
    }
}
