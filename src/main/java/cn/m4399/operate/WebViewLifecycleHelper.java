package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The helper, which pauses and resumes the WebView with the activities it is added to.
 */
public class WebViewLifecycleHelper implements Application.ActivityLifecycleCallbacks {
    private final Application application;
    private final AlWebView webView;
    private final Set<Activity> activities;

    public WebViewLifecycleHelper(@NonNull Application application, @NonNull AlWebView webView) {
        this.application = application;
        this.webView = webView;
        // Weak keys let a destroyed activity drop out of the set even if removeActivity is never
        // called, so the set does not keep activities alive.
        this.activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    }

    /**
     * Start receiving the activity lifecycle callbacks.
     */
    public void register() {
        // Until unregister is called, the application holds this helper and, through it, the
        // WebView.
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Add passed activity to manager list.
     *
     * @param activity The activity to manage.
     */
    public void addActivity(@NonNull Activity activity) {
        activities.add(activity);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // Do nothing
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Do nothing
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Callbacks arrive for every activity in the application. Only the added ones pause or
        // resume the shared WebView.
        if (activities.contains(activity)) {
            webView.pause();
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (activities.contains(activity)) {
            webView.resume();
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        // Do nothing
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Do nothing
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Do nothing
    }

    /**
     * Stop receiving the activity lifecycle callbacks.
     */
    public void unregister() {
        this.application.unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * Remove the activity from the manager.
     *
     * @param activity The activity to unmanage.
     */
    public void removeActivity(@NonNull Activity activity) {
        // Removing an activity that was never added leaves the set unchanged.
        activities.remove(activity);
    }
}
