/*
 * Holds one subscriber's delivery settings, with fluent setters for priority, thread mode and
 * stickiness. Each new instance takes an id from IdGenerator and starts active. Ordering puts
 * higher priority first.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import cn.m4399.operate.ui.thread.ThreadMode;

public class Subscription implements Comparable<Subscription> {

    int id;
    ResultHandler subscriber;

    boolean sticky;
    boolean active;
    /**
     * -1 is the unset default, and toString prints priority only above it.
     */
    int priority = -1;
    ThreadMode threadMode = ThreadMode.MAIN;

    public Subscription(ResultHandler subscriber) {
        this.subscriber = subscriber;
        this.id = IdGenerator.nextId();
        this.active = true;
    }

    @Override
    public int compareTo(Subscription other) {
        // Negating the comparison sorts in descending order, e.g. priority 5 before 0 before the
        // default -1.
        return -Integer.compare(this.priority, other.priority);
    }

    public Subscription setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public Subscription setThreadMode(ThreadMode threadMode) {
        this.threadMode = threadMode;
        return this;
    }

    public Subscription setSticky(boolean sticky) {
        this.sticky = sticky;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        String repr = "Subscription{subscriber=" + subscriber + ", id=" + id;
        if (priority > -1) repr += ", priority=" + priority;
        // The sticky flag is printed under the label snap.
        if (sticky) repr += ", snap=" + sticky;
        repr += ", active=" + active + ", threadMode=" + threadMode + "}";
        return repr;
    }
}
