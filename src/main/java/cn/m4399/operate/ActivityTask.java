/*
 * Binds an activity task to the event bus. resume registers a listener under the queue item's tag
 * and enqueues the item. After that, events drive the task: what 1 runs onActivity with the
 * constructor's activity, and what 2 calls stop. Both stop and start unregister the listener; stop
 * then advances the item's queue and start clears it.
 */
package cn.m4399.operate;

import android.app.Activity;

public abstract class ActivityTask implements QueueOwner {
    protected final EventQueueItem timer;
    private final ResultHandler listener;

    public ActivityTask(int key, int priority, final Activity activity) {
        timer = new EventQueueItem(ActivityTask.class, key, priority);

        listener = new ResultHandler() {
            @Override
            public void handle(BaseEvent event) {
                switch (event.what()) {
                    case 1:
                        onActivity(activity);
                        break;
                    case 2:
                        stop();
                        break;
                    // Any other event code is ignored.
                    default:
                        break;
                }
            }
        };
    }

    public void start() {
        EventBus.getDefault().unregister(listener);
        timer.clearQueue();
    }

    protected abstract void onActivity(Activity activity);

    public void resume() {
        EventBus.getDefault().register(timer.tag, listener);
        timer.enqueue();
    }

    public void stop() {
        EventBus.getDefault().unregister(listener);
        timer.dispatchNext();
    }
}
