package cn.m4399.operate;

import java.io.File;

/**
 * The upgrade info handed to the game by checkUpdate: the offered version, its full APK and patch,
 * and the state of the local download. The game passes it back to download and install.
 */
public class AccountInfo {
    protected int code;
    protected String message;
    protected String id;
    protected String versionName;
    protected int versionCode;
    // Milliseconds since the epoch.
    protected long dateline;
    protected boolean isCompel;
    protected String upgradeMsg;
    protected String apkPackage;
    protected String apkMd5;
    protected String apkSize;
    protected long apkSizeByte;
    protected String apkUrl;
    protected String patchUrl;
    protected String patchSize;
    protected long patchSizeByte;
    protected String patchMd5;
    protected String url;
    protected boolean gameBoxUpgrade;
    protected boolean gameBoxButtonVisibility;
    protected String sourceDir;
    protected String sourceMd5;
    protected String downloadDir;
    protected boolean haveLocalApk;
    protected boolean haveLocalPatch;
    protected String tempFilePath;
    protected int upgradeType;

    public String getVersionName() {
        return versionName;
    }

    public long getDateline() {
        return dateline;
    }

    public boolean isCompel() {
        return isCompel;
    }

    public String getUpgradeMsg() {
        return upgradeMsg;
    }

    public String getApkPackage() {
        return apkPackage;
    }

    public String getApkMd5() {
        return apkMd5;
    }

    public long getApkSizeBytes() {
        return apkSizeByte;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    public String getPatchMd5() {
        return patchMd5;
    }

    public long getPatchSizeBytes() {
        return patchSizeByte;
    }

    // The page of an upgrade offered outside the game (config alt_url).
    public String getUrl() {
        return url;
    }

    public String getSourceMd5() {
        return sourceMd5;
    }

    // Where the APK or patch is downloaded to.
    public String getLocalPath() {
        return tempFilePath;
    }

    public boolean hasLocalPackage() {
        return haveLocalApk || haveLocalPatch;
    }

    public boolean isBoxShown() {
        return gameBoxButtonVisibility;
    }

    public long getDownloadedBytes() {
        return tempFilePath == null ? 0 : new File(tempFilePath).length();
    }
}
