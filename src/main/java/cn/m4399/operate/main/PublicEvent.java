/*
 * Defines a kept event type for the public module; obtain wraps an id in a new event, and tag
 * pairs this class with an id.
 */
package cn.m4399.operate.main;

import androidx.annotation.Keep;

import cn.m4399.operate.BaseEvent;
import cn.m4399.operate.EventTag;

@Keep
public class PublicEvent extends BaseEvent {
    public static final int E_CLICK_REPORT = 1;

    public PublicEvent(int id) {
        super(id);
    }

    public static PublicEvent obtain(int id) {
        return new PublicEvent(id);
    }

    public static EventTag tag(int id) {
        return new EventTag(PublicEvent.class, id);
    }
}
