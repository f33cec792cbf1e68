/*
 * Records uncaught crashes to disk and uploads stored ones when install next runs. install creates
 * the crash directory and puts this handler in front of the previous default handler. Outside
 * debug mode it also queues a task that reports and deletes every stored .crash file. On a crash,
 * the stack trace is written as a JSON payload to a file named by the crash time, and the previous
 * handler is then called if one existed.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    static final String CRASH_SUFFIX = ".crash";
    private static final String PACKAGE_PREFIX = "cn.m4399";
    private final String crashDir;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler(String crashDir, Thread.UncaughtExceptionHandler defaultHandler) {
        this.crashDir = crashDir;
        this.defaultHandler = defaultHandler;
    }

    private String getCrashFilePath(long time) {
        return crashDir + File.separator + time + CRASH_SUFFIX;
    }

    private String getStackTrace(Throwable throwable) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // The trace is printed into an in-memory buffer so it can be both filtered and stored
            // as text. Closing a ByteArrayOutputStream has no effect, so toString still works
            // afterwards.
            throwable.printStackTrace(new PrintStream(os));
        } finally {
            try {
                os.close();
            } catch (IOException e) {
                Logger.error("Close stream failed: %s", e.getMessage());
            }
        }
        return os.toString();
    }

    public static void install() {
        String crashDir = OperateSdk2.getOptions().getMainDir() + File.separator + "crash";

        // If the directory cannot be made, no handler is installed and no upload is queued.
        if (FileUtils.makeDirs(crashDir)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
                    crashDir, Thread.getDefaultUncaughtExceptionHandler()));

            if (!OperateSdk2.isDebug()) {
                OperateSdk2.getExecutor().submit(new CrashUploadTask(crashDir));
            }
        }
    }

    private boolean shouldHandle(String stackTrace) {
        // Only traces mentioning the cn.m4399 package are stored. makeDirs is checked again at
        // crash time, and a false result skips writing.
        return stackTrace.contains(PACKAGE_PREFIX) && FileUtils.makeDirs(crashDir);
    }

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        String stackTrace = getStackTrace(e);

        if (shouldHandle(stackTrace)) {
            try {
                long crashTime = System.currentTimeMillis();
                JSONObject json = new ReportPayload()
                        .putSubject("crash")
                        .putString("stackTrace", stackTrace)
                        .build();
                // Millisecond file names give each crash its own file; the false append flag only
                // overwrites when two crashes share a millisecond.
                Writer fileWriter = new FileWriter(getCrashFilePath(crashTime), false);
                try {
                    fileWriter.write(json.toString());
                } finally {
                    fileWriter.close();
                }
            } catch (IOException err) {
                err.printStackTrace();
                Logger.error("Write trace message failed, %s", err.getMessage());
            }
        }

        // The previously installed handler still runs, whether or not the write succeeded.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }

    private static class CrashUploadTask implements Runnable {
        private final String dir;

        public CrashUploadTask(String dir) {
            this.dir = dir;
        }

        private File[] listCrashFiles(String parent) {
            File dir = new File(parent);
            if (!dir.exists()) {
                Logger.verbose("Parent of exception files not exists: %s", parent);
                return new File[0];
            }

            return dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().endsWith(CRASH_SUFFIX);
                }
            });
        }

        private void reportFiles(String parent) {
            File[] files = listCrashFiles(parent);
            // listFiles returns null when the path is not a readable directory, so both null and
            // an empty array end the task.
            if (files == null || files.length <= 0) {
                return;
            }

            for (File file : files) {
                String jsonString = FileUtils.readFile(file);
                try {
                    // Files are reported one at a time as a one-element array. A file with
                    // unparseable JSON is deleted as well, so it is not retried on a later start.
                    ErrorReportRequest.reportErrors(new JSONObject[]{
                            new JSONObject(jsonString)
                    });
                    // 不论上报结果如何都删除该文件
                    boolean result = file.delete();
                    Logger.verbose("Report crash %s, %s", file.getAbsolutePath(), result);
                } catch (JSONException err) {
                    err.printStackTrace();
                    boolean result = file.delete();
                    Logger.verbose("Drop invalid crash %s, %s", file.getAbsolutePath(), result);
                }
            }
        }

        @Override
        public void run() {
            reportFiles(dir);
        }
    }
}
