/*
 * Receives the typed result of an async request together with the extra ResponseData for that same
 * request.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import cn.m4399.operate.result.Result;

/**
 * 收集异步请求返回的数据
 */
public interface ResponseHandler<T> {

    void onResponse(@NonNull Result<T> result, @NonNull ResponseData<T> extra);
}
