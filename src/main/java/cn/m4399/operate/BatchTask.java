package cn.m4399.operate;

import cn.m4399.operate.result.Result;

/**
 * Wrap multiple task call and aggregate their result, then response the aggregate result in the
 * {@link OperateErrorCallback#onError(int, String)} of the callback.
 */
public abstract class BatchTask implements OperateErrorCallback {

    int pendingCount;
    int failCount;
    String errorMessage;

    /**
     * Set how much task was launched.
     *
     * @param count Task count
     */
    public BatchTask(int count) {
        pendingCount = count;
    }

    /**
     * Record the {@code result} of the called task.
     *
     * @param result Result of the called task.
     */
    public void onTaskFinished(Result<?> result) {
        // Reports once, when the count reaches exactly zero: code 0 if every task succeeded, else
        // code 3 with the last failure's message. A start count of 0 or extra calls past zero
        // never report.
        pendingCount--;
        if (!result.isSuccess()) {
            failCount++;
            errorMessage = result.getMessage();
        }
        if (pendingCount == 0) {
            if (failCount == 0) {
                onError(0, "success");
            } else {
                onError(3, errorMessage);
            }
        }
    }
}
