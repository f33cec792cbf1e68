/*
 * Recycles the objects that carry an event to its subscription. obtain reuses the last pooled
 * object or creates one, and release clears the object and returns it to a shared, lock-guarded
 * pool.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

/**
 * An event waiting for its subscription in a TaskQueue; released objects are pooled for reuse.
 */
final class PendingPost {
    private static final List<PendingPost> pool = new ArrayList<>();

    BaseEvent event;
    Subscription subscription;
    PendingPost next;

    private PendingPost(Subscription subscription, BaseEvent event) {
        this.subscription = subscription;
        this.event = event;
    }

    static PendingPost obtain(Subscription subscription, BaseEvent event) {
        synchronized (pool) {
            int size = pool.size();
            if (size > 0) {
                PendingPost pendingPost = pool.remove(size - 1);
                pendingPost.subscription = subscription;
                pendingPost.event = event;
                pendingPost.next = null;
                return pendingPost;
            }
        }
        return new PendingPost(subscription, event);
    }

    static void release(PendingPost pendingPost) {
        // Cleared first so pooled objects hold no events or subscriptions; the caller must not
        // touch the object afterwards.
        pendingPost.event = null;
        pendingPost.subscription = null;
        pendingPost.next = null;
        synchronized (pool) {
            // Once 10000 objects are pooled, a released one is simply left for the garbage
            // collector.
            if (pool.size() < 10000) {
                pool.add(pendingPost);
            }
        }
    }
}
