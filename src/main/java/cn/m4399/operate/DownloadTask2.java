/*
 * Describes one file download identified by its URL: the file name is the URL's last path segment,
 * and the expected local path sits in the SDK main dir. start hands the URL to the system
 * DownloadManager and falls back to opening it in a browser. It then records the task in
 * DownloadHandler.downloads under its URL and marks it as downloading. resolveStatus derives the
 * reported status from the stored status, the installed package and whether the file still exists.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;

import cn.m4399.operate.support.network.RequestHeaders;

public class DownloadTask2 {

    /**
     * Used as requestId when the browser fallback runs, since no DownloadManager id exists then.
     */
    private static final long invalidRequestId = -1L;

    final String url;
    String filePath;
    long requestId;
    String pkgName;
    String fileName;
    // 0: 已安装，1: 未下载，2: 下载中，8: 已下载
    int status = 1;

    DownloadTask2(@NonNull String url) {
        this.url = url;
        // "…/files/game.apk" gives "game.apk"; a URL ending in '/' gives an empty name, and one
        // with no '/' gives the whole URL.
        fileName = url.substring(url.lastIndexOf('/') + 1);
        filePath = OperateSdk2.getOptions().getMainDir() + File.separator + fileName;
    }

    private static long enqueueDownload(String url, String filename) {
        DownloadManager manager = (DownloadManager) OperateSdk2.getAppContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Saves under the app's external files dir, in a folder named by sdkName.
        request.setDestinationInExternalFilesDir(OperateSdk2.getAppContext(),
                File.separator + OperateSdk2.getOptions().sdkName + File.separator, filename);
        request.setDescription(ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_download_message_download_dir")));
        request.addRequestHeader("User-Agent", RequestHeaders.getUserAgent());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setVisibleInDownloadsUi(true);

        // A missing DownloadManager service or any failure to enqueue falls back to the browser.
        try {
            if (null != manager) {
                return manager.enqueue(request);
            }
            Logger.error("DownloadManager invalid, use system intent instead");
            return openInBrowser(url);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("Downloading by DownloadManager failed, use system intent instead");
            return openInBrowser(url);
        }
    }


    private static long openInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        OperateSdk2.getAppContext().startActivity(intent);
        return invalidRequestId;
    }

    /**
     * Passing true skips the installed-package check, so the result comes from the stored status
     * and the file alone.
     */
    public int resolveStatus(boolean pkg) {
        // 如果包名不为空且已经安装，优先返回已安装。
        if (!pkg && !TextUtils.isEmpty(this.pkgName) && AppUtils.isPackageInstalled(this.pkgName)) {
            return 0;
        }
        // 已下载成功，判断文件是否存在。
        if (status == 8) {
            if (this.filePath != null && new File(this.filePath).exists()) {
                return 8;
            }
            // 文件已不存在：返回未下载（可以进行下载）。
            return 1;
        }
        // Any other stored status, such as 2 while downloading, is returned unchanged.
        return status;
    }

    public void start() {
        // If the main dir can't be created the browser is used and requestId becomes -1.
        requestId = FileUtils.makeDirs(OperateSdk2.getOptions().getMainDir()) ? enqueueDownload(url, fileName) :
                openInBrowser(url);
        // Marked as downloading even after the browser fallback.
        status = 2;
        DownloadHandler.downloads.put(url, this);
        Logger.verbose("Download start: %s, %s, %s", url, requestId, fileName);
    }

    @Override
    @NonNull
    public String toString() {
        return "UrlProjection{" + "url='" + url + '\'' + ", requestId=" + requestId + ", filepath='" + filePath + '\'' +
                ", pkgName='" + pkgName + '\'' + ", status=" + status + '}';
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUrl() {
        return url;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * Same as resolveStatus(false), so an installed package reports 0 before anything else.
     */
    public int getStatus() {
        return resolveStatus(false);
    }
}
