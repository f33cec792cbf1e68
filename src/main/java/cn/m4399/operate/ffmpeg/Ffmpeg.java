package cn.m4399.operate.ffmpeg;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Ffmpeg {
    /**
     * Runs an ffmpeg command line; the log path may be null.
     */
    @Keep
    public static native int exec(@NonNull String[] argv, @Nullable String log);

    @Keep
    public static native int waitFor(int taskId);

    @Keep
    public static native void cancel(int taskId);

    /**
     * Runs an ffmpeg command line; the log path may be null.
     */
    @Deprecated
    @Keep
    public static native int cmd(@NonNull String[] argv, @Nullable String log);

    /**
     * Runs {@link #cmd} without a log path.
     */
    @Deprecated
    public static int runCmd(@NonNull String[] commands) {
        return cmd(commands, null);
    }

    /**
     * Runs {@link #exec} without a log path.
     */
    public static int execute(@NonNull String[] argv) {
        return exec(argv, null);
    }
}
