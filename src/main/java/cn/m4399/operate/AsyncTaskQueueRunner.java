/*
 * Delivers posted events one at a time, in queue order, on the event bus executor. post queues a
 * pending post and starts this runner only if none is running. run keeps draining the queue and
 * stops once a timed poll comes back empty and a locked re-check finds nothing either.
 */
package cn.m4399.operate;

/**
 * Posts events in background.
 */
final class AsyncTaskQueueRunner implements Runnable, Poster {
    private final TaskQueue queue = new TaskQueue();
    private volatile boolean running;

    @Override
    public void post(Subscription subscription, BaseEvent event) {
        PendingPost pendingPost = PendingPost.obtain(subscription, event);
        // Offering and testing running under the same lock as run's final re-check means a post
        // made while the runner is exiting is either seen by that re-check or starts a new run.
        synchronized (this) {
            queue.offer(pendingPost);
            if (!running) {
                running = true;
                EventBus.getDefault().executor.execute(this);
            }
        }
    }

    @Override
    public void run() {
        try {
            try {
                for (; ; ) {
                    PendingPost pendingPost = queue.pollWithTimeout(1000);
                    if (pendingPost == null) {
                        synchronized (this) {
                            // Check again, this time in synchronized
                            pendingPost = queue.poll();
                            if (pendingPost == null) {
                                running = false;
                                return;
                            }
                        }
                    }
                    EventBus.getDefault().invokePendingPost(pendingPost);
                }
            } catch (InterruptedException e) {
                Logger.verbose(Thread.currentThread().getName() + " was interrupted", e);
            }
        } finally {
            // Also reached after an interruption, so the next post starts a fresh runner.
            running = false;
        }
    }
}
