package cn.m4399.operate;

import cn.m4399.operate.result.Result;

/**
 * Callback that is used to handle and response with the result of a call.
 *
 * @param <T> Data type should be returned by API as response.
 */
public interface ResponseCallback<T> {

    /**
     * Handle the {@code result} and response it.
     *
     * @param result Result of the call
     */
    void onResult(Result<T> result);
}
