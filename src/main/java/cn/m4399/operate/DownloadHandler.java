/*
 * Tracks system DownloadManager downloads keyed by URL and turns a download request into a toast
 * plus an action. A WebView download or a startDownload call reaches showStatusToast, which reads
 * the cached task's status and then starts the download, installs the finished APK or reports the
 * state. The static map is the shared state, and register must be called with a context so the
 * completion receiver refreshes cached tasks.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** Handle the download of applications. */
public class DownloadHandler implements DownloadListener {

    public static final int STATUS_FAILED = DownloadManager.STATUS_FAILED;
    /**
     * Not a DownloadManager status (those are distinct bit flags), so 0 can mark an already
     * installed app without clashing.
     */
    public static final int STATUS_INSTALLED = 0;
    public static final int STATUS_PENDING = DownloadManager.STATUS_PENDING;
    public static final int STATUS_PAUSED = DownloadManager.STATUS_PAUSED;
    public static final int STATUS_RUNNING = DownloadManager.STATUS_RUNNING;
    public static final int STATUS_SUCCESSFUL = DownloadManager.STATUS_SUCCESSFUL;

    /** Cache the downloads. */
    static final Map<String, DownloadTask2> downloads = new LinkedHashMap<>();

    private static class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager downloadManager =
                    (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            // The broadcast's download id is not read; every cached task is queried again, so one
            // completion refreshes all of them.
            for (Map.Entry<String, DownloadTask2> entry : downloads.entrySet()) {
                DownloadTask2 download = entry.getValue();
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(download.requestId);
                Cursor c = downloadManager.query(query);
                // A task whose request id has no row is left unchanged; the cursor is still closed
                // below.
                if (c.moveToFirst()) {
                    download.status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String filePath;
                    // Above API 23 the local URI column is read and converted to a path, since the
                    // file name column is deprecated from API 24.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        String fileUri = c.getString(
                                c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        filePath = fileUri != null ? Uri.parse(fileUri).getPath() : null;
                    } else {
                        filePath =
                                c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    if (filePath != null) {
                        download.filePath = filePath;
                        // Takes the text after the last slash, e.g. /sdcard/Download/game.apk
                        // gives game.apk; with no slash lastIndexOf is -1 and the whole path is
                        // kept.
                        download.fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                    }
                    Logger.verbose("Receive download completed: %s", download);
                }
                c.close();
            }
        }
    }

    /**
     * Returns the cached task for the URL, or a new task that is not added to the map.
     */
    public static DownloadTask2 getTask(String url) {
        DownloadTask2 task = downloads.get(url);
        return task != null ? task : new DownloadTask2(url);
    }

    public static DownloadTask2 getTask(String url, String pkgName) {
        DownloadTask2 task = downloads.get(url);
        if (task != null) {
            return task;
        }

        DownloadTask2 newTask = new DownloadTask2(url);
        newTask.setPkgName(pkgName);
        return newTask;
    }

    /**
     * Registers on the application context so the receiver outlives the activity; each call adds
     * another receiver.
     */
    public static void register(Context context) {
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.getApplicationContext().registerReceiver(new DownloadCompleteReceiver(),
                intentFilter);
    }

    protected void showStatusToast(DownloadTask2 download) {
        String text;
        int id;
        // The status comes from the cached task for this URL, or from a fresh task when none is
        // cached, while the actions below act on the passed-in download.
        int status = getTask(download.url).getStatus();
        switch (status) {
            case DownloadManager.STATUS_RUNNING:
                text = "m4399_download_toast_running";
                id = ResourceHelper2.getId(text);
                break;

            case DownloadManager.STATUS_SUCCESSFUL:
                // A successful status whose file was deleted restarts the download and shows the
                // pending toast instead of installing.
                File file = new File(download.filePath);
                if (!file.exists()) {
                    // The downloaded file is gone, download it again.
                    AppNavigator.showToast(ResourceHelper2.getId("m4399_download_toast_pending"));
                    download.start();
                    return;
                }

                text = AppUtils.installApkFromPath(download.filePath)
                        ? "m4399_download_toast_success"
                        : "m4399_download_toast_open_file";
                id = ResourceHelper2.getId(text);
                break;

            case STATUS_INSTALLED:
                text = "m4399_download_toast_install_already";
                id = ResourceHelper2.getId(text);
                break;

            // Pending, paused, failed and any unknown status all restart the download.
            default:
                download.start();
                id = ResourceHelper2.getId("m4399_download_toast_pending");
                break;
        }

        AppNavigator.showToast(id);
    }

    public void startDownload(String url) {
        showStatusToast(new DownloadTask2(url));
    }

    public void startDownload(String url, String pkgName) {
        DownloadTask2 task = new DownloadTask2(url);
        task.setPkgName(pkgName);
        showStatusToast(task);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimetype, long contentLength) {
        startDownload(url);
    }
}
