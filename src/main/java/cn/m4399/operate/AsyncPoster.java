package cn.m4399.operate;

/**
 * Runs each posted event as its own job on the bus executor.
 */
class AsyncPoster implements Poster {
    @Override
    public void post(Subscription subscription, BaseEvent event) {
        final PendingPost pendingPost = PendingPost.obtain(subscription, event);
        EventBus.getDefault().executor.execute(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().invokePendingPost(pendingPost);
            }
        });
    }
}
