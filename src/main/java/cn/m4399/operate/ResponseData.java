package cn.m4399.operate;

import androidx.annotation.NonNull;

import cn.m4399.operate.result.Result;

/**
 * Takes a result from a handler and passes it on (ChainDispatcher hands it to the next handler).
 */
public interface ResponseData<T> {
    void handle(@NonNull Result<T> result);
}
