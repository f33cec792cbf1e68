/*
 * Contract for an auth flow's listener: cancellation, completion and handing over a result
 * callback.
 */
package cn.m4399.operate;

public interface AuthListener {
    void cancel();
    void onFinish();
    void deliver(ResponseCallback<Void> callback);
}
