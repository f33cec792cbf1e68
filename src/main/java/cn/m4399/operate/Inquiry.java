/*
 * Polls an asynchronous query until the subclass task returns a finished code or the attempt
 * budget runs out. Each poll runs the callable on OperateSdk2's executor and checks it two seconds
 * later on the main thread. A finished result goes to the callback, while an unfinished or late
 * result starts another poll. When the budget is spent, the callback receives a derived final
 * result instead.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import cn.m4399.operate.result.Result;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 一个查询任务。将查询任务中的轮询、超时控制、停止条件等功能封装起来。包括：
 * <ul>
 * <li>设置查询地址</li>
 * <li>设置超时次数</li>
 * <li>设置结束条件</li>
 * <li>设置结束（超时）结果</li>
 * </ul>
 */
public abstract class Inquiry {
    /**
     * Attempt budget in STEP units. A budget of 6 with a step of 2 allows three polls of two
     * seconds each, about six seconds in total.
     */
    private static final int MAX_COUNT = 6;
    protected static final int STEP = 2;
    /**
     * Returned when a task yields null or throws, and when time runs out with no result received.
     */
    protected static final Result<Void> EMPTY_RESULT =
            new Result<>(
                    2,
                    true,
                    ResourceUtils.getString("m4399_ope_pay_status_processing_details"));
    protected final AtomicInteger timeout = new AtomicInteger(MAX_COUNT);
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected String inquiryUrl;
    private ResponseCallback<Void> callback;
    private Result<Void> lastResult;

    public Inquiry(ResponseCallback<Void> listener) {
        callback = listener;
    }

    /** 检查是否处于结束状态 */
    protected boolean isFinished(Result<Void> result) {
        int code = result.getCode();
        // Codes 0 and 3 end polling. Every other code, including EMPTY_RESULT's 2, keeps polling.
        return code == 0 || code == 3;
    }

    /**
     * 不同的实现，自己维护请求参数及 url 地址，请求网络，接收响应。
     *
     * @return 返回用于异步请求的可执行 Callable 任务。
     */
    protected abstract Callable<Result<Void>> createCallable();

    /** 如果超时，提供 result 或直接默认。 */
    protected abstract Result<Void> createFallback();

    /** 开始轮询查询结果。 */
    public void poll() {
        final Callable<Result<Void>> callable = createCallable();
        final FutureTask<Result<Void>> task = new FutureTask<>(callable);

        // The budget of 6 becomes 4, 2 and then 0 over three polls, so a fourth call lands in the
        // else branch.
        if (timeout.get() > 0) {
            timeout.addAndGet(-STEP);
            OperateSdk2.getExecutor().execute(task);
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // A task that is not done after the delay is cancelled with
                            // interruption and replaced by a new poll, which uses up another step.
                            if (task.isDone()) {
                                Result<Void> result;
                                try {
                                    result = task.get();
                                    if (result == null) {
                                        result = EMPTY_RESULT;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    result = EMPTY_RESULT;
                                }
                                lastResult = result;
                                if (isFinished(result)) {
                                    callback.onResult(result);
                                    // After delivering, the callback is swapped for a no-op, so
                                    // any later poll on this instance cannot report a second
                                    // result.
                                    callback =
                                            new ResponseCallback<Void>() {
                                                @Override
                                                public void onResult(Result<Void> ignore) {
                                                    // ignore
                                                }
                                            };
                                } else {
                                    poll();
                                }
                            } else {
                                task.cancel(true);
                                poll();
                            }
                        }
                    },
                    1000 * STEP);
        } else {
            // When the budget is spent, the result is EMPTY_RESULT if nothing was ever received.
            // If the last result had a special code, it is a no-connection message with code 2.
            // Otherwise it is the subclass fallback.
            Result<Void> temp = lastResult;
            if (temp == null) {
                temp = EMPTY_RESULT;
            } else if (temp.isSpecialCode()) {
                temp = new Result<>(
                        2,
                        true,
                        ResourceUtils.getString("m4399_network_error_no_connection"));
            } else {
                temp = createFallback();
            }

            lastResult = temp;
            callback.onResult(temp);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "Inquiry{" + "mInquiryUrl='" + inquiryUrl + '\'' + ", mTimeout=" + timeout + '}';
    }
}
