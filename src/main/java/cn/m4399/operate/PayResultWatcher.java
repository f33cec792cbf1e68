/*
 * Watches for the user leaving the app after a payment jump by registering app-wide activity
 * lifecycle callbacks. The first time any activity stops, it reports success to the callback and
 * sends event 203 with jumpResult set to "success" in the payload.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

class PayResultWatcher {
    // reports the jump as successful once an activity stops; unregisters when the owner activity resumes or stops
    static void watchPayResult(Activity owner, OperateErrorCallback callback, JSONObject payload) {

        EmptyActivityLifecycleCallbacks activityLifecycleCallbacks = new EmptyActivityLifecycleCallbacks() {
            // Kept per registration, so one watchPayResult call reports at most once.
            private boolean reported;

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                super.onActivityResumed(activity);
                // If the owner resumes before any activity stops, the watcher unregisters here and
                // no success is ever reported.
                if (owner == activity) {
                    owner.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                super.onActivityStopped(owner);

                // Runs on every activity stop until unregistered, but reports only on the first one.
                if (!reported) {
                    reported = true;
                    callback.onError(0, "success");

                    try {
                        payload.put("jumpResult", "success");
                        ClickEventReporter.reportEvent(203, payload.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (owner == activity) {
                    owner.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        };
        owner.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

}
