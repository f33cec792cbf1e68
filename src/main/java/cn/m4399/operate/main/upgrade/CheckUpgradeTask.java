/*
 * Runs an upgrade check off the main thread: it locates the installed package file, picks a
 * download path, hashes the package and asks UpgradeChecker for upgrade information. The
 * listener's onStart fires before the background work and its onResult receives the outcome's
 * code, message and data afterwards, both on the main thread.
 */
package cn.m4399.operate.main.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import cn.m4399.operate.ActionCallback;
import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Md5Util2;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.result.Result;

import java.io.File;

class CheckUpgradeTask extends AsyncTask<Void, Void, Result<UpgradeModel>> {

  private final ActionCallback<AccountInfo> listener;

  CheckUpgradeTask(ActionCallback<AccountInfo> listener) {
    this.listener = listener;
  }

  private String getSourceDir() {
    final ApplicationInfo info = AppUtils.getCurrentApplicationInfo();
    return (info != null) ? info.sourceDir : null;
  }

  private String getDownloadPath(String source) {
    final String fileName = OperateSdk2.getOptions().sdkName;
    // The directory of external storage
    Context context = OperateSdk2.getAppContext();
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      File dir = context.getExternalFilesDir(null);
      if (dir != null && dir.exists()) {
        StatFs sf = new StatFs(dir.getPath());
        // Space check in megabytes: a 40 MB package needs more than 60 MB; with 4096-byte blocks
        // (4) and 262144 free blocks (256) the product is 1024, so external storage is chosen. A
        // block size below 1024 bytes truncates to 0 and forces the cache fallback.
        long needMB = (new File(source).length()) >> 20;
        int blockMB = sf.getBlockSize() >> 10;
        int availableBlocksMB = sf.getAvailableBlocks() >> 10;
        if (availableBlocksMB * blockMB > needMB * 1.5) {
          return dir.getAbsolutePath() + File.separator + fileName;
        }
      }
    }
    // The directory using the default cache directory.
    String apk = context.getCacheDir().getAbsolutePath() + File.separator + fileName;
    FileUtils.makeDirs(apk);
    FileUtils.makeWorldAccessible(apk);
    return apk;
  }

  @Override
  protected Result<UpgradeModel> doInBackground(Void... params) {
    // 1. Check valid
    final String source = getSourceDir();
    // Without a package path no hash can be taken, so a failed Result with code 3 is returned
    // instead.
    if (source == null) {
      return new Result<>(3, false, ResourceHelper2.stringId("m4399_ope_upd_check_source_error"));
    }

    // 2. Sign
    final String downloadPath = getDownloadPath(source);
    return UpgradeChecker.fetchUpgradeInfo(source, Md5Util2.md5File(new File(source)), downloadPath);
  }

  @Override
  protected void onPostExecute(Result<UpgradeModel> result) {
    listener.onResult(result.getCode(), result.getMessage(), result.getData());
  }

  @Override
  protected void onPreExecute() {
    listener.onStart();
  }
}
