package cn.m4399.operate;

import androidx.annotation.NonNull;

import cn.m4399.operate.result.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes a result to one handler per call. Each handler gets this dispatcher, so it can hand the
 * result on to the next one.
 */
public class ChainDispatcher<T> implements ResponseData<T> {
    private final List<ResponseHandler<T>> handlers;

    private int index;

    public ChainDispatcher(@NonNull List<ResponseHandler<T>> handlers) {
        // The list is kept as given, not copied; Builder supplies its own copy.
        this.handlers = handlers;
    }

    /**
     * Handle the result by the handler at specific index.
     *
     * @param result The data to be dispatched to the handlers.
     */
    @Override
    public synchronized void handle(@NonNull Result<T> result) {
        // After the last handler, further calls are ignored until restart.
        if (handlers.size() > index) handlers.get(index++).onResponse(result, this);
    }

    /**
     * Dispatch from handler at head, not from the prev handled index.
     *
     * @param result The data to be dispatched to the handlers.
     */
    public synchronized void restart(@NonNull Result<T> result) {
        // Rewinds so the first handler runs again.
        index = 0;
        handle(result);
    }

    public static class Builder<T> {
        private final List<ResponseHandler<T>> handlers = new ArrayList<>();

        @NonNull
        public Builder<T> add(@NonNull ResponseHandler<T> handler) {
            handlers.add(handler);
            return this;
        }

        @NonNull
        public ChainDispatcher<T> build() {
            // A copy, so handlers added later don't reach dispatchers already built.
            return new ChainDispatcher<>(new ArrayList<>(handlers));
        }
    }
}
