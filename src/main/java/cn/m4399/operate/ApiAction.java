package cn.m4399.operate;

import androidx.annotation.NonNull;

/**
 * A DataSource written as run: the fetch of an ApiRequester.
 */
public abstract class ApiAction<T> implements DataSource<T> {
    public abstract void run(@NonNull ResponseCallback<T> callback);

    @Override
    public void fetch(ResponseCallback<T> callback) {
        run(callback);
    }
}
