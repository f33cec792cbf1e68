package cn.m4399.operate;

import androidx.annotation.NonNull;

import cn.m4399.operate.result.Result;

/**
 * A chain handler that gives each result to a ResponseCallback. It passes nothing on, so it
 * belongs at the end of a chain.
 */
public class ResponseCallbackAdapter<T> implements ResponseHandler<T> {
    private final ResponseCallback<T> callback;

    public ResponseCallbackAdapter(@NonNull ResponseCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(@NonNull Result<T> result, @NonNull ResponseData<T> extra) {
        callback.onResult(result);
    }
}
