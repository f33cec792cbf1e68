/*
 * Runs posted events on one looper in time-limited batches. post queues a PendingPost and sends a
 * handler message only when none is scheduled. handleMessage invokes queued posts through the
 * default EventBus until the queue is empty or maxMillis has elapsed, then sends itself a fresh
 * message so other looper work can run. The scheduled flag, guarded by this, allows one drain
 * message in flight at a time.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

class BusHandler extends Handler implements Poster {
    private boolean scheduled;
    private final TaskQueue queue;
    private final int maxMillis;

    public BusHandler(Looper looper, int maxMillis) {
        super(looper);
        this.maxMillis = maxMillis;
        queue = new TaskQueue();
    }

    @Override public void post(Subscription subscription, BaseEvent event) {
        PendingPost pendingPost = PendingPost.obtain(subscription, event);
        synchronized (this) {
            queue.offer(pendingPost);
            if (!scheduled) {
                scheduled = true;
                if (!sendMessage(obtainMessage())) {
                    Log.e("X-BUS", "Could not send handler message");
                }
            }
        }
    }

    @Override public void handleMessage(Message msg) {
        boolean rescheduled = false;
        try {
            long started = SystemClock.uptimeMillis();
            while (true) {
                // The first poll takes no lock; only an empty result locks, closing the race with
                // a post that still saw scheduled as true.
                PendingPost pending = queue.poll();
                if (pending == null) {
                    synchronized (this) {
                        // Check again while holding the lock that post() uses.
                        pending = queue.poll();
                        if (null == pending) {
                            scheduled = false;
                            return;
                        }
                    }
                }
                EventBus.getDefault().invokePendingPost(pending);

                // Yield the looper once the time budget is used up and continue in a new message
                long timeInMethod = SystemClock.uptimeMillis() - started;
                // E.g. with maxMillis 10, a drain started at 100 that finishes a post at 112 sends
                // a new message and returns, leaving the rest of the queue for it.
                if (timeInMethod >= maxMillis) {
                    if (!sendMessage(obtainMessage())) {
                        Logger.error("X-BUS", "Could not send handler message");
                    }
                    rescheduled = true;
                    return;
                }
            }
        } finally {
            scheduled = rescheduled;
        }
    }
}
