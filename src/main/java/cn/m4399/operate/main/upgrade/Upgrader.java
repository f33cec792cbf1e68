package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;
import android.os.AsyncTask;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.ActionCallback;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.DujiaTracker;
import cn.m4399.operate.result.Result;

import java.io.File;

/**
 * The helper for sdk update, to show upgrade dialog
 * and report upgrade events.
 */
public class Upgrader {
  // 1MB = 1024 * 1024 Byte
  static final float BYTES_PER_MB = 1024 * 1024.0f;

  /**
   * Runs on the shared thread pool instead of the default serial executor, so it does not wait
   * behind other queued AsyncTasks.
   */
  public static void checkUpgrade(final ActionCallback<AccountInfo> callback) {
    new CheckUpgradeTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public static void showUpgradeDialog(UpgradeModel upgradeInfo,
                                       DialogInterface.OnDismissListener dismissListener) {
    UpgradeDialogs.showUpgradeDialog(upgradeInfo, dismissListener);
  }

  /**
   * The target file is created before the download starts. If creation fails, only onResult(3,
   * ...) arrives and onStart never fires.
   */
  public static void downloadUpgrade(final UpgradeModel upgrade,
                                     final ActionCallback<Void> callback) {
    DujiaTracker.sendStat(DujiaTracker.UPDATE_INSIDE_DOWNLOAD);

    final String localPath = upgrade.getLocalPath();
    AsyncTask<String, Long, Result<Void>> task = new DownloadTask(new ResultCallback5<Void>() {
      @Override
      public void onStart() {
        // Start to download upgrade.
        callback.onStart();
      }

      @Override
      public void onResult(Result<Void> result) {
        int code = result.getCode();
        // The caller is told before the model is marked ready, so anything it does synchronously
        // here still sees the old state.
        callback.onResult(code, result.getMessage(), result.getData());

        // No need re-download, maybe, or downloaded upgrade are ready.
        if (code == 0 || code == -1) {
          upgrade.markLocalReady();
        }
      }

      @Override
      public void onProgress(long... progresses) {
        callback.onProgress(progresses);
      }
    });
    if (FileUtils.createFile(localPath)) {
      makeWorldReadable(localPath);
      if (upgrade.isPatchUpgrade()) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
            upgrade.getPatchUrl(), localPath, upgrade.getPatchMd5());
      } else {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
            upgrade.getApkUrl(), localPath, upgrade.getApkMd5());
      }
    } else {
      callback.onResult(3,
          ResourceIds.getString(ResourceIds.resId("m4399_download_error_io")), null);
    }
  }

  public static void queryUpgradeInfo(final ResponseCallback<UpgradeModel> callback) {
    new UpgradeChecker().requestUpgradeInfo(callback);
  }

  /**
   * Clears write for everyone, gives write back to the owner only, then grants read to all. This
   * lets another process, such as the installer, read the file.
   */
  private static void makeWorldReadable(String path) {
    File file = new File(path);
    file.setWritable(false, false);
    file.setWritable(true, true);
    file.setReadable(true, false);
  }

  public static void installUpgrade(final UpgradeModel upgrade,
                                    final ActionCallback<Void> callback) {
    DujiaTracker.sendStat(DujiaTracker.UPDATE_INSIDE_INSTALL);

    // Order matters: a local apk is installed directly, a patch is merged first, and anything else
    // is reported as code 3.
    if (upgrade.hasLocalApk()) {
      // Full update mode, or merging successful, start to install the apk.
      callback.onProgress(5L);
      // After a successful launch no onResult is sent; the caller only sees progress 5.
      if (AppUtils.installApk(new File(upgrade.getLocalPath()))) return;

      // Failed to be launched on. Tell user to try updating.
      callback.onResult(3,
          ResourceIds.getString(ResourceIds.resId("m4399_ope_upd_error_launch_apk_installer")),
          null);
    } else if (upgrade.hasLocalPatch()) {
      // Fast update mode and downloaded successfully.Start to merge patch file into full apk.
      TaskMerge task = new TaskMerge();
      task.setProgressListener(new ActionCallback<Void>() {
        @Override
        public void onStart() {
          callback.onStart();
        }

        @Override
        public void onResult(int code, String message, Void data) {
          callback.onResult(code, message, null);
        }

        // Progress 5 means the merged apk exists. The model switches to it even if the installer
        // then fails to launch.
        @Override
        public void onProgress(long... progresses) {
          callback.onProgress(progresses);
          // Mark we have a new apk here if the patch merging done.
          if (progresses[0] == 5L) upgrade.useLocalApk();
        }
      });
      // Arguments are the old apk, then the patch file, in the order TaskMerge reads them.
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
          upgrade.getSourceDir(), upgrade.getLocalPath());
    } else {
      // No local apk or merging failed. Tell user to try updating.
      callback.onResult(3,
          ResourceIds.getString(ResourceIds.resId("m4399_ope_upd_error_no_file")), null);
    }
  }
}
