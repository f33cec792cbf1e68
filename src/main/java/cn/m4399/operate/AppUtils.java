/*
 * Static helpers that query the package manager, launch or install apps, hash this app's signing
 * certificate and tell whether the app's main process is in the foreground. Several getters keep
 * their first usable answer in volatile fields. They fill those fields by double-checked locking
 * on the class, so later calls skip the lookup. Whether a getter retries after an empty answer
 * differs from getter to getter. Foreground state goes through ForegroundCache, whose fetch asks
 * ActivityManager for this process's importance; setForegroundCacheTimeout replaces that cache.
 * Lookups by package name go through getPackageInfo4, which turns a missing package into null.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;

import androidx.core.content.FileProvider;

public class AppUtils {
    /**
     * Holds the version code from AppInfo, widened to long. It stays null until AppInfo returns a
     * value.
     */
    private static volatile Long importanceCache;
    /**
     * Cached game center version name. It becomes the empty string once the package is found
     * missing.
     */
    private static volatile String versionName;
    private static volatile String channelId;
    private static volatile String deviceInfo;
    private static volatile String deviceToken;
    /**
     * Created lazily with a 5-second timeout, unless setForegroundCacheTimeout installs a cache
     * first.
     */
    private static volatile ForegroundCache foregroundCache;
    /**
     * Hex SHA-256 of the first signer. It stays empty until a hash succeeds, so an empty value
     * means compute again.
     */
    private static volatile String signatureHash;
    private static volatile String brand;
    /**
     * Values returned by getBrand: the first two depend on marker files, and ORIGIN is the
     * fallback.
     */
    private static final String GAME_BOX = "GameBox";
    private static final String YIWAN = "YiWan";
    private static final String ORIGIN = "Origin";

    /**
     * True only for the foreground, visible and perceptible levels. The 0 that
     * queryProcessImportance returns on failure matches none of them, so a failed query reads as
     * background.
     */
    private static boolean isSuccessCode(int processImportance) {
        return processImportance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || processImportance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE
                || processImportance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    @NonNull
    public static String fetchGameCenterVersionName() {
        PackageInfo packageInfo =
                AppUtils.getPackageInfo4("com.m4399.gamecenter");
        // A missing package yields "" rather than null. getGameCenterVersionName then treats "" as
        // a cached answer and does not look it up again.
        String updatedVersion = packageInfo != null ? packageInfo.versionName : "";
        // The write happens under the class lock so it pairs with the double-checked read in
        // getGameCenterVersionName.
        synchronized (AppUtils.class) {
            versionName = updatedVersion;
            return updatedVersion;
        }
    }

    public static PackageInfo getPackageInfo4(String packageName) {
        PackageManager pm = OperateSdk2.getAppContext().getPackageManager();
        PackageInfo info;
        try {
            // Only NameNotFoundException is caught and mapped to null; any other exception reaches
            // the caller.
            info = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Package '%s' not found, %s", packageName, e.getMessage());
            info = null;
        }
        return info;
    }

    public static ApplicationInfo getAppInfo(String pkg) {
        PackageManager pm = OperateSdk2.getAppContext().getPackageManager();
        ApplicationInfo info;
        try {
            info = pm.getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Package '%s' not found, %s", pkg, e.getMessage());
            info = null;
        }
        return info;
    }

    public static void setForegroundCacheTimeout(long duration) {
        // duration is in seconds, so 5 becomes a 5000 ms timeout. The old cache and its stored
        // answer are dropped.
        foregroundCache = new ForegroundCache(duration * 1000);
    }

    public static void exitApp(Activity activity) {
        // The activity is finished before the process is killed; a failure of killProcess is only
        // printed.
        if (AppCheck.isActivityAlive(activity)) {
            activity.finish();
        }
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            try {
                // Clears the package restriction on the launch intent, so its component alone
                // picks the target.
                intent.setPackage(null);
                if (!(context instanceof Activity)) {
                    // Starting an activity from a non-Activity context requires NEW_TASK. setFlags
                    // replaces whatever flags the launch intent already had.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                }
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns false when the package has no launch intent or startActivity throws.
        return false;
    }

    public static boolean installApk(File apk) {
        return installApkFromPath(apk.getAbsolutePath());
    }

    public static boolean isVersionAtLeast(String packageName, int versionCode) {
        PackageInfo info = getPackageInfo4(packageName);
        // An uninstalled package counts as below any version. Example: installed 120 against a
        // required 100 gives true.
        return info != null && (info.versionCode >= versionCode);
    }

    @NonNull
    public static String getSignatureHash() {
        // Only a non-empty hash is reused, so a failed computation is tried again on every call.
        if (!TextUtils.isEmpty(signatureHash)) {
            return signatureHash;
        }

        // Reset first, so that any exception below leaves "" rather than null.
        signatureHash = "";
        Context context = OperateSdk2.getAppContext();
        try {
            String packageName = context.getPackageName();
            Signature[] signatures;
            // API 28 and up read the current signers from signingInfo; older versions read the
            // signatures field.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                        PackageManager.GET_SIGNATURES);
                signatures = packageInfo.signatures;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            // Only the first signer is hashed, and any exception on the way leaves the result
            // empty.
            byte[] bytes = digest.digest(signatures[0].toByteArray());
            signatureHash = DesCipher.toHex(bytes);
        } catch (Exception e) {
            Logger.errorObject(e);
        }
        return signatureHash;
    }

    @NonNull
    public static String getGameCenterVersionName() {
        // Double-checked read: the volatile check skips the lock once fetchGameCenterVersionName
        // has stored any value, "" included.
        if (versionName == null) {
            synchronized (AppUtils.class) {
                if (versionName == null) {
                    fetchGameCenterVersionName();
                }
            }
        }

        return versionName;
    }

    public static String getChannelId() {
        if (TextUtils.isEmpty(channelId)) {
            synchronized (AppUtils.class) {
                if (TextUtils.isEmpty(channelId)) {
                    // The channel id comes from AppInfo.getVersionName. An empty or null result
                    // leaves the field empty, so the next call asks again.
                    channelId = AppInfo.getVersionName();
                }
            }
        }
        return StringKit.emptyIfNull(channelId);
    }

    public static long getProcessImportance() {
        if (importanceCache == null) {
            synchronized (AppUtils.class) {
                if (importanceCache == null) {
                    // While AppInfo returns no version code, nothing is stored and the method
                    // returns -1, so the next call asks again.
                    Integer versionCode = AppInfo.getVersionCode();
                    if (versionCode != null) {
                        importanceCache = (long) versionCode;
                    }
                }
            }
        }
        return importanceCache != null ? importanceCache : -1;
    }

    public static String getBrand() {
        Context context = OperateSdk2.getAppContext();
        // brand is set only when a marker file exists, and the game center marker wins when both
        // exist. With neither file, the files directory is checked on every call and ORIGIN is
        // returned.
        if (null == brand && null != context) {
            File files = context.getFilesDir();
            if (new File(files, "com.m4399.gamecenter").exists()) brand = GAME_BOX;
            else if (new File(files, "com.diskplay.app").exists()) brand = YIWAN;
        }
        return null == brand ? ORIGIN : brand;
    }

    private static int queryProcessImportance() {
        try {
            ActivityManager manager =
                    (ActivityManager) OperateSdk2.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
                if (processes != null && processes.size() > 0) {
                    for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                        // Matches only the process named after the package, which is the default
                        // main process; the app's other processes are ignored.
                        if (processInfo.processName.equals(OperateSdk2.getAppContext().getPackageName())) {
                            return processInfo.importance;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // 0 covers a missing ActivityManager, no matching process and any throwable.
        return 0;
    }

    @NonNull
    public static String getDeviceInfo() {
        if (TextUtils.isEmpty(deviceInfo)) {
            synchronized (AppUtils.class) {
                if (TextUtils.isEmpty(deviceInfo)) {
                    // Filled from AppInfo.getAppName and looked up again while empty.
                    deviceInfo = AppInfo.getAppName();
                }
            }
        }
        return StringKit.emptyIfNull(deviceInfo);
    }

    public static String getDeviceToken() {
        // Only null triggers the lookup, so an empty package name from AppInfo is cached as it is.
        if (null == deviceToken) {
            synchronized (AppUtils.class) {
                if (null == deviceToken) {
                    deviceToken = AppInfo.getPackageName();
                }
            }
        }
        return StringKit.emptyIfNull(deviceToken);
    }

    public static boolean isInForeground() {
        // The default cache uses a 5000 ms timeout; TimedCache decides when fetch runs again.
        if (foregroundCache == null) {
            foregroundCache = new ForegroundCache(5 * 1000);
        }

        return foregroundCache.get();
    }

    public static boolean installApkFromPath(String path) {
        File file = new File(path);
        // A missing file fails before any intent is built.
        if (!file.exists()) {
            return false;
        }
        Context context = OperateSdk2.getAppContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK is needed because the application context, not an Activity, starts the
        // installer.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24
                String host = context.getApplicationInfo().packageName;
                // The authority is the package name plus the options authority plus
                // ".FileProvider". It must match a FileProvider declared in the manifest;
                // otherwise getUriForFile throws and the method returns false.
                String authority = host + "." + OperateSdk2.getOptions().authority + ".FileProvider";
                Logger.logError("Target apk path: %s, hostName: %s, authority: %s", path, host, authority);
                uri = FileProvider.getUriForFile(context, authority, file);
                // Lets the installer read the content URI, since from API 24 file URIs may not be
                // passed to other apps.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Logger.logError("Target apk path: %s, apk exists? %s", path, new File(path).exists());
                uri = Uri.fromFile(file);
            }
            // The standard APK MIME type, so the package installer handles the intent.
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("Install apk failed: %s, app package: %s, app targetSdkVersion: %s, system version: %s",
                    e.getMessage(), path,
                    context.getApplicationInfo().targetSdkVersion, Build.VERSION.SDK_INT);
            return false;
        }
        // true means only that the installer was started, not that installation finished.
        return true;
    }

    public static ApplicationInfo getCurrentApplicationInfo() {
        return (OperateSdk2.getAppContext() != null) ?
                OperateSdk2.getAppContext().getApplicationInfo() :
                null;
    }

    public static PackageInfo getArchiveInfo(String apkPath) {
        // Parses an APK file on disk rather than an installed package; the package manager returns
        // null when it cannot parse the file.
        return OperateSdk2.getAppContext().getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
    }

    public static boolean isPackageInstalled(String packageName) {
        return getPackageInfo4(packageName) != null;
    }

    /**
     * 查询 GC 版本号
     *
     * @return 版本号，未安装时返回 -1
     */
    public static long getGameCenterVersionCode() {
        PackageInfo packageInfo = getPackageInfo4("com.m4399.gamecenter");
        if (packageInfo == null) return -1;

        // versionCode is an int widened to long, while -1 above marks the package as not
        // installed.
        return packageInfo.versionCode;
    }

    /**
     * Caches the foreground answer for the timeout it is given, in milliseconds.
     */
    private static class ForegroundCache extends TimedCache<Boolean> {

        public ForegroundCache(long timeout) {
            super(timeout);
        }

        @Override
        protected Boolean fetch() {
            return isSuccessCode(queryProcessImportance());
        }
    }
}
