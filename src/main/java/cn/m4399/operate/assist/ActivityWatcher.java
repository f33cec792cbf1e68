/*
 * Watches one activity's lifecycle and the layout of its content view, and forwards both to a
 * single ActivityCallback. The constructor attaches the layout listener at once, but nothing
 * reaches a callback until register() stores one. register() also subscribes to application-wide
 * lifecycle events, so each lifecycle method filters for the target activity. unregister() drops
 * the callback and both listeners, and it runs by itself once the target is destroyed.
 */
package cn.m4399.operate.assist;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.StatusBarHelper;

class ActivityWatcher implements Application.ActivityLifecycleCallbacks, View.OnLayoutChangeListener {
    private final Activity target;
    private final View content;

    /**
     * Null before register() and after unregister(). Every forwarding method checks it, so events
     * in those periods are dropped.
     */
    private ActivityCallback callback;
    private boolean registered;
    /**
     * Set when the target stops. The next resume of any other activity clears it and asks the
     * callback to show again.
     */
    private boolean awayFromTarget;

    ActivityWatcher(Activity activity) {
        this.target = activity;
        this.content = activity.findViewById(android.R.id.content);
        content.addOnLayoutChangeListener(this);
    }

    void unregister() {
        if (registered) {
            registered = false;
            callback = null;

            content.removeOnLayoutChangeListener(this);
            target.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    void register(ActivityCallback callback) {
        if (registered) return;

        this.callback = callback;
        registered = true;

        content.addOnLayoutChangeListener(this);
        target.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The callback hears onClosed before unregister() clears it; swapping the two steps would
        // lose that call.
        if (callback != null && activity == target) {
            callback.onClosed(activity);
            unregister();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (awayFromTarget && callback != null && activity != target) {
            awayFromTarget = false;
            callback.updateVisibility(true, true);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (callback != null && activity == target) {
            callback.onShown(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (callback != null && activity == target) {
            callback.updateVisibility(false, true);

            // Recorded before onAppHidden so that a later resume of a non-target activity can
            // restore visibility.
            awayFromTarget = true;
            callback.onAppHidden(activity);
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A finishing target stops reporting sizes, even while the watcher is still registered.
        if (callback == null || target.isFinishing()) return;

        if (StatusBarHelper.getNavBarHeight() == 0) {
            // Without a navigation bar the content's own size is reported
            callback.onViewSize(right - left, bottom - top);
        } else {
            // With a navigation bar present, the right and bottom edges are passed instead of
            // width and height; they differ from the size only when left or top is not zero.
            callback.onViewSize(right, bottom);
        }
    }

    interface ActivityCallback extends LayoutListener {
        void onAppHidden(Activity activity);

        void updateVisibility(boolean visible, boolean listen);

        void onClosed(Activity activity);

        void onShown(Activity activity);
    }

    interface LayoutListener {
        void onViewSize(int width, int height);
    }
}
