/*
 * Rebuilds a full APK from an old APK and a downloaded patch off the main thread, then launches
 * the system installer on it. onPreExecute reports progress 4, doInBackground checks the inputs
 * and runs the native applyPatch, and onPostExecute reports progress 5 or an error code. The
 * listener must be set before execute, because onPreExecute already reads it.
 */
package cn.m4399.operate.main.upgrade;

import android.os.AsyncTask;

import androidx.annotation.Keep;

import cn.m4399.operate.ActionCallback;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.result.Result;

import java.io.File;

class TaskMerge extends AsyncTask<String, Void, Result<Void>> {

  ActionCallback<Void> progressListener;
  private String patchPath;

  @Override
  protected Result<Void> doInBackground(String... params) {
    // Needs the old APK path first and the patch path second.
    String oldPath = params[0];
    String patchFile = params[1];
    if (!FileUtils.isReadable(patchFile) || !FileUtils.isReadable(oldPath)) {
      return new Result<>(1, false,
          ResourceIds.resId("m4399_ope_upd_error_file_access"));
    }

    // Every ".patch" is removed, so /d/new.apk.patch gives /d/new.apk; any existing file at that
    // path is deleted first.
    patchPath = patchFile.replace(".patch", "");
    FileUtils.deleteFile(patchPath);
    if (!FileUtils.createFile(patchPath)) {
      return new Result<>(1, false,
          ResourceIds.resId("m4399_ope_upd_error_merge_io"));
    }

    File mergedFile = new File(patchPath);
    // Only the owner can write the merged APK but anyone can read it, so the installer can read
    // it.
    mergedFile.setWritable(false, false);
    mergedFile.setWritable(true, true);
    mergedFile.setReadable(true, false);

    Logger.verbose("%s, %s, %s", patchFile, oldPath, patchPath);
    // Setup failures above use code 1; a nonzero return from applyPatch becomes code 2.
    return applyPatch(oldPath, patchFile, patchPath) == 0 ? Result.SUCCESS :
        new Result<>(2, false,
            ResourceIds.resId("m4399_ope_upd_error_merge_xdelta3"));
  }

  @Keep
  public static native int applyPatch(String oldApk, String patch, String newApk);

  public void setProgressListener(ActionCallback<Void> progressListener) {
    this.progressListener = progressListener;
  }

  @Override
  protected void onPostExecute(Result<Void> result) {
    if (progressListener == null) {
      Logger.error("Patch merge finished, bug progress listener is null");
    } else if (result.isSuccess()) {
      progressListener.onProgress(5L);
      // Maybe can not be launched on, report the failure and tell user to try updating.
      if (!AppUtils.installApk(new File(patchPath))) {
        progressListener.onResult(3, ResourceIds.getString(
            ResourceIds.resId("m4399_ope_upd_error_launch_apk_installer")), null);
      }
    } else {
      // patchPath is still null when the input check failed, so only an output file created here
      // gets deleted.
      progressListener.onResult(result.getCode(), result.getMessage(), null);
      // Clear the failed file.
      if (patchPath != null) FileUtils.deleteFile(patchPath);
    }
  }

  @Override
  protected void onPreExecute() {
    if (progressListener != null) {
      // Start to merge patch to full apk
      progressListener.onProgress(4L);
    }
  }
}
