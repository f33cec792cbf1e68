/*
 * A single, process-wide event bus that routes events to subscribers by event id. Registration
 * stores each Subscription by its id and adds that id to a per-event id list. Posting queues the
 * event on the calling thread's PostingState, then drains the queue, running subscribers in sorted
 * order directly or through a poster chosen by thread mode. Sticky events are kept and replayed to
 * later registrations of a sticky tag. Sticky subscriptions unregister their handler after the
 * first delivery.
 */
package cn.m4399.operate;

import android.os.Looper;

import androidx.annotation.NonNull;

import cn.m4399.operate.ui.thread.ThreadMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/** 事件总线。*/
public class EventBus {
    /**
     * The only instance, because the constructor is private; reach it through getDefault.
     */
    private final static EventBus defaultInstance = new EventBus();

    /** Event id:Event */
    private final Map<Integer, BaseEvent> stickyEvents = new ConcurrentHashMap<>();
    /** Subscription id:Subscription */
    private final Map<Integer, Subscription> subscriptions = new ConcurrentHashMap<>();
    /** Event id:[Subscription id] */
    private final Map<Integer, List<Integer>> subscriptionsByEventId = new ConcurrentHashMap<>();

    final Executor executor = OperateSdk2.getExecutor();
    /**
     * Used for MAIN deliveries that start off the main thread and for every MAIN_ORDERED delivery.
     */
    private final Poster mainThreadPoster = new BusHandler(Looper.getMainLooper(), 10);
    /**
     * Used for BACKGROUND deliveries that are posted from the main thread.
     */
    private final Poster backgroundPoster = new AsyncTaskQueueRunner();
    /**
     * Used for every ASYNC delivery, whatever the posting thread.
     */
    private final Poster asyncPoster = new AsyncPoster();
    /** 回调事件线程状态 */
    private final ThreadLocal<PostingState> currentPostingState = new ThreadLocal<PostingState>() {
        @Override
        protected PostingState initialValue() {
            // Each thread gets its own state on first use, so nested posts on one thread share a
            // queue while other threads never see it.
            return new PostingState();
        }
    };

    private EventBus() {}

    /**
     * Synchronized like register and unregister, so the logged maps are not changed by them while
     * printing.
     */
    private synchronized void printSubscriptions() {
        Logger.verboseObject("======");
        Logger.verbose("Subscription set: %s", subscriptions.keySet());
        Logger.verboseObject("SubscriptionByEid: ");
        for (Map.Entry<Integer, List<Integer>> entry : subscriptionsByEventId.entrySet()) {
            Logger.verbose("\t %s: %s", entry.getKey(), Arrays.toString(entry.getValue().toArray()));
        }
        Logger.verboseObject("======");
    }

    /**
     * Does nothing if no sticky event has been stored for eid. Otherwise the stored event goes
     * through the normal thread-mode rules, judged by the registering thread.
     */
    private void postStickyToSubscription(int eid, Subscription subscription) {
        BaseEvent event = stickyEvents.get(eid);
        if (event != null) {
            dispatchByThreadMode(subscription, event, isMainThread());
        }
    }

    /**
     * Only POSTING, MAIN on the main thread and BACKGROUND off it run the handler inline. Only
     * inline runs can be cancelled, or can throw back into the caller's loop. Every other case is
     * handed to a poster and runs later.
     */
    private void dispatchByThreadMode(Subscription subscription, BaseEvent event, boolean isMainThread) {
        switch (subscription.threadMode) {
            case POSTING:
                invokeSubscriber(event, subscription);
                break;
            case MAIN:
                if (isMainThread) {
                    invokeSubscriber(event, subscription);
                } else {
                    mainThreadPoster.post(subscription, event);
                }
                break;
            case MAIN_ORDERED:
                // 不管是何种线程，都走队列
                mainThreadPoster.post(subscription, event);
                break;
            case BACKGROUND:
                if (isMainThread) {
                    backgroundPoster.post(subscription, event);
                } else {
                    invokeSubscriber(event, subscription);
                }
                break;
            case ASYNC:
                asyncPoster.post(subscription, event);
                break;
            default:
                Logger.errorObject("Unknown thread mode: " + subscription.threadMode);
                break;
        }
    }

    /** 通知事件的订阅者接收事件 */
    private void postSingleEvent(BaseEvent event, PostingState state) throws Error {
        if (!postSingleEventForEventType(event, state)) {
            // 如果目前粘性事件不匹配订阅者，那么该事件应该是无效的。
            if (event.tag.sticky) {
                Logger.wtf("Sticky event now mismatch subscriber,  " + event);
                return;
            } else {
                Logger.wtf("No subscribers registered for " + event);
            }
        }
    }

    public static EventBus getDefault() {
        return defaultInstance;
    }

    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Returns true if at least one subscriber was dispatched without throwing, even when delivery
     * was cancelled after it.
     */
    private boolean postSingleEventForEventType(BaseEvent event, PostingState state) {
        // This list can still hold ids of unregistered subscriptions, because unregister only
        // clears the id map.
        List<Integer> subscriptionsId = subscriptionsByEventId.get(event.id);
        if (subscriptionsId != null) {
            List<Subscription> subscriptions = new ArrayList<>();
            for (Integer sid : subscriptionsId) {
                // 如果订阅关系已经被移除，则不报错。
                Subscription curSub = this.subscriptions.get(sid);
                if (curSub != null) {
                    subscriptions.add(curSub);
                } else {
                    Logger.verbose("Subscription not exist, but it's id(%s) in SubscriptionsByEid, so remove it", sid);
                    // Integer sid selects remove(Object), so the value is removed, not an index.
                    // CopyOnWriteArrayList lets this happen while the loop walks its snapshot.
                    subscriptionsId.remove(sid);
                }
            }
            if (!subscriptions.isEmpty()) {
                // 对注册的订阅关系进行排序
                Collections.sort(subscriptions);
                boolean stateCanceled = false;
                boolean eventProcessed = false;
                for (Subscription subscription : subscriptions) {
                    // 登记当消息相关状态
                    state.event = event;
                    state.subscription = subscription;
                    try {
                        // Uses the thread check taken when post started the drain loop, not a
                        // fresh check.
                        dispatchByThreadMode(subscription, event, state.isMainThread);
                        eventProcessed = true;
                        // A POSTING handler that called cancelEventDelivery has already set this
                        // flag during the inline call above.
                        if (state.canceled) {
                            stateCanceled = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // disconnect info
                        state.event = null;
                        state.subscription = null;
                        state.canceled = false;
                    }
                    if (stateCanceled) {
                        break;
                    }
                }
                return eventProcessed;
            }
        }
        return false;
    }

    /** 注册一个事件的订阅者 */
    public EventBus register(EventTag tag, Subscription newSubscription) {
        int eid = tag.getEventId();
        int sid = newSubscription.id;
        synchronized (this) {
            subscriptions.put(sid, newSubscription);
            List<Integer> subscriptionsId = subscriptionsByEventId.get(eid);
            if (subscriptionsId != null) {
                subscriptionsId.add(sid);
            } else {
                // A copy-on-write list lets posts iterate and prune ids while other threads add to
                // it.
                subscriptionsId = new CopyOnWriteArrayList<>();
                subscriptionsId.add(sid);
                subscriptionsByEventId.put(eid, subscriptionsId);
            }
            // 如果已发送了粘性事件，则在注册该事件后立刻让订阅者接收该事件
            if (tag.sticky) {
                // Runs inside the lock, so a MAIN or POSTING subscriber registering on the main
                // thread is called before register returns.
                postStickyToSubscription(eid, newSubscription);
            }
        }
        Logger.verbose("[Register] XEvent{id=%s} %s, num(XEvent):%s, num(Subscription): %s",
                eid, newSubscription,
                subscriptionsByEventId.size(), subscriptions.size());
        return this;
    }

    public EventBus register(EventTag tag, ResultHandler subscriber) {
        return register(tag, new Subscription(subscriber));
    }

    /** 取消消息订阅 */
    public synchronized EventBus unregister(@NonNull ResultHandler... subscribers) {
        if (subscribers.length == 0) {
            return this;
        }
        for (Map.Entry<Integer, Subscription> entry : subscriptions.entrySet()) {
            Subscription sub = entry.getValue();
            for (ResultHandler subscriber : subscribers) {
                if (subscriber == sub.subscriber) {
                    int sid = sub.id;
                    sub.active = false;
                    subscriptions.remove(sid);
                    Logger.verbose("[Unregister] Remove subscription, id(%d), %s", sid, subscriber);
                }
            }
        }
        return this;
    }

    /** 在处理事件中中断事件的进一步传递 */
    public void cancelEventDelivery(BaseEvent event) {
        PostingState pstState = currentPostingState.get();
        if (pstState == null) {
            Logger.errorObject("currentPostingThreadState not exist");
            return;
        }
        boolean canceled = false;
        if (!pstState.isPosting) {
            Logger.errorObject("This method may only be called from inside event "
                    + "handling methods on the posting thread");
        } else if (event == null) {
            Logger.errorObject("Event may not be null");
        } else if (pstState.event != event) {
            Logger.errorObject("Only the currently handled event may be aborted");
        } else if (pstState.subscription.threadMode != ThreadMode.POSTING) {
            Logger.errorObject("Event handlers may only abort the incoming event");
        } else {
            canceled = true;
        }
        // Always writes the flag, so an invalid call clears any cancel an earlier valid call had
        // set.
        pstState.canceled = canceled;
    }

    /** 调用订阅者处理事件，sticky 订阅在处理后即取消订阅。 */
    void invokeSubscriber(BaseEvent event, Subscription subscription) {
        Logger.verbose("[Invoke] %s, %s", event, subscription);
        subscription.subscriber.handle(event);
        if (subscription.sticky) {
            // Unregisters by handler, so every other subscription sharing this handler is also
            // removed.
            unregister(subscription.subscriber);
        }
    }

    /**
     * Called for posts that were queued and delivered later. The event and subscription are read
     * first, then the pending post is released.
     */
    void invokePendingPost(PendingPost pendingPost) {
        BaseEvent event = pendingPost.event;
        Subscription subscription = pendingPost.subscription;
        PendingPost.release(pendingPost);
        // Skips subscriptions that were unregistered while their post waited in a queue.
        if (subscription.active) {
            invokeSubscriber(event, subscription);
        }
    }

    /** 粘性事件立即抛出并添加到粘性事件集合中 */
    public void postSticky(@NonNull BaseEvent event) {
        // Marks the event's tag sticky before storing it, so registrations using the same tag
        // replay it. A later sticky post with the same id replaces the stored event.
        event.tag.sticky = true;
        synchronized (stickyEvents) {
            stickyEvents.put(event.id, event);
        }
        post(event);
    }

    /**
     * Sets the subscription's sticky flag, which removes it after one delivery. Replay on
     * registration still depends on tag.sticky.
     */
    public EventBus registerSticky(EventTag tag, Subscription newSubscription) {
        newSubscription.sticky = true;
        return register(tag, newSubscription);
    }

    public EventBus registerSticky(EventTag tag, ResultHandler subscriber) {
        Subscription newSubscription = new Subscription(subscriber);
        newSubscription.sticky = true;
        return register(tag, newSubscription);
    }

    /** 发送事件 */
    public void post(@NonNull BaseEvent event) {
        Logger.verbose("[Post] %s", event);
        PostingState pstState = currentPostingState.get();
        if (pstState == null) return;
        List<BaseEvent> eventQueue = pstState.eventQueue;
        eventQueue.add(event);

        if (!pstState.isPosting) {
            pstState.isMainThread = isMainThread();
            pstState.isPosting = true;
            if (pstState.canceled) {
                Logger.verboseObject("Internal error. Abort state was not reset");
                return;
            }
            try {
                while (!eventQueue.isEmpty()) {
                    // Events are taken from the head of the queue, so they are delivered in the
                    // order they were posted on this thread.
                    postSingleEvent(eventQueue.remove(0), pstState);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block resets the flags even if a handler threw, so the next post on
                // this thread starts a fresh drain.
                pstState.isPosting = false;
                pstState.isMainThread = false;
            }
        }
    }

    /** 手动删除某个粘性事件 */
    public void removeStickyEvent(BaseEvent event) {
        Logger.verbose("[Remove sticky event] %s", event);
        synchronized (this) {
            int eid = event.id;
            stickyEvents.remove(eid);
            subscriptionsByEventId.remove(eid);
        }
    }

    /**
     * Per-thread posting context. The queue holds pending events, and the other fields describe
     * the delivery in progress and are reset after each subscriber.
     */
    static final class PostingState {
        final List<BaseEvent> eventQueue = new ArrayList<>();
        Subscription subscription;
        boolean canceled;
        BaseEvent event;
        boolean isPosting;
        boolean isMainThread;
    }
}
