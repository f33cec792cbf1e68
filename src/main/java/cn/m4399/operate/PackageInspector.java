/*
 * Inspects a package through PackageManager. It checks that the file provider is registered under
 * the expected authority, finds which required activities, services or assets are absent, lists
 * requested permissions, and judges whether the app can be resized. Lookups catch their failures
 * and return a default, an empty list or true, rather than throwing. isAppResizeable reads hidden
 * fields by reflection and then falls back to a config-changes check on the launcher activity.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PackageInspector {
    private static final String FILE_PROVIDER_NAME = "cn.m4399.operate.OpeFileProvider";
    /**
     * Bit tested in ApplicationInfo's hidden privateFlags field.
     */
    public static final int RESIZEABLE_FLAG = 2048;
    /**
     * Value the launcher activity's hidden resizeMode field is compared with; not final, 0 unless
     * assigned.
     */
    public static int RESIZE_MODE;

    /**
     * Returns false only when a provider of the package has the SDK provider class name but an
     * authority other than package plus ".operate.FileProvider". Example: package com.a whose
     * provider is registered as com.b.operate.FileProvider gives false; no providers or an
     * exception give true.
     */
    static boolean isFileProviderSafe(PackageManager pm, String pkg) {
        final String AUTHORITY = pkg + ".operate.FileProvider";
        final String PROVIDER_NAME = FILE_PROVIDER_NAME;
        List<ProviderInfo> infos = pm.queryContentProviders(pkg, Process.myUid(), 0);
        if (null != infos && infos.size() > 0) {
            try {
                for (ProviderInfo info : infos) {
                    if (PROVIDER_NAME.equals(info.name) && !AUTHORITY.equals(info.authority)) {
                        return false;
                    }
                }
            } catch (Exception e) {
                return true;
            }
        }
        return true;
    }

    /**
     * Any failure, such as an unknown package, returns an empty list, while a package declaring no
     * activities reports every required name.
     */
    @NonNull
    static List<String> getMissingActivities(PackageManager pm, String pkg,
                                             String[] requires) {
        try {
            return findMissingNames(pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities,
                    requires);
        } catch (Throwable e) {
            return new ArrayList<>();
        }
    }

    @NonNull
    static List<String> getRequestedPermissions(PackageManager pm, String pkg) {
        try {
            // A package requesting no permissions has a null array, which makes Arrays.asList
            // throw and so returns an empty list; otherwise the list is fixed-size.
            return Arrays.asList(pm.getPackageInfo(
                    pkg, PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (Throwable e) {
            return new ArrayList<>();
        }
    }

    static List<String> getMissingServices(PackageManager pm, String pkg,
                                                  String[] requires) {
        try {
            return findMissingNames(pm.getPackageInfo(pkg,
                    PackageManager.GET_SERVICES).services, requires);
        } catch (Throwable e) {
            return new ArrayList<>();
        }
    }

    @NonNull
    static List<String> getMissingAssets(String[] requires) {
        List<String> results = new ArrayList<>();
        InputStream istr;
        for (String assetName : requires) {
            try {
                Context context = OperateSdk2.getAppContext();
                if (context != null) {
                    istr = context.getResources().getAssets().open(assetName);
                    istr.close();
                }
            } catch (IOException e) {
                results.add(assetName);
            }
        }

        return results;
    }

    /**
     * Returns the required names not matched exactly by any item's name, in the order of requires,
     * keeping duplicates. A null or empty contains marks all of them missing. Example: contains
     * {A, B} and requires {A, C} give [C].
     */
    private static List<String> findMissingNames(PackageItemInfo[] contains, String[] requires) {
        List<String> results = new ArrayList<>();
        if (null != contains && contains.length > 0) {
            for (String any : requires) {
                // Search for the item.
                boolean contained = false;
                for (PackageItemInfo has : contains) {
                    if (any.equals(has.name)) {
                        contained = true;
                        break;
                    }
                }
                if (!contained) {
                    results.add(any);
                }
            }
        } else {
            results.addAll(Arrays.asList(requires));
        }

        return results;
    }

    /**
     * If there are some bits not owned, return false.
     */
    private static boolean handlesAllConfigChanges(ActivityInfo activityInfo) {
        final int[] bits = new int[] {
                ActivityInfo.CONFIG_ORIENTATION,
                ActivityInfo.CONFIG_SCREEN_SIZE,
                ActivityInfo.CONFIG_KEYBOARD_HIDDEN,
                ActivityInfo.CONFIG_SCREEN_LAYOUT,
                ActivityInfo.CONFIG_NAVIGATION,
                ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE,
                ActivityInfo.CONFIG_FONT_SCALE,
        };
        // OR-ing a bit changes the value only if it was unset, so any of the seven flags missing
        // from configChanges gives false; configChanges with only ORIENTATION fails at
        // SCREEN_SIZE.
        for (Integer bit : bits) {
            if ((activityInfo.configChanges | bit) != activityInfo.configChanges) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only if the RESIZEABLE_FLAG bit is set in privateFlags; any reflection failure, such as
     * a missing field, gives false.
     */
    private static boolean hasResizeableFlag(Object applicationInfo) {
        boolean resizeableActivity = false;
        java.lang.reflect.Field privateFlags;
        try {
            privateFlags = applicationInfo.getClass().getDeclaredField("privateFlags");
            privateFlags.setAccessible(true);
            int privateFlagsValue = privateFlags.getInt(applicationInfo);
            resizeableActivity = (privateFlagsValue & RESIZEABLE_FLAG) != 0;
        } catch (Exception e) {}
        return resizeableActivity;
    }

    /**
     * Compares the hidden resizeMode with RESIZE_MODE; an unreadable field gives false.
     */
    private static boolean hasResizeMode(ActivityInfo activityInfo) {
        boolean contains = false;
        java.lang.reflect.Field resizeMode;
        try {
            resizeMode = activityInfo.getClass().getDeclaredField("resizeMode");
            resizeMode.setAccessible(true);
            contains = (resizeMode.getInt(activityInfo) == RESIZE_MODE);
        } catch (Exception e) {}
        return contains;
    }

    /**
     * Returns false only when the app flag test and the launcher resizeMode test both fail and the
     * launcher activity also lacks one of the seven handled config changes; no launcher activity
     * gives true.
     */
    static boolean isAppResizeable(PackageManager pm, String pkg) {
        // Starts true, so a failed package lookup skips the launcher check and the method returns
        // true.
        boolean appResizeableActivityFalse = true;
        try  {
            PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
            appResizeableActivityFalse = hasResizeableFlag(packageInfo.applicationInfo);
            Logger.verbose("*************** appResizeableActivityFalse : %s", appResizeableActivityFalse);
        } catch (Exception ignored) {

        }
        if (!appResizeableActivityFalse) {
            // Try compat mode.
            ResolveInfo launcher;
            boolean launcherResizeableActivityFalse = true;
            //get launcher activity
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launcherIntent.setPackage(pkg);
            List<ResolveInfo> activityList = pm.queryIntentActivities(
                    launcherIntent, 0);
            // Only the first launcher activity returned is examined.
            launcher = activityList.isEmpty() ? null : activityList.iterator().next();
            if (null != launcher) {
                ActivityInfo activityInfo = launcher.activityInfo;
                launcherResizeableActivityFalse = hasResizeMode(activityInfo);
                Logger.verbose("*************** launcherResizeableActivityFalse: %s", launcherResizeableActivityFalse);
                if (!launcherResizeableActivityFalse) {
                    return handlesAllConfigChanges(activityInfo);
                }
            }
        }

        return true;
    }
}
