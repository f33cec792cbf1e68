/*
 * Loads the ffmpeg native library for this device's primary CPU ABI, downloading a new build when
 * the server asks for one. start() runs at most once per instance. If the static flag shows the
 * library is already in the process, it reports success at once. Otherwise requestAbiInfo posts a
 * signed request carrying the cached md5, checks the reply's RSA sign, and then either downloads
 * through fetchSo or loads the cached file, which is re-checked against its md5 first. The cached
 * path, url, md5 and time live in preferences through FfmpegPrefs. Failures go through a
 * retry/close dialog that pauses the flow until the user picks a button.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;
import cn.m4399.operate.video.edit.ui.VideoProgressDialog;

public class FfmpegLoader {
    /**
     * Passed as the key to ApiConfig.signParams when signing the request parameters.
     */
    private static final String APP_KEY = "YOUR_APP_KEY";

    /**
     * Used both as the request endpoint and as the Referer header on the library download.
     */
    private static final String ABI_LOAD_URL = "https://m.api.example/openapiv2/abiLoad-get.html";

    /**
     * loadPublicKey strips the armor lines and newlines from this text, base64-decodes the body
     * and parses it as an X.509 RSA public key, which verifySign uses.
     */
    private static final String PUBLIC_KEY_PEM = "-----BEGIN PUBLIC KEY-----\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvDMUMZEzVPKL6MGvnmd3\n" +
            "MOFOePkthBE0ahRJAxjRy2l6LqM+upk0X/IEbK+x2ss51IWS+knVQFT+iq++/8ht\n" +
            "vmKeafIbUSiJPp+FzIYWnkTWV72J1VTrXVDkJCIdCSOmDzCznfOX5XihiflNFlpS\n" +
            "pgctV6pyhNr0guCUY61+GItViOpz2QnAs1Sbbr035lgQdSkThObzgvnPutwqYrGQ\n" +
            "ut8Xw5vOj180wpvUsQRVHncv5aJCEU9PMtbSm1zDPj9XkyVPVQnUCv4LJd7PRqCc\n" +
            "o1Kqk1TBBfjeCW0Qw+iDSpHQr+xpjOoNmBb7twEnmovKIG5XV60yfFXTAz3siIj+\n" +
            "6QIDAQAB\n" +
            "-----END PUBLIC KEY-----";

    /**
     * Static, so it is shared by every loader in the process; it is set only after System.load
     * succeeds, and later start() calls then skip the network.
     */
    private static final AtomicBoolean soLoaded;
    /**
     * Maps Build.CPU_ABI names to the type codes sent to the server; any ABI not listed, such as
     * "x86_64", gives null and fails with the unsupported-ABI message.
     */
    private static final Map<String, String> ABI_CODES;

    static {
        soLoaded = new AtomicBoolean(false);
        ABI_CODES = new LinkedHashMap<>();
        ABI_CODES.put("armeabi", "1");
        ABI_CODES.put("armeabi-v7a", "2");
        ABI_CODES.put("arm64-v8a", "3");
        ABI_CODES.put("x86", "4");
    }

    /**
     * Never reset, so a second start() on the same instance does nothing; retries happen inside
     * the flow through the dialog.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Holds no state of its own; each getter reads the preferences again, so values written by
     * saveSoInfo are seen at once.
     */
    private final FfmpegPrefs cache = new FfmpegPrefs();

    private final Activity activity;
    private final ResponseCallback<Void> callback;
    /**
     * Non-null while the retry dialog is up; it blocks a second dialog and holds back the progress
     * dialog in showLoadingDialog.
     */
    private MessageDialog errorDialog;
    private VideoProgressDialog progressDialog;

    public FfmpegLoader(@NonNull Activity activity, @NonNull ResponseCallback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @NonNull
    private File getSoFile(@NonNull Context context, @NonNull String code, @NonNull String md5) {
        // The name uses the raw ABI string and the md5, for example "ffmpeg_arm64-v8a_<md5>.so",
        // so each server build gets its own file.
        File directory = new File(new File(context.getFilesDir(), SdkCore.MODULE_NAME), "ffmpeg");
        FileUtils.makeDirs(directory);
        return new File(directory, "ffmpeg_" + code + "_" + md5 + ".so");
    }

    /**
     * Synchronized with dismissProgress, so progress arriving after dismissal finds a null dialog
     * and is dropped; both longs are cast to int.
     */
    private synchronized void onProgress(long progress, long total) {
        if (progressDialog != null) {
            progressDialog.setMaxValue((int) total);
            progressDialog.setProgressValue((int) progress);
        }
    }

    /**
     * Only one dialog at a time: if one is already showing, this call does nothing and the given
     * callback is never invoked; if the activity is gone it reports FAILED at once.
     */
    private synchronized void showUpgradeFailureDialog(@NonNull final ResponseCallback<Void> callback) {
        if (errorDialog == null) {
            if (AppCheck.isActivityAlive(activity)) {
                BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder()
                        .setWidth(ResourceHelper2.getDimenId("m4399_dialog_width_304"))
                        .setTitleRes(ResourceHelper2.getStringId("m4399_ope_video_edit_upgrade_library_failure_title"))
                        .setCancelable2(false)
                        .setPositiveButton(ResourceHelper2.getStringId("m4399_action_retry"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // SUCCESS here means "retry" to the caller-supplied callback, not
                                // that the library loaded.
                                callback.onResult(Result.SUCCESS);
                            }
                        })
                        .setNegativeButton(ResourceHelper2.getStringId("m4399_action_close"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callback.onResult(Result.FAILED);
                            }
                        });
                errorDialog = new MessageDialog(activity, builder,
                        ResourceHelper2.getStringId("m4399_ope_video_edit_upgrade_library_failure_message"));
                // Both buttons dismiss the dialog, so this listener runs for retry and close
                // alike. It clears the field so a later failure can open a new dialog, and it
                // shows the progress dialog again.
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        errorDialog = null;
                        showProgress();
                    }
                });
                errorDialog.show();
            } else {
                Logger.debug("activity no valid");
                callback.onResult(Result.FAILED);
            }
        }
    }

    private void onLoadFailure(@NonNull String message) {
        if (Logger.isDebug()) {
            Logger.debug("ffmpeg dynamic load failure: %s", message);
        }

        // Failure result with code 3 and the message; it is used both for the unsupported-ABI text
        // and for the plain "failure" from reportFailure.
        callback.onResult(new Result<>(3, false, message));
    }

    private void saveSoInfo(@NonNull String downloadUrl, @NonNull String path, @NonNull String md5) {
        // Deletes the previously recorded file and clears its keys before the new values are
        // written, so only one cached build is tracked.
        clearSoCache();

        cache.setPath(path);
        cache.setDownloadUrl(downloadUrl);
        cache.setMd5(md5);
        cache.setUpgradeTime(System.currentTimeMillis());
    }

    /**
     * Base64-decodes the sign, decrypts it with the public key and requires the UTF-8 text to
     * equal the reply's md5; any exception, including a malformed or missing sign, yields false.
     */
    private boolean verifySign(@NonNull AbiLoadResponse response) {
        try {
            byte[] deSignFromBase64 = rsaDecrypt(Base64.decode(response.getSign(), Base64.DEFAULT));
            String result = new String(deSignFromBase64, "UTF-8");
            return result.equals(response.getMd5());
        } catch (Throwable throwable) {
            Logger.errorObject(throwable);
            return false;
        }
    }

    private boolean isCachedSoValid(@NonNull String path, @NonNull String md5) {
        // Empty path or md5, as left by clearSoCache or a fresh install, counts as no cache
        // without touching the disk.
        if (!StringKit.allNotEmpty(new CharSequence[]{path}) || !StringKit.allNotEmpty(new CharSequence[]{md5})) {
            return false;
        }

        return Md5Util2.verifyFileMd5(path, md5);
    }

    private void clearSoCache() {
        String path = cache.getPath2();
        if (StringKit.allNotEmpty(new CharSequence[]{path})) {
            FileUtils.deleteFile(path);
        }
        // Empty strings match the FfmpegPrefs read defaults, so later checks see "nothing cached".
        cache.setPath("");
        cache.setDownloadUrl("");
        cache.setMd5("");
        cache.setUpgradeTime(0);
    }

    /**
     * Fallback when the server call fails or its sign does not verify. A cached library that still
     * matches its md5 is used offline; otherwise the user may retry the whole request.
     */
    private void ensureSoLoaded() {
        if (isCacheValid()) {
            // 加载本地音视频 so
            loadLocalSo();
        } else {
            // 展示下载错误对话框
            showUpgradeFailureDialog(new ResponseCallback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    if (result.isSuccess()) {
                        requestAbiInfo();
                    } else {
                        reportFailure();
                    }
                }
            });
        }
    }

    private void onSoReady() {
        if (Logger.isDebug()) {
            Logger.printLong("ffmpeg dynamic load success");
        }

        // 加载 SO 完成，通知调用者
        callback.onResult(Result.SUCCESS);
    }

    private synchronized void showProgress() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    private void reportFailure() {
        onLoadFailure("failure");
    }

    private void markSoLoaded(@NonNull String path) {
        // Only the process-wide flag is recorded; the path argument is not stored.
        soLoaded.set(true);
    }

    /**
     * Reached after a failed download; choosing retry repeats fetchSo with the same url, path and
     * md5, so the loop ends only on success or close.
     */
    private void downloadSo(@NonNull final String downloadUrl, @NonNull final String path, @NonNull final String md5) {
        // 展示下载错误对话框
        showUpgradeFailureDialog(new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    fetchSo(downloadUrl, path, md5);
                } else {
                    reportFailure();
                }
            }
        });
    }

    private void fetchSo(@NonNull final String downloadUrl, @NonNull final String path, @NonNull final String md5) {
        Map<String, String> headers = Collections.singletonMap("Referer", ABI_LOAD_URL);
        DownloadTask task = new DownloadTask(new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                super.onResult(result);

                boolean isSuccess = result.isSuccess();
                // An md5 mismatch is detected by comparing the result message with the localized
                // md5-error string, so a success result carrying that message is still treated as
                // a failure.
                boolean isMd5Error = ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_download_error_md5"))
                        .equals(result.getMessage());
                if (isSuccess && !isMd5Error) {
                    saveSoInfo(downloadUrl, path, md5);
                    loadLocalSo();
                } else {
                    if (isMd5Error) {
                        // The bad file is deleted so the retry does not find the corrupt bytes at
                        // the target path.
                        FileUtils.deleteFile(path);
                    }
                    downloadSo(downloadUrl, path, md5);
                }
            }

            @Override
            public void onProgress(long... progresses) {
                super.onProgress(progresses);
                // The first value is passed as bytes done and the second as the total.
                FfmpegLoader.this.onProgress(progresses[0], progresses[1]);
            }
        }, headers);

        // 下载
        task.execute(downloadUrl, path, md5);
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    private boolean loadLibrary(@NonNull String path) {
        try {
            System.load(path);
            markSoLoaded(path);
            return true;
        } catch (Throwable ignore) {
            Logger.errorObject(ignore);
            return false;
        }
    }

    @Nullable
    private String getAbiCode(@NonNull String cpuAbi) {
        if (ABI_CODES.containsKey(cpuAbi)) {
            return ABI_CODES.get(cpuAbi);
        }

        return null;
    }

    private boolean isCacheValid() {
        return isCachedSoValid(cache.getPath2(), cache.getMd5());
    }

    private void requestAbiInfo() {
        // 发送请求
        final String cpuAbi = Build.CPU_ABI;
        final String abi = getAbiCode(cpuAbi);
        if (abi == null) {
            // 不支持的 abi 类型，回调加载失败
            onLoadFailure(ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_ope_video_edit_not_support_abi")));
        } else {
            Map params = SdkCore.getInstance().getSavedPair();
            params.put("state", SdkCore.getInstance().getUser().state);
            params.put("gamekey", OperateSdk4.getInstance().getAccountCallback().getGameKey());
            params.put("type", abi);
            // The cached md5, empty when nothing is cached, is sent so the server can decide
            // whether the device needs a new build.
            params.put("md5", cache.getMd5());
            params = ApiConfig.signParams(ABI_LOAD_URL, params, APP_KEY);

            ApiRequest.post()
                    .setUrl(ABI_LOAD_URL)
                    .addBodyParams(params)
                    .executeAsyncTyped(AbiLoadResponse.class, new ResponseCallback<AbiLoadResponse>() {
                        @Override
                        public void onResult(Result<AbiLoadResponse> result) {
                            // A failed request or a failed signature check does not abort;
                            // ensureSoLoaded decides between the cached file and the retry dialog.
                            if (!result.isSuccess() || !verifySign(result.getData())) {
                                ensureSoLoaded();
                            } else {
                                AbiLoadResponse response = result.getData();

                                if (response.isUpgrade()) {
                                    // 下载
                                    String path = getSoFile(activity, cpuAbi, response.getMd5()).getPath();
                                    fetchSo(response.getUrl(), path, response.getMd5());
                                } else {
                                    // 加载本地音视频 so
                                    loadLocalSo();
                                }
                            }
                        }
                    });
        }
    }

    @NonNull
    private PublicKey loadPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Removes the BEGIN/END lines and every newline, leaving only the base64 body for
        // decoding.
        String keyString = PUBLIC_KEY_PEM
                .replaceAll("(-----BEGIN PUBLIC KEY-----)|\n|(-----END PUBLIC KEY-----)", "");
        byte[] keyBytes = Base64.decode(keyString, Base64.DEFAULT);

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * 加载本地 so
     */
    private void loadLocalSo() {
        String path = cache.getPath2();
        String md5 = cache.getMd5();
        if (Logger.isDebug()) {
            Logger.debug("load local so: %s %s", path, md5);
        }
        // The md5 is checked again here because the file on disk may have changed since it was
        // cached or downloaded.
        if (isCachedSoValid(path, md5)) {
            if (loadLibrary(path)) {
                onSoReady();
            } else {
                reportFailure();
            }
        } else {
            if (Logger.isDebug()) {
                Logger.printLong("local so file corruption");
            }
            // A missing or corrupt file is cleared so the next start sends an empty md5 and gets a
            // fresh download.
            clearSoCache();

            reportFailure();
        }
    }

    /**
     * Setting the field to null lets a later showLoadingDialog build a new dialog.
     */
    public synchronized void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @NonNull
    public byte[] rsaDecrypt(@NonNull byte[] cipherData) throws NoSuchPaddingException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            InvalidKeySpecException, InvalidKeyException {
        // The public key is parsed again on every call; decrypting with it recovers the plain text
        // the server produced with the matching private key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, loadPublicKey());
        return cipher.doFinal(cipherData);
    }

    /**
     * 开始加载 ffmpeg
     */
    public void start() {
        // compareAndSet lets only the first caller on this instance run the flow, even when
        // start() is called from several threads.
        if (started.compareAndSet(false, true)) {
            if (soLoaded.get()) {
                // 如果已经加载过音视频 so，直接回调 onSoReady
                onSoReady();
            } else {
                // 准备执行加载
                requestAbiInfo();
            }
        }
    }

    /**
     * Builds the dialog at most once per instance; initData shows 0 of 100 until the first real
     * download totals arrive.
     */
    public synchronized void showLoadingDialog() {
        if (progressDialog == null) {
            if (AppCheck.isActivityAlive(activity)) {
                BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder()
                        .setContentLayout(ResourceHelper2.getLayoutId("m4399_ope_ffmpeg_upgrade_progress_dialog"))
                        .setWidth(ResourceHelper2.getDimenId("m4399_dialog_width_304"))
                        .setTheme(ResourceHelper2.getStyleId("m4399.Theme.Dialog.Base"))
                        .setCancelable2(false)
                        .setTitleRes(ResourceHelper2.getStringId("m4399_ope_loading"));
                progressDialog = new VideoProgressDialog(activity, builder) {
                    @Override
                    protected void initData() {
                        super.initData();
                        setMaxValue(100);
                        setProgressValue(0);
                    }
                };

                // 如果错误对话框还没有显示，就显示进度对话框
                if (errorDialog == null) {
                    progressDialog.show();
                }
            } else {
                Logger.debug("activity no valid");
            }
        }
    }

    /**
     * Parsed reply of the ABI request: isSuccess requires code 200 and a non-empty "result", and
     * parse reads the fields with optString, so missing fields become empty strings.
     */
    private static class AbiLoadResponse implements ResponseParser {

        private String md5;
        private String url;
        private boolean upgrade;
        private String time;
        private String sign;

        public boolean isUpgrade() {
            return upgrade;
        }

        @Override
        public boolean isSuccess(int protocolResult, JSONObject result) {
            return new JsonChecker()
                    .requireEqual(Integer.valueOf(200), "code")
                    .requireNonEmpty("result")
                    .check(result);
        }

        @Override
        public void parse(JSONObject jsonResult) {
            md5 = jsonResult.optString("md5");
            url = jsonResult.optString("url");
            // Only an explicit 1 means upgrade; a missing field or any other number leaves the
            // cached build in use.
            upgrade = jsonResult.optInt("isUpgrade", 0) == 1;
            time = jsonResult.optString("time");
            sign = jsonResult.optString("sign");
        }

        @NonNull
        public String getSign() {
            return sign;
        }

        @NonNull
        public String getMd5() {
            return md5;
        }

        @NonNull
        public String getTime() {
            return time;
        }

        @NonNull
        public String getUrl() {
            return url;
        }
    }

    /**
     * Stores every value as a string in preferences; the upgrade time is written as a decimal
     * string and parsed back with a default of "0".
     */
    private static class FfmpegPrefs {

        private static final String PATH_KEY = "ffmpeg_so_path";
        private static final String DOWNLOAD_URL_KEY = "ffmpeg_so_download_url";
        private static final String MD5_KEY = "ffmpeg_so_md5";
        private static final String UPGRADE_TIME_KEY = "ffmpeg_so_upgrade_time";

        @NonNull
        public String getDownloadUrl() {
            return PreferenceHelper.readString(DOWNLOAD_URL_KEY, "");
        }

        public void setUpgradeTime(long time) {
            PreferenceHelper.writeString(UPGRADE_TIME_KEY, String.valueOf(time));
        }

        public void setDownloadUrl(@NonNull String url) {
            PreferenceHelper.writeString(DOWNLOAD_URL_KEY, url);
        }

        @NonNull
        public String getPath2() {
            return PreferenceHelper.readString(PATH_KEY, "");
        }

        public void setPath(@NonNull String path) {
            PreferenceHelper.writeString(PATH_KEY, path);
        }

        @NonNull
        public String getMd5() {
            return PreferenceHelper.readString(MD5_KEY, "");
        }

        public void setMd5(@NonNull String md5) {
            PreferenceHelper.writeString(MD5_KEY, md5);
        }

        public long getUpgradeTime() {
            // Long.parseLong throws NumberFormatException if the stored text is not a decimal
            // number.
            return Long.parseLong(PreferenceHelper.readString(UPGRADE_TIME_KEY, "0"));
        }
    }
}
