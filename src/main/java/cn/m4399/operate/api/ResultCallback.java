package cn.m4399.operate.api;

import androidx.annotation.Nullable;

/**
 * Callback for this package; message and data may both be null.
 */
public interface ResultCallback<Data> extends cn.m4399.operate.ResultCallback<Data> {

    /**
     * Delivers the result of an operation.
     *
     * @param code    result code
     * @param message result message
     * @param data    return data
     */
    @Override
    void onResult(int code, @Nullable String message, @Nullable Data data);
}
