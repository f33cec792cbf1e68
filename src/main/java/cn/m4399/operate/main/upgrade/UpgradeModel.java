/*
 * Holds one upgrade offer parsed from a server reply and decides which local file an upgrade
 * should use. parse copies the reply fields, isSuccess accepts a reply only with code 200 and a
 * non-empty result, and resolveLocalFiles then compares files in the download directory with the
 * offered version and hashes. A .meta file beside them records the hash of the file last targeted,
 * so leftovers from a different offer are deleted. markLocalReady and useLocalApk later record
 * that a file is in place.
 */
package cn.m4399.operate.main.upgrade;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.AppCheck;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.Md5Util2;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.result.Result;

import java.io.File;

import org.json.JSONObject;

public class UpgradeModel extends AccountInfo implements ResponseParser {

  public UpgradeModel() {
  }

  /**
   * Together with the next two methods this splits offers three ways: not game-box only, game-box
   * only with AppCheck.isGameCenterInstalled true, and game-box only without it.
   */
  boolean isNotGameBoxUpgrade() {
    return !gameBoxUpgrade;
  }

  boolean isGameBoxOnlyUpgrade() {
    return gameBoxUpgrade && AppCheck.isGameCenterInstalled();
  }

  boolean isGameBoxNotAllowed() {
    return gameBoxUpgrade && !AppCheck.isGameCenterInstalled();
  }

  public boolean isPatchUpgrade() {
    return upgradeType == UpgradeType.PATCH;
  }

  String getSourceDir() {
    return sourceDir;
  }

  public UpgradeModel setSourceDir(String sourceDir) {
    this.sourceDir = sourceDir;
    return this;
  }

  public UpgradeModel setSourceMd5(String sourceMd5) {
    this.sourceMd5 = sourceMd5;
    return this;
  }

  boolean hasLocalApk() {
    return haveLocalApk;
  }

  boolean hasLocalPatch() {
    return haveLocalPatch;
  }

  /**
   * Switches to the full package path regardless of upgradeType; downloadDir must already be set
   * by resolveLocalFiles.
   */
  void useLocalApk() {
    haveLocalApk = true;
    tempFilePath = downloadDir + File.separator + apkPackage + ".apk";
  }

  void markLocalReady() {
    if (upgradeType == UpgradeType.PATCH) {
      haveLocalPatch = true;
    } else {
      haveLocalApk = true;
    }
  }

  String getMetaPath() {
    return downloadDir + File.separator + apkPackage + ".meta";
  }

  void resolveLocalFiles(String downloadDir) {
    this.downloadDir = downloadDir;
    final String apk = downloadDir + File.separator + apkPackage + ".apk";
    final String patch = downloadDir + File.separator + apkPackage + ".apk.patch";
    // A full package that parses, has the offered versionCode and matches apkMd5 wins over any
    // patch.
    haveLocalApk = isApkValid(apk);
    if (haveLocalApk) {
      upgradeType = UpgradeType.APK;
      tempFilePath = apk;
      return;
    }

    String metaMd5 = FileUtils.readFile(getMetaPath());
    if (!TextUtils.isEmpty(patchUrl)) {
      upgradeType = UpgradeType.PATCH;
      // 本地已有校验通过的升级包
      haveLocalPatch = Md5Util2.verifyFileMd5(patch, patchMd5);
      FileUtils.deleteFile(apk);
      tempFilePath = patch;
      // Meta content other than patchMd5 means a different offer was last targeted, so the patch
      // is discarded and the meta rewritten; even a patch that verified is deleted when the meta
      // file disagrees.
      if (!patchMd5.equals(metaMd5)) {
        FileUtils.deleteFile(patch);
        haveLocalPatch = false;
        FileUtils.writeString(getMetaPath(), patchMd5);
      }
    } else {
      // haveLocalApk stays false here, since the full package already failed isApkValid above; a
      // mismatching meta also deletes that file.
      upgradeType = UpgradeType.APK;
      FileUtils.deleteFile(patch);
      tempFilePath = apk;
      if (!apkMd5.equals(metaMd5)) {
        FileUtils.deleteFile(apk);
        FileUtils.writeString(getMetaPath(), apkMd5);
      }
    }
  }

  public boolean isCodeOk() {
    return code == 200;
  }

  boolean isApkValid(String apkPath) {
    File file = new File(apkPath);
    if (file.exists()) {
      PackageManager pm = OperateSdk2.getAppContext().getPackageManager();
      PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
      if (info != null) {
        // Both the version code read from the archive and the MD5 must match; a missing or
        // unparsable file is invalid.
        boolean codeEqual = (info.versionCode == versionCode);
        return codeEqual && Md5Util2.verifyFileMd5(file.getAbsolutePath(), apkMd5);
      }
    }
    return false;
  }

  public UpgradeModel setCode(int code) {
    this.code = code;
    return this;
  }

  public UpgradeModel setMessage(String message) {
    this.message = message;
    return this;
  }

  public UpgradeModel setFromResponse(Result<?> result) {
    return setCode(result.getCode()).setMessage(result.getMessage());
  }

  @Override
  public void parse(JSONObject response) {
    id = response.optString("id");
    versionName = response.optString("version");
    versionCode = response.optInt("versioncode");
    // The reply gives seconds; e.g., 5 becomes 5000 milliseconds.
    dateline = response.optLong("dateline") * 1000L;
    // A missing is_compel counts as 1, so upgrades are compulsory unless the reply sends another
    // value.
    isCompel = "1".equals(response.optString("is_compel", "1"));
    upgradeMsg = response.optString("applog");
    apkPackage = response.optString("packag");
    apkMd5 = response.optString("md5_file");
    apkSize = response.optString("size");
    apkSizeByte = response.optLong("size_byte");
    apkUrl = response.optString("downurl");
    patchUrl = response.optString("patch");
    patchSize = response.optString("patchSize");
    patchSizeByte = response.optLong("patchSizeByte");
    patchMd5 = response.optString("patchMd5");

    final JSONObject config = response.optJSONObject("config");
    // Without a config object, url and both game-box flags keep their previous values.
    if (null != config) {
      url = config.optString("alt_url");
      gameBoxUpgrade = config.optInt("game_box_only", 0) == 1;
      gameBoxButtonVisibility = config.optInt("game_box_show", 0) == 1;
    }
  }

  @Override
  public boolean isSuccess(int statusCode, JSONObject response) {
    // statusCode is not consulted; only the JSON body decides.
    return new JsonChecker()
        .requireEqual(200, "code")
        .requireNonEmpty("result")
        .check(response);
  }

  @NonNull
  @Override
  public String toString() {
    return "UpgradeModel{"
        + "code=" + code
        + ", gameBoxUpgrade='" + gameBoxUpgrade + '\''
        + ", gameBoxButtonVisibility=" + gameBoxButtonVisibility
        + ", url='" + url + '\''
        + ", message='" + message + '\''
        + ", id='" + id + '\''
        + ", dateline=" + dateline
        + ", upgradeMsg='" + upgradeMsg + '\''
        + ", isCompel=" + isCompel
        + ", apkPackage='" + apkPackage + '\''
        + ", versionName='" + versionName + '\''
        + ", versionCode=" + versionCode
        + ", apkMd5='" + apkMd5 + '\''
        + ", apkSize=" + apkSize
        + ", apkSizeByte=" + apkSizeByte
        + ", apkUrl='" + apkUrl + '\''
        + ", patchMd5='" + patchMd5 + '\''
        + ", patchUrl='" + patchUrl + '\''
        + ", patchSize=" + patchSize
        + ", sourceDir='" + sourceDir + '\''
        + ", sourceMd5='" + sourceMd5 + '\''
        + ", downloadDir='" + downloadDir + '\''
        + ", haveLocalApk=" + haveLocalApk
        + ", haveLocalPatch=" + haveLocalPatch
        + ", tempFilePath='" + tempFilePath + '\''
        + ", upgradeType=" + upgradeType
        + '}';
  }

  /**
   * upgradeType holds one of these two values.
   */
  private interface UpgradeType {
    int APK = 0;
    int PATCH = 1;
  }
}
