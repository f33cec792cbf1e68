/*
 * Keeps one Handler on the main Looper, so tasks from any thread run on the main thread.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts tasks to the main thread.
 */
public final class MainThread {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable task, long delayMillis) {
        HANDLER.postDelayed(task, delayMillis);
    }

    /**
     * Cancels only posts of this same Runnable that have not run yet.
     */
    public static void removeCallbacks(Runnable task) {
        HANDLER.removeCallbacks(task);
    }
}
