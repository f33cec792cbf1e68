/*
 * Wraps a main-thread Handler so callers can schedule one-shot, repeated or endless tasks and
 * cancel them.
 */
package cn.m4399.operate.anti;

import android.os.Handler;
import android.os.Looper;

final class UiHandler2 {
    private final Handler handler = new Handler(Looper.getMainLooper());

    void cancelAll() {
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {
        }
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    /**
     * Runs the task after each delay and reschedules with one tick fewer, so 3 ticks at 1000 ms
     * run at about 1, 2 and 3 seconds. A zero or negative delay runs the task once, at once.
     */
    void postRepeated(final Runnable runnable, final long delay, int repeattick) {
        if (repeattick <= 0) return;

        if (delay <= 0) {
            handler.post(runnable);
            return;
        }

        final int restTick = repeattick;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runnable.run();
                postRepeated(runnable, delay, restTick - 1);
            }
        }, delay);
    }

    /**
     * Clears every pending task after 30 ms; anything due sooner still runs.
     */
    void scheduleCancelAll() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
            }
        }, 30);
    }

    void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    void postDelayedForever(Runnable runnable, long delay) {
        postRepeated(runnable, delay, Integer.MAX_VALUE);
    }
}
