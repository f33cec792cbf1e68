/*
 * Holds banner windows in first-in, first-out order inside one shared instance.
 */
package cn.m4399.operate;

import java.util.LinkedList;
import java.util.Queue;

/**
 * FIFO queue of {@link BannerWindow}s, shared through a single instance.
 */
public class EventQueue {
    private static final EventQueue INSTANCE = new EventQueue();
    private final Queue<BannerWindow> queue = new LinkedList<>();

    public static EventQueue getInstance() {
        return INSTANCE;
    }

    private void enqueue(BannerWindow item) {
        queue.offer(item);
    }

    void clear() {
        queue.clear();
    }

    BannerWindow next() {
        return queue.poll();
    }

    /**
     * Ignores null and always enqueues into the shared instance, whichever instance this is called
     * on; next returns null once the queue is empty.
     */
    void add(BannerWindow item) {
        if (item != null) {
            getInstance().enqueue(item);
        }
    }
}
