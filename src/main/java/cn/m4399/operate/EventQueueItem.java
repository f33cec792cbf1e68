/*
 * Keeps one priority queue per QueueOwner class, shared by all items of that class, and announces
 * state changes as events on the default EventBus. enqueue places an item by priority and lets it
 * preempt a lower-priority head, which is marked done and posted. Whenever an item reaches the
 * head, it is posted as waiting. dispatchNext, called by the current head, drops that head and
 * posts the following item as waiting. Queue order comes from compareTo: higher priority first,
 * then the earlier timestamp.
 */
package cn.m4399.operate;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

public class EventQueueItem implements Comparable<EventQueueItem> {

    /**
     * A state is sent as the what value of the posted QueuedEvent.
     */
    static final int STATE_NEW = 0;
    // Waiting state for current event.
    static final int STATE_WAITING = 1;
    static final int STATE_DONE = 2;

    /**
     * Keyed by QueueOwner class name; each constructor adds an empty queue for its class if none
     * exists, so getQueue finds a queue for any constructed item.
     */
    private final static Map<String, Queue<EventQueueItem>> queuesByName = // NOSONAR
            new HashMap<>();
    final EventTag tag;
    private final Class<? extends QueueOwner> eventClass;
    private final int priority;
    int state;
    long timestamp;

    public EventQueueItem(Class<? extends QueueOwner> eventClass, int tagId, int priority) {
        this.tag = new EventTag(eventClass, tagId);
        this.eventClass = eventClass;
        this.priority = priority;

        final String className = eventClass.getName();
        if (!queuesByName.containsKey(className)) {
            queuesByName.put(className, new PriorityQueue<>());
        }
    }

    private void notifyCancelled() {
        this.state = STATE_DONE;
        EventBus.getDefault().post(buildEvent());
    }

    private Queue<EventQueueItem> getQueue() {
        return queuesByName.get(this.eventClass.getName());
    }

    private void notifyWaiting() {
        this.state = STATE_WAITING;
        EventBus.getDefault().post(buildEvent());
    }

    private BaseEvent buildEvent() {
        final BaseEvent event = new QueuedEvent(this.tag);
        event.what(this.state);
        return event;
    }

    /**
     * Example: this priority 5 against another of 3 gives 3 - 5 = -2, so the 5 sorts first; equal
     * priorities fall back to timestamps, with the smaller (older) one first.
     */
    @Override
    public int compareTo(EventQueueItem another) {
        // Priority: the higher is first.
        final int comparePriority = another.priority - priority;
        if (comparePriority != 0) {
            return comparePriority;
        }

        // When priority defined, handle timestamp:
        //  - The older is first.
        return -Long.compare(another.timestamp, timestamp);
    }

    void clearQueue() {
        final Collection<EventQueueItem> queue = getQueue();
        if (!queue.isEmpty()) {
            queue.clear();
        }
    }

    void dispatchNext() {
        final Queue<EventQueueItem> queue = getQueue();
        if (queue.isEmpty()) {
            return;
        }
        final EventQueueItem first = queue.peek();
        // Only the item at the head may advance the queue; a call from any other item returns
        // without change.
        if (null == first || first.getTagId() != getTagId()) {
            return;
        }
        if (null != queue.poll()) {
            final EventQueueItem next = queue.peek();
            if (null != next) {
                next.notifyWaiting();
            }
        }
    }

    void enqueue() {
        this.state = STATE_NEW;
        // Stamped before offering, so the tie-break in compareTo sees the enqueue time.
        this.timestamp = System.currentTimeMillis();

        final Queue<EventQueueItem> queue = getQueue();
        if (!queue.isEmpty()) {
            final EventQueueItem first = queue.peek();
            // Ignore the same event.
            if (null == first || getTagId() == first.getTagId()) {
                return;
            }
            // Comparison with #compareTo().
            if (this.priority <= first.priority) {
                queue.offer(this);
                return;
            }
            // When this.priority is higher than the first event's, the first one is
            // removed and cancelled, then this one is enqueued and set waiting.
            final EventQueueItem disabled = queue.poll();
            if (null != disabled) {
                // The preempted head is removed rather than requeued and is posted with state
                // done.
                disabled.notifyCancelled();
            }
        }
        queue.offer(this);
        notifyWaiting();
    }

    public int getTagId() {
        return tag.getEventId();
    }

    private static class QueuedEvent extends BaseEvent {

        public QueuedEvent(EventTag tag) {
            super(tag);
        }
    }
}
