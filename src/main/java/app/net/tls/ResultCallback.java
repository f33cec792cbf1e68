/*
 * Callback that receives a single string result.
 */
package app.net.tls;

/**
 * 结果回调接口
 */
public interface ResultCallback {
    void onResult(String result);
}
