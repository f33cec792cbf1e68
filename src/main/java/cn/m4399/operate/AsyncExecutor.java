/*
 * Runs each BaseTask on a fixed pool of the given number of threads and hands the callback to the
 * task, which reports its own results.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncExecutor {
    private final ExecutorService executor;

    public AsyncExecutor(int parallels) {
        executor = Executors.newFixedThreadPool(parallels);
    }

    public void shutdown() {
        executor.shutdown();
    }

    public <T> void execute(@NonNull final BaseTask<T> task, @NonNull final LoadCallback<T> callback) {
        // After shutdown a task is dropped silently and its callback never fires.
        if (!executor.isShutdown()) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    task.execute(callback);
                }
            });
        }
    }
}
