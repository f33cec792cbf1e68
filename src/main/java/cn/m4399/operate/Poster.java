package cn.m4399.operate;

/**
 * Hands an event to a subscription on the poster's own thread.
 */
interface Poster {
    void post(Subscription subscription, BaseEvent event);
}
