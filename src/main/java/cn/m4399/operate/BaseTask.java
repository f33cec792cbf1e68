package cn.m4399.operate;

import androidx.annotation.NonNull;

/**
 * A unit of work that {@link AsyncExecutor} runs on its pool; it reports through the callback.
 */
public abstract class BaseTask<T> {

    public abstract void execute(@NonNull LoadCallback<T> callback);
}
