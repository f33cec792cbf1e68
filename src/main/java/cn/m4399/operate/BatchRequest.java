/*
 * Runs several typed API requests concurrently and fires one completion callback after every
 * request has answered. add queues the tasks and start launches them together. Each task first
 * forwards its result to its own callback, then ticks a shared CountDownCallback. That counter
 * counts failures and calls onComplete once the remaining count reaches zero.
 */
package cn.m4399.operate;

import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class BatchRequest {
    CountDownCallback counter;
    List<RequestTask<?>> tasks = new ArrayList<>();

    public <T extends ResponseParser> BatchRequest add(
            ApiRequest network, Class<T> clz, ResponseCallback<T> callback) {
        tasks.add(new RequestTask<>(network, clz, callback));
        return this;
    }

    public void start(Callable<Boolean> onComplete) {
        final int size = tasks.size();
        // With no tasks queued, the counter starts at zero and no task ever counts down, so
        // onComplete is never called.
        CountDownCallback countDown = new CountDownCallback(size, onComplete);
        for (int i = 0; i < size; i++) {
            tasks.get(i).execute(countDown);
        }
    }

    public static class CountDownCallback {
        int remaining;
        int failures;
        final Callable<Boolean> onComplete;

        public CountDownCallback(int size, Callable<Boolean> onComplete) {
            this.remaining = size;
            this.onComplete = onComplete;
        }

        /**
         * Called once per finished task. With size 3, the third call takes remaining from 1 to 0
         * and runs onComplete even if earlier tasks failed. Exceptions from onComplete are printed
         * and swallowed, and its Boolean result is ignored.
         */
        void countDown(boolean success) {
            // 全部任务完成时调用回调，并统计失败任务数
            final boolean isEnd = --remaining == 0;
            if (!success) {
                failures++;
            }
            if (isEnd) {
                try {
                    onComplete.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static class RequestTask<T extends ResponseParser> {
        ApiRequest network;
        Class<T> type;
        ResponseCallback<T> callback;

        public RequestTask(ApiRequest network, Class<T> clz, ResponseCallback<T> callback) {
            this.network = network;
            this.type = clz;
            this.callback = callback;
        }

        public void execute(final CountDownCallback countDown) {
            network.executeAsyncTyped(
                    type,
                    new ResponseCallback<T>() {
                        @Override
                        public void onResult(Result<T> result) {
                            callback.onResult(result);
                            countDown.countDown(result.isSuccess());
                        }
                    });
        }
    }
}
