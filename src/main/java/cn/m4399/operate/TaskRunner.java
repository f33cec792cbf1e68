package cn.m4399.operate;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on a background thread.
 */
public final class TaskRunner {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Task task) {
        EXECUTOR.execute(task);
    }

    /**
     * A piece of work, with the context and the options of the request it serves.
     */
    public abstract static class Task implements Runnable {
        protected final Context context;
        protected final RequestOptions options;

        public Task(Context context, RequestOptions options) {
            this.context = context;
            this.options = options;
        }

        @Override
        public void run() {
            onExecute();
        }

        protected abstract void onExecute();
    }
}
