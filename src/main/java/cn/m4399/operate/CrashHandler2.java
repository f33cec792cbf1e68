/*
 * Installs itself as the default uncaught-exception handler, writes a key=value crash report for
 * any exception whose stack trace mentions the cn.m4399 package, and then passes the exception to
 * the handler that was installed before it. install creates a crash folder under the SDK main dir.
 * Outside debug mode it also starts a CrashUploader on the thread pool, giving it that folder and
 * the resolved report URL. Each report file is named after the crash time in milliseconds plus the
 * .crash suffix.
 */
package cn.m4399.operate;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.support.network.NetworkBootstrap;

public class CrashHandler2 implements Thread.UncaughtExceptionHandler {
    private static final String packagePrefix = "cn.m4399";
    private static final String reportUrl = "https://m.gameapi.example/openapiv2/report-index.html";
    private final Thread.UncaughtExceptionHandler previousHandler;
    private final String crashDir;
    /**
     * Static cache of the joined ABI list, shared by every instance and filled on first use.
     */
    private static String cachedAbis;

    /**
     * Suffix of each report file; for a crash at time 12345 the file is <crashDir>/12345.crash.
     */
    static final String crashFileSuffix = ".crash";

    private CrashHandler2(String crashDir, Thread.UncaughtExceptionHandler previousHandler) {
        this.crashDir = crashDir;
        this.previousHandler = previousHandler;
    }

    private String getSupportedAbis() {
        // An empty cached value counts as not cached, so the list is rebuilt.
        if (!TextUtils.isEmpty(cachedAbis)) {
            return cachedAbis;
        }

        String[] abis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = Build.SUPPORTED_ABIS;
        } else {
            //noinspection deprecation
            abis = new String[]{Build.CPU_ABI, "+", Build.CPU_ABI2};
        }

        // Joins the entries with single spaces, so {"arm64-v8a","armeabi-v7a"} gives "arm64-v8a
        // armeabi-v7a"; the older-API array gives "a + b".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < abis.length; ++i) {
            if (i > 0) {
                builder.append(" ").append(abis[i]);
            } else {
                builder.append(abis[i]);
            }
        }

        return cachedAbis = builder.toString();
    }

    private boolean isAppCrash(String stackTrace) {
        // The directory is only created, at crash time, when the trace matches the prefix; if it
        // can't be created the crash is not written but is still passed on.
        return stackTrace.contains(packagePrefix) && FileUtils.makeDirs(crashDir);
    }

    private String getCrashFilePath(long time) {
        return crashDir + File.separator + time + crashFileSuffix;
    }

    private String getStackTraceText(Throwable ex) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(output);
        try {
            ex.printStackTrace(stream);
        } finally {
            try {
                output.close();
            } catch (IOException e) {
                Logger.error("Close stream failed: %s", e.getMessage());
            }
        }
        // Decodes the captured bytes with the platform default charset.
        return output.toString();
    }

    public static void install() {
        String crashPath = OperateSdk2.getOptions().getMainDir() + File.separator + "crash";

        // Without the crash folder no handler is installed and no upload starts.
        if (!FileUtils.makeDirs(crashPath)) {
            return;
        }

        // Keeps the current default handler so uncaughtException can chain to it.
        CrashHandler2 crashHandler = new CrashHandler2(crashPath, Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        // Auto report
        if (!OperateSdk2.isDebug()) {
            new CrashUploader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, crashPath,
                    NetworkBootstrap.getSettings().resolveUrl(reportUrl));
        }
    }

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable ex) {
        final String stackTrace = getStackTraceText(ex);
        if (isAppCrash(stackTrace)) {
            try {
                // One timestamp both names the file and fills error_time, so the two match.
                final long currentTime = System.currentTimeMillis();
                final OperateSdk2.ProductInfo productInfo = OperateSdk2.getProductInfo();
                final OperateSdk2.Options opts = OperateSdk2.getOptions();
                final Params params = new Params()
                        .with("device_id", SdkCore.getInstance().getStoredSecret())
                        .with("device_model", Build.MODEL)
                        .with("device_model_version", Build.VERSION.RELEASE)
                        .with("device_plateform_type", "Android")
                        .with("device_network_type", DeviceInfo.getNetworkType())
                        .with("device_abi_list", getSupportedAbis())
                        .with("app_game_key", opts.appId)
                        .with("app_version", AppUtils.getChannelId() + "+" + AppUtils.getProcessImportance())
                        .with("app_pkg_name", OperateSdk2.getAppContext().getPackageName())
                        .with("app_runtime", AppUtils.getBrand())
                        .with("sdk_name", opts.sdkTag)
                        .with("sdk_version", opts.sdkVersion)
                        .with("user_id", productInfo.getSdkKey())
                        .with("user_name", productInfo.name())
                        .with("user_state", productInfo.getSdkId())
                        .with("error_time", String.valueOf(currentTime))
                        .with("error_msg", stackTrace);
                // Opened with append set to false, so a file with the same millisecond name is
                // overwritten.
                final Writer writer = new FileWriter(getCrashFilePath(currentTime), false);
                try {
                    // Formats each entry as key=value and puts one entry per line, e.g.
                    // device_plateform_type=Android.
                    writer.write(params.joinEntries("%s=%s", "\n"));
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error("Write trace message failed, %s", e.getMessage());
            }
        }

        // Runs for every exception, written or not, so the previous handler's behavior still
        // applies.
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, ex);
        }
    }
}
