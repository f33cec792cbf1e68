package cn.m4399.operate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

public class VideoEditor {
    // The executor shared by all kinds of tasks.
    private final AsyncExecutor executor;

    public VideoEditor() {
        this(1);
    }

    /**
     * threads is the pool size. The default of 1 runs edit tasks one after another.
     */
    public VideoEditor(int threads) {
        executor = new AsyncExecutor(threads);
    }

    public void release() {
        executor.shutdown();
    }

    @NonNull
    private FfmpegTask startTask(@NonNull String[] args, @NonNull final ProgressReporter reporter,
                                 @Nullable final TaskListener listener) {
        final FfmpegTask task = new FfmpegTask(args, reporter);
        task.execute(this.executor, new LoadCallback<AccessCodeInfo>() {
            @Override
            public void onStart() {
                if (null != listener) {
                    listener.onStart();
                }
            }

            @Override
            public void onSuccess(@NonNull AccessCodeInfo result) {
                // Result code 0 means success, and only successful runs update the stored speed.
                // The listener gets accessCode as its message either way.
                boolean success = 0 == result.code;
                if (success) {
                    reporter.recordSpeed(result.expiredTime);
                }
                if (null != listener) {
                    listener.onFinished(success, result.accessCode);
                }
            }

            @Override
            public void onProgress(float progress) {
                if (null != listener) {
                    listener.onProgress(progress);
                }
            }

            @Override
            public void onError(@NonNull Throwable parameter) {
                Logger.errorObject(parameter);
                if (null != listener) {
                    // The error message passed to the listener may be null.
                    listener.onFinished(false, parameter.getMessage());
                }
            }
        });

        return task;
    }

    /**
     * Clip video to {@code time + duration} from the start time {@code time}, and then force key
     * frames with the interval of 5.0s.
     *
     * @param input    the input video
     * @param time     the start time
     * @param duration the output video duration
     * @param outPath  the output video path
     * @param listener events for this task
     * @return the task of this command
     */
    @NonNull
    public FfmpegTask clip(@NonNull String input, long time, long duration, @NonNull String outPath,
                           @Nullable TaskListener listener) {
        // Re-encodes on one thread. The expression forces a key frame each time t reaches the next
        // multiple of 5 s (0, 5, 10...). Overwrite replaces any existing outPath.
        String[] command = new FFmpegCommand()
                .input(input)
                .seekTo(time)
                .addDuration(duration)
                .addThreads(1)
                .videoCodec("libopenh264")
                .forceKeyFrames("expr:gte(t,n_forced*5)")
                .vsync("vfr")
                .audioCodec("aac")
                .overwrite()
                .addRaw(outPath)
                .toArray();

        return startTask(command, new ProgressReporter("clip", input), listener);
    }

    /**
     * Copy the codec details to output video directly(AKA stream copy).
     *
     * @param input    the input video
     * @param time     the start time
     * @param duration the output video duration
     * @param outPath  the output video path
     * @param listener events for this task
     * @return the task of this command
     */
    @NonNull
    public FfmpegTask fastCopy(@NonNull String input, long time, long duration,
                               @NonNull String outPath, @Nullable TaskListener listener) {
        // Stream copy skips re-encoding, so it is much faster than clip. Cut points can only fall
        // on existing key frames.
        String[] command = new FFmpegCommand()
                .input(input)
                .seekTo(time)
                .addDuration(duration)
                .videoCodec("copy")
                .audioCodec("copy")
                .overwrite()
                .addRaw(outPath)
                .toArray();

        return startTask(command, new ProgressReporter("fast_clip", input), listener);
    }

    /**
     * Record the execution speed of ffmpeg tasks.
     */
    private static class ProgressReporter implements FfmpegTask.ProgressSpec {
        /**
         * The key includes the tag, so clip and fast_clip speeds are stored separately.
         */
        private static final String SPEED_KEY_PREFIX = "video_edit_fun_speed_";
        private static final float BYTES_PER_KB = 1024f;
        private final String key;
        private final float size;

        public ProgressReporter(@NonNull String tag, @NonNull String path) {
            key = SPEED_KEY_PREFIX + tag;
            // Input size in bytes. File.length() returns 0 when the file is missing.
            size = new File(path).length();
        }

        public void recordSpeed(long duration) {
            // Float division: 10485760 bytes over 2000 gives 5242.88. A duration of 0 stores
            // Infinity instead of throwing.
            float speed = size / duration;
            PreferenceHelper.writeFloat(key, speed);
        }

        @Override
        public float getDuration() {
            // Returns the input size in bytes, not a time.
            return size;
        }

        @Override
        public float getSpeed() {
            // Falls back to 1024 until a speed has been recorded for this key.
            return PreferenceHelper.readFloat(key, BYTES_PER_KB);
        }
    }
}
