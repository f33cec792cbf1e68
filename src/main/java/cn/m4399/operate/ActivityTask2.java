/*
 * Runs at most one fetch from the DataSource at a time and passes each result to the
 * ChainDispatcher that the subclass supplies. The running flag is cleared only after the
 * dispatcher has handled the result, so load calls made during a fetch are dropped, not queued.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

import cn.m4399.operate.result.Result;

public abstract class ActivityTask2<T> {
    protected final Activity activity;

    private final DataSource<T> source;
    private final ChainDispatcher<T> handler;
    private final AtomicBoolean running;

    public ActivityTask2(@NonNull Activity activity, @NonNull DataSource<T> source) {
        this.activity = activity;
        this.source = source;
        // createHandler runs inside this constructor, before any subclass field initialisers have
        // run, so the subclass must not rely on its own fields there.
        this.handler = createHandler();
        this.running = new AtomicBoolean(false);
    }

    @NonNull
    protected abstract ChainDispatcher<T> createHandler();

    public void load() {
        if (running.compareAndSet(false, true)) {
            source.fetch(new ResponseCallback<T>() {
                @Override
                public void onResult(Result<T> result) {
                    handler.restart(result);
                    running.set(false);
                }
            });
        }
    }
}
