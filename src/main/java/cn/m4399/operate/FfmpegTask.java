/*
 * Runs one ffmpeg command and blocks the calling thread until ffmpeg exits. Start, progress and
 * the outcome reach the LoadCallback through a Handler on the main looper. Progress is re-posted
 * every 200 ms until finished is set, and it is capped at 0.99, so it never reads complete before
 * onSuccess. taskId and cancelled are volatile because cancel runs on another thread than execute.
 * Together they let a cancel take effect whether it comes before ffmpeg has started or after.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import cn.m4399.operate.ffmpeg.Ffmpeg;

/**
 * Runs one ffmpeg command line. Progress is estimated from the elapsed time, the input size and
 * the speed learned before; the result holds the exit code, the elapsed milliseconds and a message.
 * Callbacks come on the main thread.
 */
public class FfmpegTask extends BaseTask<AccessCodeInfo> {
    private static final long PROGRESS_INTERVAL_MS = 200;
    private final String[] args;
    private final ProgressSpec spec;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays -1 until Ffmpeg.exec returns an id; until then, cancel only sets the flag.
     */
    private volatile int taskId = -1;
    private volatile boolean cancelled;
    private volatile boolean finished;

    public interface ProgressSpec {
        /**
         * The size of the work, in the unit the speed is measured against.
         */
        float getDuration();

        /**
         * Work done per millisecond.
         */
        float getSpeed();
    }

    public FfmpegTask(@NonNull String[] args, @NonNull ProgressSpec spec) {
        this.args = args;
        this.spec = spec;
    }

    public void execute(@NonNull AsyncExecutor executor, @NonNull LoadCallback<AccessCodeInfo> callback) {
        executor.execute(this, callback);
    }

    @Override
    public void execute(@NonNull final LoadCallback<AccessCodeInfo> callback) {
        // The start time is taken in milliseconds from nanoTime, so changes to the wall clock do
        // not skew the elapsed time or the progress.
        final long start = System.nanoTime() / 1000000;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                reportProgress(callback, start);
            }
        });
        try {
            taskId = Ffmpeg.exec(args, null);
            if (taskId < 0) {
                throw new IllegalStateException("ffmpeg did not start");
            }
            // This handles a cancel that arrived before taskId was set, because at that point
            // cancel itself could not reach ffmpeg.
            if (cancelled) {
                Ffmpeg.cancel(taskId);
            }
            final int code = Ffmpeg.waitFor(taskId);
            final long elapsed = System.nanoTime() / 1000000 - start;
            // finished is set before the result is posted, so any progress tick that runs
            // afterwards returns instead of reporting again.
            finished = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Exit code 0 carries no message, and any other code gives a message such as
                    // "ffmpeg exit code 1". Both cases arrive through onSuccess.
                    callback.onSuccess(new AccessCodeInfo(code, elapsed, code == 0 ? null : "ffmpeg exit code " + code));
                }
            });
        } catch (final Throwable e) {
            // The catch also covers the IllegalStateException thrown for a negative id, which then
            // reaches onError.
            finished = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e);
                }
            });
        }
    }

    private void reportProgress(final LoadCallback<AccessCodeInfo> callback, final long start) {
        if (finished) {
            return;
        }
        float total = spec.getDuration();
        // With a duration of 10000 and a speed of 2 per ms, after 1500 ms the progress is 1500 * 2
        // / 10000 = 0.3. A duration of zero or less reports 0.
        float done = total > 0 ? (System.nanoTime() / 1000000 - start) * spec.getSpeed() / total : 0;
        callback.onProgress(Math.min(done, 0.99f));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reportProgress(callback, start);
            }
        }, PROGRESS_INTERVAL_MS);
    }

    public void cancel() {
        cancelled = true;
        if (taskId >= 0) {
            Ffmpeg.cancel(taskId);
        }
    }
}
