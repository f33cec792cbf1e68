/*
 * A thread-safe FIFO queue of PendingPost items linked through their next field. Every method
 * locks the queue itself, and offer wakes threads blocked in pollWithTimeout. head and tail are
 * null together when the queue is empty.
 */
package cn.m4399.operate;

final class TaskQueue {
    /** 持有队列的头，单链表表示 */
    private PendingPost head;

    private PendingPost tail;

    /** 从头中取一个元素 */
    synchronized PendingPost poll() {
        PendingPost pendingPost = head;
        if (head != null) {
            head = head.next;
            if (head == null) {
                tail = null;
            }
        }
        return pendingPost;
    }

    /** 一次获取一个元素 */
    synchronized PendingPost pollWithTimeout(int maxMillisToWait) throws InterruptedException {
        if (head == null) {
            // Waits once, up to the limit, so the call can still return null on timeout or when
            // another consumer took the item first.
            wait(maxMillisToWait);
        }
        return poll();
    }

    /** 提交一个元素到队尾 */
    synchronized void offer(PendingPost pendingPost) {
        if (pendingPost == null) {
            throw new NullPointerException("null cannot be enqueued");
        }
        if (tail != null) {
            tail.next = pendingPost;
            tail = pendingPost;
        } else if (head == null) {
            tail = pendingPost;
            head = pendingPost;
        } else {
            throw new IllegalStateException("Head present, but no tail");
        }
        notifyAll();
    }
}
