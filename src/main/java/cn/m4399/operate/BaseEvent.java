/*
 * Describes a dispatchable event as a fluent bundle of what code, payload, priority, time, target,
 * source and a link to a next event, each setter returning the same instance for chaining. Its id
 * is the sum of the tag's segmentId and offsetId, fixed at construction. The sticky flag lives on
 * the tag rather than on the event itself.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public abstract class BaseEvent {

    /**
     * -1 marks what and priority as unset; toString leaves them out until a value of 0 or more is
     * set.
     */
    protected int what = -1;
    protected Object data;
    protected int priority = -1;
    protected long when;
    public final EventTag tag;
    public final int id;
    /**
     * Singly linked chain of events; toString prints only the next event's id, so it never walks
     * the rest of the chain.
     */
    BaseEvent next;
    String target;
    String source;

    public BaseEvent(int tagId) {
        // The tag records the runtime subclass together with tagId.
        this.tag = new EventTag(this.getClass(), tagId);
        this.id = tag.segmentId + tag.offsetId;
    }

    public BaseEvent(EventTag tag) {
        this.tag = tag;
        this.id = tag.segmentId + tag.offsetId;
    }

    /**
     * What occurred.
     */
    public int what() {
        return what;
    }

    public BaseEvent what(int what) {
        this.what = what;
        return this;
    }

    /**
     * The data to dispatch.
     */
    public BaseEvent data(Object data) {
        this.data = data;
        return this;
    }

    public Object data() {
        return this.data;
    }

    public BaseEvent next() {
        return next;
    }

    public BaseEvent next(BaseEvent event) {
        this.next = event;
        return this;
    }

    /**
     * The priority for dispatching.
     */
    public int priority() {
        return priority;
    }

    public BaseEvent priority(int priority) {
        this.priority = priority;
        return this;
    }

    public long when() {
        return when;
    }

    public BaseEvent when(long when) {
        this.when = when;
        return this;
    }

    /**
     * The event receiver.
     */
    public BaseEvent target(String target) {
        this.target = target;
        return this;
    }

    public String target() {
        return target;
    }

    public BaseEvent source(String source) {
        this.source = source;
        return this;
    }

    public String source() {
        return this.source;
    }

    /**
     * Sticky feature, stored on the tag.
     */
    public BaseEvent sticky(boolean sticky) {
        // Writes to the tag, so every event built on the same EventTag object sees the change;
        // EventQueueItem, for one, reuses its tag for each event it posts.
        this.tag.sticky = sticky;
        return this;
    }

    public boolean sticky() {
        return this.tag.sticky;
    }

    @Override
    @NonNull
    public String toString() {
        StringBuilder ret = new StringBuilder("XEvent{")
                .append("id=").append(id);
        if (what > -1) {
            ret.append(", what=").append(what);
        }
        if (!TextUtils.isEmpty(target)) {
            ret.append(", target='").append(target).append("'");
        }
        if (!TextUtils.isEmpty(source)) {
            ret.append(", source='").append(source).append("'");
        }
        if (priority > -1) {
            ret.append(", priority=").append(priority);
        }
        // when is printed only when it is positive, so 0 reads as not set.
        if (when > 0) {
            ret.append(", when=").append(when);
        }
        if (tag.sticky) {
            ret.append(", sticky=").append(tag.sticky);
        }
        if (null != data) {
            ret.append(", data=").append(data);
        }
        if (null != next) {
            ret.append(", next=").append(next.id);
        }
        return ret.append("}").toString();
    }
}
