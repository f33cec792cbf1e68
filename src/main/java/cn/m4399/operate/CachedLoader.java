/*
 * Serves a value from the inherited TimedCache while it is still fresh, and otherwise asks the
 * subclass's loadData for new data, stores any non-null result with the current time, and then
 * answers the caller.
 */
package cn.m4399.operate;

import androidx.annotation.Nullable;

import cn.m4399.operate.result.Params;

public abstract class CachedLoader<T> extends TimedCache<T> {

    public CachedLoader(long validityPeriod) {
        super(validityPeriod);
    }

    public void load(ResultCallback<T> callback) {
        load(new Params<String, Object>(), callback);
    }

    protected abstract void loadData(Params<String, Object> params, ResultCallback<T> callback);

    public void load(Params<String, Object> params, final ResultCallback<T> callback) {
        if (needsRefresh()) {
            loadData(params, new ResultCallback<T>() {
                @Override
                public void onResult(int code, @Nullable String message, @Nullable T data) {
                    // A null result leaves the old value and timestamp alone, so the caller gets
                    // the previous cached value, which may itself be null, together with the
                    // load's code and message.
                    if (data != null) {
                        value = data;
                        timestamp = System.currentTimeMillis();
                    }

                    callback.onResult(code, message, value);
                }
            });
        } else {
            // A fresh cache answers at once, on the calling thread, with code 200 and "ok", and
            // loadData is not called.
            callback.onResult(200, "ok", value);
        }
    }

}
