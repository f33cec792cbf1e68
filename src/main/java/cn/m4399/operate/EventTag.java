/*
 * Identifies an event by a per-class segment id plus an offset, with a sticky flag set through a
 * chainable setter. For instance, a segment of 1000 and an offset of 3 give event id 1003.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

public class EventTag {
    public final int segmentId;
    public final int offsetId;
    boolean sticky = false;

    public EventTag(Class<?> eventClass, int offsetId) {
        this.segmentId = IdGenerator.idForClass(eventClass);
        this.offsetId = offsetId;
    }

    public int getEventId() {
        return segmentId + offsetId;
    }

    public EventTag setSticky(boolean sticky) {
        this.sticky = sticky;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return "XEventTag{" +
                "segmentId=" + segmentId +
                ", offsetId=" + offsetId +
                ", sticky=" + sticky +
                '}';
    }
}
